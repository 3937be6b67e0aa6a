package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

/**
 * Stand-in for the international SDK's automatic sign-in plug-in interface (outside SDK).
 */
public interface AutoLoginInterface {
    void autoLogin(INTLBaseParams params, String extra);
}
