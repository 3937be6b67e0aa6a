/*
 * Receives an error code, a description and the failing URL from SDK code.
 */
package com.galratix.doa.listener;

/**
 * SDK内のエラー通知。
 */
public interface SdkErrorListener {

	void onReceivedError(String errorCode, String description, String failingUrl);
}
