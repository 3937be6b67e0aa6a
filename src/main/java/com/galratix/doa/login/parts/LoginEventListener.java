/*
 * Passes the login screen's outcome state, with an Intent that becomes the result data.
 */
package com.galratix.doa.login.parts;

import android.content.Intent;

/**
 * ログイン画面の結果通知（"OK"、"NG"、"RESPONSE_REQUIRED_REGISTER_MEMBER"）。
 */
public interface LoginEventListener {

	void onEvent(String state, Intent errorInfo);
}
