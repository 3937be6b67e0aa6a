package com.fenvitix.core.dns;

/**
 * Stand-in for the international SDK's network-state listener (outside SDK, not rebuilt).
 */
public interface NetworkStateInterface {
    void OnRecvNetworkStateChanged(NetworkType type);
}
