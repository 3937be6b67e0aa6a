/*
 * Registration callbacks: an existing member id, success or error of the authorized form, a switch
 * to login, and web view errors.
 */
package com.galratix.doa.register.parts;

/**
 * 会員登録画面の通知。
 */
public interface RegisterEventListener {

	void onAlreadyMember(String memberId);

	void onReceivedAuthorizedFormSuccess();

	void onReceivedAuthorizedFormError(String message);

	void onLoginScreen();

	void onReceivedWebViewClientError(String errorCode, String description, String failingUrl);
}
