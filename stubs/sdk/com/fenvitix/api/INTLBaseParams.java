package com.fenvitix.api;

/**
 * Stand-in for the international SDK's call parameters (outside SDK, not rebuilt): the method
 * being run and the sequence id that ties a plug-in's answer to the call.
 */
public class INTLBaseParams {
    public int method_id_;
    public String seq_id_;

    public INTLBaseParams(int methodId, String seqId) {
        method_id_ = methodId;
        seq_id_ = seqId;
    }
}
