package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

/**
 * Stand-in for the international SDK's result of a sign-in method, with the channel's own error
 * (outside SDK, not rebuilt).
 */
public class INTLAuthResult extends INTLResult {
    public INTLAuthResult(int methodId, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        super(methodId, retCode);
        ret_msg_ = retMsg;
        third_code_ = thirdCode;
        third_msg_ = thirdMsg;
    }
}
