package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

/**
 * Stand-in for the international SDK's sign-in plug-in interface (outside SDK, not rebuilt).
 */
public interface AuthInterface {
    void login(INTLBaseParams params, String extra);

    void logout(INTLBaseParams params);

    int getAuthOverTime();
}
