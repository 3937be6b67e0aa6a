/*
 * Callbacks from the registration web view: load errors, mail-scheme links, and a switch to the
 * login screen.
 */
package com.galratix.doa.register.parts;

/**
 * 会員登録WebViewのイベント通知。
 */
public interface CustomEventListener {

	void onReceivedError(String errorCode, String description, String failingUrl);

	void onReceivedMailScheme(String mailUrl);

	void onReceivedLoginScreen(String url);
}
