/*
 * Builds the login view. onCreateView makes a LoginWebView with JavaScript on, gives its client
 * the host activity as both error listener and parent, and loads the authorization URL. isGeneral
 * reads the site choice from the arguments and getLoginUrl turns it into the request URL;
 * LoginDialogFragment uses both as well.
 */
package com.galratix.doa.login.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galratix.doa.DOAAgent;
import com.galratix.doa.common.DOADefine;
import com.galratix.doa.listener.SdkErrorListener;
import com.galratix.doa.login.webview.LoginWebView;
import com.galratix.doa.login.webview.LoginWebViewClient;
import com.galratix.doa.register.parts.DMMRegisterExtraEntity;

/**
 * ログイン画面。認可ページを LoginWebView に表示し、リダイレクトを LoginWebViewClient が処理する。
 */
public class LoginFragment extends Fragment {

	private FragmentActivity parentActivity;

	public void setParentActivity(FragmentActivity activity) {
		this.parentActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Prefers the activity given to setParentActivity; after a restore that field is null, so
		// the attached activity is used.
		FragmentActivity activity = parentActivity != null ? parentActivity : getActivity();
		LoginWebView webView = new LoginWebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		LoginWebViewClient client = new LoginWebViewClient((SdkErrorListener) activity);
		client.setParentActivity(activity);
		webView.setWebViewClient(client);
		webView.loadUrl(getLoginUrl(isGeneral(getArguments())));
		return webView;
	}

	static boolean isGeneral(Bundle arguments) {
		// Missing arguments or a missing key choose the general site, which matches the entity's
		// own default of true.
		if (arguments != null && arguments.containsKey("DMMRegisterExtraEntity")) {
			return ((DMMRegisterExtraEntity) arguments.getSerializable("DMMRegisterExtraEntity")).isGeneral();
		}
		return true;
	}

	/**
	 * 認可ページのURL（一般向けは com、それ以外は co.jp）。
	 */
	public static String getLoginUrl(boolean isGeneral) {
		DOAAgent agent = DOAAgent.getInstance();
		// Appends the client id and the redirect URL from the DOAAgent singleton, plus the code
		// response type, as query parameters; Uri.Builder encodes each value.
		return Uri.parse(isGeneral ? DOADefine.BASIC_LOGIN_URL_COM : DOADefine.BASIC_LOGIN_URL_COJP).buildUpon()
				.appendQueryParameter(DOADefine.CLIENT_ID, agent.getClientId())
				.appendQueryParameter(DOADefine.RESPONSE_TYPE, DOADefine.CODE)
				.appendQueryParameter(DOADefine.REDIRECT_URI, agent.getRedirectUrl())
				.build().toString();
	}
}
