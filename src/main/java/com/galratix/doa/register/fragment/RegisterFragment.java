/*
 * Shows the member registration page in a WebView the fragment builds itself, except when the
 * activity was opened by a link starting with the redirect URL. In that case it exchanges the
 * link's code for a token without loading a page. The activity must implement
 * RegisterEventListener (checked in onAttach) and must be passed in through setParentActivity
 * before onActivityCreated runs. Outcomes go back to the listener as authorized-form success or
 * error, already-member, login-screen or WebView-error calls. Because the instance is retained
 * across recreation, a new WebView is built for each view while the progress dialog is kept.
 */
package com.galratix.doa.register.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galratix.android.sdk.olgid.R;
import com.galratix.doa.DOAAgent;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.async.parser.AuthorizationBasicParser;
import com.galratix.doa.common.ApiErrorEnum;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.login.entity.AuthorizationBasicEntity;
import com.galratix.doa.register.parts.CustomEventListener;
import com.galratix.doa.register.parts.DMMRegisterConfig;
import com.galratix.doa.register.parts.DMMRegisterExtraEntity;
import com.galratix.doa.register.parts.RegisterEventListener;
import com.galratix.doa.register.parts.RegisterWebViewClient;
import com.galratix.doa.util.NetworkUtil;
import com.galratix.doa.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 会員登録用Fragment
 */
public class RegisterFragment extends Fragment {

	/** API結果コード：正常 */
	private static final String API_RESULT_OK_CODE = "0";

	/** 読込ダイアログ文言 */
	private static final String PROGRESSDIALOG_MSG = "Loading";

	/** 読込ダイアログ表示フラグ */
	private static final boolean isShowLoading = true;

	/**
	 * This stays true unless the arguments carry an extra entity that says otherwise. It selects
	 * which registration config URL gets loaded.
	 */
	private boolean isGeneral = true;

	/** コンテキスト */
	private FragmentActivity parentActivity;

	/** webView */
	private WebView webView;

	private ProgressDialog progressBar;

	private RegisterEventListener registerEventListener;

	/**
	 * This field is static, so every instance shares the agent set by the most recent
	 * onCreateView. Both isRedirectUriSchemeLink and onActivityCreated depend on that call having
	 * already run.
	 */
	private static DOAAgent doaAgent;

    public RegisterFragment(){}

    /**
     * インスタンスの生成<br />
     * 会員登録のフラグメントを作成します。 <br />
     * 利用するActivityはRegisterEventListenerを実装してください。<br />
     * @return RegisterFragmentのインスタンス
     */
    public static RegisterFragment newInstance() {
    	// The bundle starts empty, so setParams falls back to the general setting unless the
    	// caller adds an extra entity under the key it reads.
    	RegisterFragment fragment = new RegisterFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 設定の保持
		setRetainInstance(true);
	}

	/**
	 * 引数の解析
	 */
	private void setParams(){
		// Only the general flag is taken from the entity. If no entity is present, the flag is
		// reset to true.
		if (getArguments() != null && getArguments().containsKey("DMMRegisterExtraEntity")) {
			DMMRegisterExtraEntity extraEntity = (DMMRegisterExtraEntity) getArguments().getSerializable("DMMRegisterExtraEntity");
			isGeneral = extraEntity.isGeneral();
		}else{
			isGeneral = true;
		}
	}

	/**
	 * トークン発行結果のコールバックを生成します。
	 * @return コールバック
	 */
	private ApiCallBack createAuthorizedFormCallBack(){
		ApiCallBack apiCallBack = new ApiCallBack() {
			@Override
			public void onSuccess(ApiResult result) {
				hideProgress();
				// The result is cast to the basic authorization entity, which matches the
				// AuthorizationBasicParser that onActivityCreated passes to publishToken.
				AuthorizationBasicEntity entity = (AuthorizationBasicEntity) result;
				if (entity.getError() != null) {
					entity.getError();
					failed(entity.getError().getErrorCode(), entity.getError().getErrorMessage());
				} else {
					// Any result code other than "0" counts as a failure, even when no error
					// object is present; the listener then gets the E999999 message.
					if (!API_RESULT_OK_CODE.equals(entity.getResultCode())) {
						failed(null, null);
						return;
					}
					// History and cache are cleared on every outcome, success or failure, before
					// the listener is told.
					webView.clearHistory();
					webView.clearCache(true);
					registerEventListener.onReceivedAuthorizedFormSuccess();
				}
			}

			@Override
			public void onFailed(ApiResult result) {
				hideProgress();
				// When the result or its error is null, the message stays null, and failed then
				// substitutes E999999. The same happens for the onFailed(null) call made when a
				// link has no code.
				String message = null;
				if (result != null && result.getError() != null) {
					message = result.getError().getErrorMessage();
				}
				failed(null, message);
			}

			@Override
			public void onPreExecute() {
				showProgress();
			}

			private void failed(String errorCode, String errorMessage) {
				hideProgress();
				if (StringUtils.isBlank(errorMessage)) {
					errorMessage = ApiErrorEnum.E999999.getErrorMessage();
				}
				webView.clearHistory();
				webView.clearCache(true);
				registerEventListener.onReceivedAuthorizedFormError(errorMessage);
			}

			private void showProgress() {
				if (isShowLoading) {
					// The dialog is shown or dismissed only if its state would actually change and
					// the activity is not finishing, so repeated calls have no effect.
					if (progressBar != null && !progressBar.isShowing() && !parentActivity.isFinishing()) {
						progressBar.show();
					}
				}
			}

			private void hideProgress() {
				if (isShowLoading) {
					if (progressBar != null && progressBar.isShowing() && !parentActivity.isFinishing()) {
						progressBar.dismiss();
					}
				}
			}
		};

		return apiCallBack;
	}

	/**
	 * アプリ起動リンクか否かの判定
	 * @return アプリ起動リンクか否か
	 */
	private boolean isRedirectUriSchemeLink(){
		// intentの取得
		if(parentActivity == null){
			return false;
		}

		// A missing activity or intent returns false, which sends onActivityCreated down the
		// page-loading path.
		Intent intent = parentActivity.getIntent();
		if(intent == null){
			return false;
		}

		String intentAction = intent.getAction();
		Uri intentUriData = intent.getData();

		// 各ケースごとの判定
		if(!Intent.ACTION_VIEW.equals(intentAction)){	// リンクアクセスか否かの判定
			return false;
		}

		if(intentUriData == null){
			return false;
		}

		String redirectUri = doaAgent.getRedirectUrl();

		if(intentUriData.toString().startsWith(redirectUri)){		// リダイレクトURLによる起動か否かの判定
			return true;
		}

		return false;
	}

    /**
     * @return customEvent
     * 	カスタムイベントリスナー
     */
	private CustomEventListener createCustomEvent() {
		CustomEventListener customEvent = new CustomEventListener() {
            @Override
            public void onReceivedError(String errorCode, String description, String failingUrl) {
            	// The client's error code and description are forwarded. The third argument is the
            	// E800000 message rather than the failing URL.
            	registerEventListener.onReceivedWebViewClientError(errorCode, description, ApiErrorEnum.E800000.getErrorMessage());
            }

			@Override
			public void onReceivedMailScheme(String mailUrl) {
				// Mail links are handed to another app through ACTION_SENDTO.
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailUrl));
				startActivity(mailIntent);
			}

			@Override
			public void onReceivedLoginScreen(String url) {
				// Loading stops and history and cache are cleared before the login screen is
				// requested. This call casts the activity directly instead of using the listener
				// saved in onAttach.
				webView.clearHistory();
				webView.clearCache(true);
				webView.stopLoading();
				((RegisterEventListener)parentActivity).onLoginScreen();
			}
		};
		return customEvent;
	}

	/**
	 * 読込ダイアログを取得する
     * @return progressBar 読込ダイアログ
	 */
	public ProgressDialog getProgressBar() {
		return progressBar;
	}

	/**
	 * 読込ダイアログをセットする
     * @param progressBar 読込ダイアログ
	 */
	public void setProgressBar(ProgressDialog progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The dialog is dismissed and dropped so it does not outlive the fragment. The WebView is
		// destroyed, but the field still holds its reference.
		if (progressBar != null) {
			progressBar.dismiss();
			progressBar = null;
		}

		// NPEを回避するためnullチェックを行う
		if (webView != null) {
			//リソースの開放用
			webView.destroy();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Every result callback goes through this listener, so a missing implementation fails
			// at attach time.
			registerEventListener = (RegisterEventListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement RegisterEventListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register, container, false);

		try {
			// The application-context getInstance is tried first. Any exception falls back to the
			// no-argument getInstance.
			doaAgent = DOAAgent.getInstance(getActivity().getApplicationContext());
		} catch (Exception e) {
			doaAgent = DOAAgent.getInstance();
			e.printStackTrace();
		}
		this.setParams();

        FrameLayout baseLayout = (FrameLayout) view.findViewById(R.id.dmm_register_fragment_base);
        // The fragment is retained, so a WebView made for an earlier view is released first.
        if (webView != null) {
            webView.destroy();
        }
        // This subclass steps back through history on the back key while history exists. Otherwise
        // the default handling applies.
        webView = new WebView(view.getContext()) {
        	@Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
        		if (webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        			webView.goBack();
        			return true;
        		}
                return super.onKeyDown(keyCode, event);
            }
        };
        // The shared user agent is applied before the view is attached and before
        // onActivityCreated loads any page.
        NetworkUtil.overrideUserAgent(webView,getActivity());
        baseLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A non-blank access token means the user is already signed in. No page is loaded, and the
		// listener receives onAlreadyMember with the E800001 message.
		String token = doaAgent.getAccessToken();
		if(!StringUtils.isBlank(token)){
			webView.clearHistory();
			webView.clearCache(true);
			webView.stopLoading();
			registerEventListener.onAlreadyMember(ApiErrorEnum.E800001.getErrorMessage());
			return;
		}

		String clientId = doaAgent.getClientId();
		if(isRedirectUriSchemeLink()){
			ApiCallBack apiCallBack = createAuthorizedFormCallBack();

			Intent activityIntent = parentActivity.getIntent();
			Uri intentData = activityIntent.getData();
			// The code is read from the launching link's "code" query parameter; for example,
			// "?code=abc" gives abc. A blank or missing code goes straight to onFailed(null).
			String code = intentData.getQueryParameter("code");

			if(!StringUtils.isBlank(code)) {
				doaAgent.publishToken(apiCallBack, new AuthorizationBasicParser(), code, doaAgent.getRedirectUrl());
			}else{
				apiCallBack.onFailed(null);
			}
		}else{
			// The URL comes from the config chosen by isGeneral, built with the client ID, and is
			// sent with that config's custom header.
			String url = DMMRegisterConfig.getIntance(isGeneral).getRegisterAdditionUrl(clientId);
			Map<String, String> extraHeaders = new HashMap<>();
			extraHeaders.put(DMMRegisterConfig.UPPER_CUSTOM_HEADER.first,DMMRegisterConfig.UPPER_CUSTOM_HEADER.second);
			webView.loadUrl(url,extraHeaders);

			// The client is attached after loadUrl is called. It receives the progress dialog,
			// which is created only once and reused after recreation, together with the custom
			// event callbacks.
			RegisterWebViewClient webClient = new RegisterWebViewClient(parentActivity);
			if (isShowLoading && progressBar == null) {
				progressBar = new ProgressDialog(parentActivity);
				progressBar.setMessage(PROGRESSDIALOG_MSG);
				progressBar.setCanceledOnTouchOutside(false);
			}
			webClient.setProgress(progressBar);
			webClient.setCustomEventListener(createCustomEvent());
			webView.setWebViewClient(webClient);

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
		}
	}

	/**
	 * 親アクティビティを設定します。
	 * @param activity 利用アクティビティ
	 */
	public void setParentActivity(FragmentActivity activity){
		this.parentActivity = activity;
	}

	/**
	 * WebViewを取得します
	 * @return webview WebView
	 */
	public WebView getWebView() {
		return webView;
	}

}
