/*
 * Watches login-page navigation in a WebView and reacts to two kinds of page: the registration
 * page, and the redirect that carries an authorization code, which it exchanges for a token
 * through the shared agent. The host must first call setParentActivity or setDialogFragment,
 * because those supply the event listener and progress dialog that the later paths use. Results
 * reach the listener as "OK", "NG" or the registration event. After a successful exchange the
 * access token's expiry is extended, and only then is the activity finished or the dialog
 * dismissed.
 */
package com.galratix.doa.login.webview;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galratix.doa.DOAAgent;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.common.ApiErrorEnum;
import com.galratix.doa.connect.ApiError;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.listener.SdkErrorListener;
import com.galratix.doa.login.parts.LoginEventListener;
import com.galratix.doa.util.StringUtils;

/**
 * ログイン用WebViewClient
 */
public class LoginWebViewClient extends WebViewClient {

	public static final String TAG = "LoginWebViewClient";
	/** 会員登録（ゲーム登録ボタンから遷移）ワールドワイド版URL */
	public static final String REGISTER_USER_URL_COM = "https://www.galratix.com/my/-/register/";
	/** 会員登録（ゲーム登録ボタンから遷移）国内版URL */
	public static final String REGISTER_USER_URL_CO_JP = "https://www.dmm.co.jp/my/-/register/";
	/** プログレスバー */
	private ProgressDialog progress;
	/** エラーリスナ */
	private SdkErrorListener errorListener;
	/** アクティビティ */
	private FragmentActivity parentActivity;
	/** DialogFragment */
	private DialogFragment dialogFragment;
	/** イベントリスナ */
	private LoginEventListener eventListener;
	/** 配信済みフラグ */
	private boolean hasSent = false;
	/** リダイレクトURL */
	private String redirectUrl;
	/** DOAAgent */
	private final DOAAgent agent = DOAAgent.getInstance();

	/**
	 * コンストラクタ
	 * @param errorListener エラーリスナ
	 */
	public LoginWebViewClient(SdkErrorListener errorListener){
		this.errorListener = errorListener;
		// The redirect URL is read once here, and after that it changes only through
		// setRedirectUrl. onReceivedError, by contrast, reads the agent's current value each time.
		this.redirectUrl = agent.getRedirectUrl();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// When the failing URL contains the redirect URL, the view loads an empty string. Every
		// failure, matching or not, is reported with the E800000 message followed by the WebView's
		// description.
		if(failingUrl.contains(agent.getRedirectUrl())){
			view.loadUrl("");
		}
		errorListener.onReceivedError(ApiErrorEnum.E800000.getErrorCode(),
				ApiErrorEnum.E800000.getErrorMessage() + "「" + description + "」", failingUrl);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		if(url == null) {
			return true;
		}
		// Registration pages are not shown here. The listener is told to open registration, and
		// the navigation is consumed.
		if(url.contains(REGISTER_USER_URL_COM) || url.contains(REGISTER_USER_URL_CO_JP)) {
			eventListener.onEvent("RESPONSE_REQUIRED_REGISTER_MEMBER", null);
			return true;
		}

		// A URL that does not contain the redirect URL is loaded into the same view by hand, and
		// the code lookup below still runs on it.
		if(!url.contains(redirectUrl)) {
			view.loadUrl(url);
		}
		String code = agent.getAuthorizationCodeFromUrl(url);
		if (StringUtils.isBlank(code)) {
			return true;
		}
		// A code equal to the stored one is ignored, so a redirect seen twice starts only one
		// exchange. A first or different code is saved before the exchange starts.
		String preCode = agent.getAuthorizationCodeFromSharedPreferences();
		if(StringUtils.isBlank(preCode)){
			agent.saveAuthorizationCode(code);
		}else{
			if(preCode.equals(code)){
				return true;
			}
			agent.saveAuthorizationCode(code);
		}
		if (StringUtils.isBlank(code)) {
			return true;
		}
		// hasSent blocks a second exchange while one is in flight. It is cleared when publishing
		// fails or once the extension request has been started.
		if (hasSent) {
			return true;
		}
		hasSent = true;
		if (progress != null) {
			progress.setMessage("Loading");
			progress.show();
		}
		ApiCallBack callback = new ApiCallBack() {
			@Override
			public void onSuccess(ApiResult result) {
				// アクセストークン延長
				agent.extendAccessTokenExpiration(new ApiCallBack() {
					@Override
					public void onSuccess(ApiResult result) {
						if(progress != null){
							progress.dismiss();
						}
						// ログイン成功通知
						if(parentActivity != null){
							eventListener.onEvent("OK", null);
							parentActivity.finish();
						}
						if(dialogFragment != null){
							eventListener.onEvent("OK", null);
							dialogFragment.dismiss();
						}
					}

					@Override
					public void onFailed(ApiResult result) {
						if (progress != null) {
							progress.dismiss();
						}
						ApiError error = result.getError();
						Log.e(TAG, error.getErrorCode() + ":" + error.getErrorMessage());
						// ログイン失敗通知
						Intent intent = new Intent();
						intent.putExtra("error_code",error.getErrorCode());
						intent.putExtra("error_message",error.getErrorMessage());
						eventListener.onEvent("NG", intent);
					}
				});
				// The flag is cleared as soon as the extension is requested. A later, different
				// code can therefore start another exchange before that request answers.
				hasSent = false;
			}

			@Override
			public void onFailed(ApiResult result) {
				// ログイン失敗通知
				if(progress != null) {
					progress.dismiss();
				}
				Intent intent;
				// A null result still produces an "NG" event, carrying the E100000 code and
				// message.
				if(result != null) {
					ApiError error = result.getError();
					intent = new Intent();
					intent.putExtra("error_code",error.getErrorCode());
					intent.putExtra("error_message",error.getErrorMessage());
					eventListener.onEvent("NG", intent);
					hasSent = false;
				}else{
					intent = new Intent();
					intent.putExtra("error_code",ApiErrorEnum.E100000.getErrorCode());
					intent.putExtra("error_message",ApiErrorEnum.E100000.getErrorMessage());
					eventListener.onEvent("NG", intent);
					hasSent = false;
				}
			}
		};
		agent.publishToken(callback, code);

		return true;
	}

	/**
	 * アクティビティを設定します。
	 * @param activity アクティビティ
	 */
	public void setParentActivity(FragmentActivity activity){
		this.parentActivity = activity;
		try {
			// The activity itself must implement LoginEventListener. If it does not, the cast
			// fails and is rethrown with the activity's description in the message.
			eventListener = (LoginEventListener) activity;
			progress = new ProgressDialog(activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(this.parentActivity.toString()
					+ " must implement CustomEventListener");
		}
	}

	/**
	 * DialogFragmentを設定します。
	 * @param dialogFragment DialogFragment
	 */
	public void setDialogFragment(DialogFragment dialogFragment){
		this.dialogFragment = dialogFragment;
		try {
			// The same rule as setParentActivity applies, but to the fragment's host activity,
			// which supplies both the listener and the dialog.
			eventListener = (LoginEventListener) dialogFragment.getActivity();
			progress = new ProgressDialog(dialogFragment.getActivity());
		} catch (ClassCastException e) {
			throw new ClassCastException(dialogFragment.getActivity().toString()
					+ " must implement CustomEventListener");
		}
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public SdkErrorListener getErrorListener() {
		return errorListener;
	}

	public void setErrorListener(SdkErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public ProgressDialog getProgress() {
		return progress;
	}

	public void setProgress(ProgressDialog progress) {
		this.progress = progress;
	}
}
