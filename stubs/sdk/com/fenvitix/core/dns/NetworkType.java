package com.fenvitix.core.dns;

/**
 * Stand-in for the international SDK's network types (outside SDK, not rebuilt).
 */
public enum NetworkType {
    NETWORK_WIFI,
    NETWORK_2G,
    NETWORK_3G,
    NETWORK_4G,
    NETWORK_MOBILE,
    NETWORK_UNKNOWN
}
