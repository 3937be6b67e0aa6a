package com.fenvitix.api;

/**
 * Stand-in for the international SDK's result of a method (outside SDK, not rebuilt).
 */
public class INTLResult {
    public int method_id_;
    public int ret_code_;
    public String ret_msg_ = "";
    public int third_code_;
    public String third_msg_ = "";

    public INTLResult(int methodId, int retCode) {
        method_id_ = methodId;
        ret_code_ = retCode;
    }

    @Override
    public String toString() {
        return "INTLResult{method_id_=" + method_id_ + ", ret_code_=" + ret_code_ + ", ret_msg_=" + ret_msg_
                + ", third_code_=" + third_code_ + ", third_msg_=" + third_msg_ + "}";
    }
}
