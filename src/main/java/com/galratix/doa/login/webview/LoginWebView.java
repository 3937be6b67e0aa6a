/*
 * A WebView for the login flow. Every constructor applies the shared user agent. The back key
 * steps back through page history while any exists, and every URL passed to loadUrl(String) is
 * sent with one fixed extra request header.
 */
package com.galratix.doa.login.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.galratix.doa.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * ログイン用WebView
 */
public class LoginWebView extends WebView {

	public LoginWebView(Context context) {
		super(context);
		NetworkUtil.overrideUserAgent(this, context);
	}

	public LoginWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		NetworkUtil.overrideUserAgent(this, context);
	}

	public LoginWebView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		NetworkUtil.overrideUserAgent(this, context);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key press is handled, not the release. With no history left, the key falls
		// through to the default WebView handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					if (canGoBack()) {
						goBack();
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void loadUrl(String url) {
		Map<String, String> extraHeaders = new HashMap<>();
		extraHeaders.put("SMARTPHONE_APP", "DMM-APP");
		super.loadUrl(url,extraHeaders);
	}
}
