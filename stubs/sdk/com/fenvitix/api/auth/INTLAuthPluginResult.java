package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

/**
 * Stand-in for the international SDK's sign-in result that a channel plug-in hands back (outside
 * SDK, not rebuilt): the channel and the plug-in's data for the game server.
 */
public class INTLAuthPluginResult extends INTLResult {
    public String channel_ = "";
    public int channelid_;
    public String extra_json_ = "";
    public String plugin_data_ = "";

    public INTLAuthPluginResult(int methodId) {
        super(methodId, 0);
    }

    @Override
    public String toString() {
        return "INTLAuthPluginResult{method_id_=" + method_id_ + ", ret_code_=" + ret_code_ + ", channel_=" + channel_
                + ", channelid_=" + channelid_ + ", extra_json_=" + extra_json_ + ", plugin_data_=" + plugin_data_ + "}";
    }
}
