package com.fenvitix.api.auth;

/**
 * Stand-in for the international SDK's sign-in settings (outside SDK, not rebuilt).
 */
public class INTLAuth {
    /** The time a plug-in's web sign-in may take; the host sets none, so the plug-in's own. */
    public static int getPluginWebAuthOverTime(int pluginDefault) {
        return pluginDefault;
    }
}
