/*
 * Shows the same authorization page as LoginFragment inside a Dialog: it builds a LoginWebView
 * with JavaScript on, gives its client this fragment instead of a parent activity, and loads the
 * URL chosen from the arguments.
 */
package com.galratix.doa.login.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.galratix.doa.listener.SdkErrorListener;
import com.galratix.doa.login.webview.LoginWebView;
import com.galratix.doa.login.webview.LoginWebViewClient;

/**
 * ダイアログで表示するログイン画面。
 */
public class LoginDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		LoginWebView webView = new LoginWebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		// The cast throws ClassCastException unless the host activity implements SdkErrorListener.
		LoginWebViewClient client = new LoginWebViewClient((SdkErrorListener) getActivity());
		client.setDialogFragment(this);
		webView.setWebViewClient(client);
		webView.loadUrl(LoginFragment.getLoginUrl(LoginFragment.isGeneral(getArguments())));
		dialog.setContentView(webView);
		return dialog;
	}
}
