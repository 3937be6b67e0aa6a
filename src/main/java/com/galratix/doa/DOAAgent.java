/*
 * Stores client settings and login tokens in a private SharedPreferences file and sends token and
 * session requests through ApiTask. One shared instance is built on first use, either from
 * explicit arguments or from assets/setting.xml, and later getInstance calls return it.
 * publishToken exchanges an authorization code for tokens, updateAccessToken sends a refresh only
 * when expiry is near, extendAccessTokenExpiration exchanges the current access token, and
 * publishDmmSessionId sends the user ID read from the stored ID token. The token requests
 * authenticate the client with a Basic header, while the session request uses the access token as
 * a Bearer header. logout blanks the stored login values and rebuilds WebView cookies without the
 * session cookies.
 */
package com.galratix.doa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.fragment.app.FragmentActivity;

import com.galratix.doa.apachehttp.alternative.BasicNameValuePair;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.async.ApiDataParser;
import com.galratix.doa.async.ApiTask;
import com.galratix.doa.async.parser.AuthorizationBasicParser;
import com.galratix.doa.async.parser.ExtendAccessTokenExpirationParser;
import com.galratix.doa.async.parser.PublishDmmSessionIdParser;
import com.galratix.doa.async.parser.UpdateAccessTokenParser;
import com.galratix.doa.common.DOADefine;
import com.galratix.doa.common.Environment;
import com.galratix.doa.common.GrantType;
import com.galratix.doa.common.RequestType;
import com.galratix.doa.connect.ApiHeader;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.login.activity.DOALoginActivity;
import com.galratix.doa.login.fragment.LoginDialogFragment;
import com.galratix.doa.login.parts.UpdateTokenSuccessListener;
import com.galratix.doa.util.StringUtils;
import com.galratix.doa.util.XmlParseUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DOA-utils で使用する情報を管理するクラス。 モデルとして使用する。
 *
 */
public final class DOAAgent {

	private static final String TAG = DOAAgent.class.getSimpleName();

	/**
	 * Set by whichever getInstance call constructs first; after that every overload returns this
	 * object and ignores any new arguments.
	 */
	private static DOAAgent INSTANCE = null;

	/**
	 * Kept for building each ApiTask and for restarting cookie sync in clearCookies.
	 */
	private Context context;

	/**
	 * Private preferences file pref_doa holding every saved value; each save method uses commit,
	 * so the write finishes before the call returns.
	 */
	private SharedPreferences pref;

	private String redirectUrl;

	/**
	 * These fields start with the constructor arguments and are overwritten by the matching
	 * getters; the request methods build the Basic header from the clientId and clientSecret
	 * fields as they currently stand.
	 */
	private String clientId;

	private String clientSecret;

	/**
	 * Supplies the base URL that each request appends a RequestType path to.
	 */
	private Environment environment;

	/**
	 * Copies the settings into preferences so the getters can read them back, and prepares cookie
	 * syncing for clearCookies.
	 */
	private DOAAgent(Context context, String redirectUrl, String clientId, String clientSecret, Environment environment) {
		this.context = context;
		this.redirectUrl = redirectUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.pref = context.getSharedPreferences("pref_doa", Context.MODE_PRIVATE);
		this.environment = environment;

		// pref must be assigned above, because each save method writes through it.
		saveClientId(clientId);
		saveClientSecret(clientSecret);
		saveRedirectUrl(redirectUrl);

		// CookieSyncManager.getInstance throws unless createInstance has run, so this setup lets
		// the sync calls in clearCookies and renewalCookie work.
		CookieSyncManager.createInstance(this.context);
		CookieSyncManager.getInstance().startSync();
	}

	/**
	 * インスタンスを生成する。
	 * 
	 * @param context コンテキスト
	 * @param redirectUrl コールバックURL
	 * @param clientId クライアントID
	 * @param clientSecret クライアントシークレット
	 * @param environment 環境(検証環境 or 本番環境)
	 * @return {@link DOAAgent 現在のインスタンス}
	 */
	public static DOAAgent getInstance(Context context, String redirectUrl, String clientId, String clientSecret, Environment environment) {
		// Only the first call constructs; a later call with different settings still gets the
		// existing instance.
		if (INSTANCE == null) {
			INSTANCE = new DOAAgent(context, redirectUrl, clientId, clientSecret, environment);
		}
		return INSTANCE;
	}

	/**
	 * インスタンスを返す。インスタンスが未生成の場合は、必要な各種データを、setting.xmlファイルから取得して生成する。
	 * setting.xmlファイルは、assetsフォルダに置くようにする。
	 * @param context コンテキスト
	 * @return {@link DOAAgent 現在のインスタンス}
	 * @throws XmlPullParserException xmlの解析に失敗した場合
	 * @throws FileNotFoundException setting.xmlが見つからない場合
	 */
	public static DOAAgent getInstance(Context context) throws XmlPullParserException, FileNotFoundException {
		// Returning early skips reading the asset once an instance exists.
		if (INSTANCE != null) {
			return INSTANCE;
		}

		try {
			// Each setting comes from the parsed key/value map; a missing key gives null, and
			// Environment.valueOf throws on a null or unknown environment_switch.
			Map<String, String> settings = XmlParseUtil.getElements(context.getResources().getAssets().open("setting.xml"));
			// The returned instance is not needed here because construction stores it in INSTANCE,
			// which is returned below.
			getInstance(context, settings.get("redirect_uri"), settings.get("client_id"), settings.get("client_secret"),
					Environment.valueOf(settings.get("environment_switch")));
		} catch (IOException e) {
			// Any IOException raised while opening or parsing the asset is reported as a missing
			// setting.xml.
			throw new FileNotFoundException("assetsフォルダの中に、setting.xmlのファイルを置いてください。");
		}

		return INSTANCE;
	}

	/**
	 * 現在のインスタンスを返す。
	 * 
	 * @return {@link DOAAgent 現在のインスタンス}
	 */
	public static DOAAgent getInstance() {
		// Returns null until one of the other overloads has run.
		return INSTANCE;
	}

	/**
	 * SharedPreferencesから認可コードを取得する。
	 * 
	 * @return 認可コード
	 */
	public String getAuthorizationCodeFromSharedPreferences() {
		// Gives an empty string when no code was saved or after logout has blanked it.
		return pref.getString("pref_key_auth_code", "");
	}

	/**
	 * リダイレクトURLから認可コードを取得する。
	 * 
	 * @param url リダイレクトURL
	 * @return 認可コード
	 */
	public String getAuthorizationCodeFromUrl(String url) {
		// Returns null when the URL has no code parameter; for a redirect whose query is
		// code=abc&state=x the result is abc.
		Uri uri = Uri.parse(url);
		return uri.getQueryParameter("code");
	}

	/**
	 * クライアントIDをSharedPreferencesに保存する。
	 * 
	 * @param clientId クライアントID
	 */
	public void saveClientId(String clientId) {
		pref.edit().putString("pref_key_client_id", clientId).commit();
	}

	/**
	 * クライアントIDをSharedPreferencesから取得する。
	 * 
	 * @return クライアントID
	 */
	public String getClientId() {
		// Reloads the field from preferences, so a value saved later through saveClientId reaches
		// the request methods only after this getter runs.
		clientId = pref.getString("pref_key_client_id", "");
		return clientId;
	}

	/**
	 * クライアントシークレットをSharedPreferencesに保存する。
	 * 
	 * @param clientSecret クライアントシークレット
	 */
	public void saveClientSecret(String clientSecret) {
		pref.edit().putString("pref_key_client_secret", clientSecret).commit();
	}

	/**
	 * クライアントシークレットをSharedPreferencesから取得する。
	 * 
	 * @return クライアントシークレット
	 */
	public String getClientSecret() {
		clientSecret = pref.getString("pref_key_client_secret", "");
		return clientSecret;
	}

	/**
	 * リダイレクトURLをSharedPreferencesに保存する。
	 * 
	 * @param redirectUrl リダイレクトURL
	 */
	public void saveRedirectUrl(String redirectUrl) {
		pref.edit().putString("pref_key_redirect_url", redirectUrl).commit();
	}

	/**
	 * SharedPreferencesからリダイレクトURLを取得する。
	 * 
	 * @return リダイレクトURL
	 */
	public String getRedirectUrl() {
		redirectUrl = pref.getString("pref_key_redirect_url", "");
		return redirectUrl;
	}

	/**
	 * 取得した認可コードをSharedPreferencesに一時保存する。
	 * 
	 * @param authorizationCode
	 *            認可コード
	 */
	public void saveAuthorizationCode(String authorizationCode) {
		// Read back by getAuthorizationCodeFromSharedPreferences and blanked by logout.
		pref.edit().putString("pref_key_auth_code", authorizationCode)
				.commit();
	}

	/**
	 * アクセストークンをSharedPreferencesに保存する
	 * 
	 * @param accessToken
	 *            アクセストークン
	 */
	public void saveAccessToken(String accessToken) {
		pref.edit().putString("pref_key_access_token", accessToken)
				.commit();
	}

	/**
	 * アクセストークンをSharedPreferencesから取得する。
	 * 
	 * @return アクセストークン
	 */
	public String getAccessToken() {
		return pref.getString("pref_key_access_token", "");
	}

	/**
	 * アクセストークンタイプをSharedPreferencesに保存する。
	 * 
	 * @param accessTokenType
	 *            アクセストークンタイプ
	 */
	public void saveAccessTokenType(String accessTokenType) {
		pref.edit().putString("pref_key_access_token_type",
				accessTokenType).commit();
	}

	/**
	 * アクセストークンタイプをSharedPreferencesから取得する。
	 * 
	 * @return アクセストークンタイプ
	 */
	public String getAccessTokenType() {
		return pref.getString("pref_key_access_token_type", "");
	}

	/**
	 * アクセストークンの有効期限をSharedPreferencesに保存する。
	 * 
	 * @param accessTokenExpiration アクセストークンの有効期限
	 */
	public void saveAccessTokenExpiration(String accessTokenExpiration) {
		// updateAccessToken reads this text as epoch seconds with Long.parseLong, so a non-numeric
		// value makes that call throw NumberFormatException.
		pref.edit().putString("pref_key_access_token_expiration",
				accessTokenExpiration).commit();
	}

	/**
	 * アクセストークンの有効期限をSharedPreferencesから取得する。
	 * 
	 * @return アクセストークンの有効期限
	 */
	public String getAccessTokenExpiration() {
		return pref.getString("pref_key_access_token_expiration", "");
	}

	/**
	 * アクセストークンのスコープをSharedPreferencesに保存する。
	 * 
	 * @param accessTokenScope
	 *            アクセストークンのスコープ
	 */
	public void saveAccessTokenScope(String accessTokenScope) {
		pref.edit().putString("pref_key_access_token_scope",
				accessTokenScope).commit();
	}

	/**
	 * アクセストークンのスコープをSharedPreferencesから取得する。
	 * 
	 * @return アクセストークンのスコープ
	 */
	public String getAccessTokenScope() {
		return pref.getString("pref_key_access_token_scope", "");
	}

	/**
	 * リフレッシュトークンをSharedPreferencesに保存する。
	 * 
	 * @param refreshToken
	 *            リフレッシュトークン
	 */
	public void saveRefreshToken(String refreshToken) {
		pref.edit().putString("pref_key_refresh_token", refreshToken)
				.commit();
	}

	/**
	 * リフレッシュトークンをSharedPreferencesから取得する。
	 * 
	 * @return リフレッシュトークン
	 */
	public String getRefreshToken() {
		return pref.getString("pref_key_refresh_token", "");
	}

	/**
	 * IDトークンをSharedPreferencesに保存する。
	 * 
	 * @param idToken IDトークン
	 */
	public void saveIdToken(String idToken) {
		pref.edit().putString("pref_key_id_token", idToken).commit();
	}

	/**
	 * IDトークンをSharedPreferencesから取得する。
	 * 
	 * @return IDトークン
	 */
	public String getIdToken() {
		return pref.getString("pref_key_id_token", "");
	}

	/**
	 * ユニークIDをSharedPreferencesに保存する。
	 * 
	 * @param uniqueId ユニークID
	 */
	public void saveUniqueId(String uniqueId) {
		pref.edit().putString("pref_key_unique_id", uniqueId).commit();
	}

	/**
	 * ユニークIDをSharedPreferencesから取得する。
	 * 
	 * @return ユニークID
	 */
	public String getUniqueId() {
		return pref.getString("pref_key_unique_id", "");
	}

	/**
	 * セキュアIDをSharedPreferencesに保存する。
	 * 
	 * @param secureId セキュアID
	 */
	public void saveSecureId(String secureId) {
		pref.edit().putString("pref_key_secure_id", secureId).commit();
	}

	/**
	 * セキュアIDをSharedPreferencesから取得する。
	 * 
	 * @return セキュアID
	 */
	public String getSecureId() {
		return pref.getString("pref_key_secure_id", "");
	}

	/**
	 * IDトークンからユーザIDを取得する。
	 * @return ユーザID
	 */
	public String getUserId() {
		// Reads the raw ID token preference with the same empty default as getIdToken.
		String idToken = pref.getString("pref_key_id_token", "");

		if (!StringUtils.isEmpty(idToken)) {
			try {
				// The JWT claims are parsed as JSON; malformed claims or a missing user_id claim
				// end in the catch, and the method then returns null.
				JSONObject tokenJson = new JSONObject(ApiDataParser.getClaimsFromJWT(idToken));
				return tokenJson.getString("user_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * アクセストークンを発行する。
	 * {@link DOAAgent#saveAuthorizationCode(String)}を呼び出したのちに callbackに設定したメソッドでこのメソッドを呼び出すこと。
	 * @param callback 処理結果を受け取るコールバック
	 * @param authorizationCode 認可コード
	 */
	public void publishToken(ApiCallBack callback, String authorizationCode) {
		// Passes the stored redirect URL, which has to be the same one used when the code was
		// obtained.
		publishToken(callback, new AuthorizationBasicParser(), authorizationCode, getRedirectUrl());
	}

	/**
	 * アクセストークンを発行する。
	 * {@link DOAAgent#saveAuthorizationCode(String)}を呼び出したのちに callbackに設定したメソッドでこのメソッドを呼び出すこと。
	 * @param callback 処理結果を受け取るコールバック
	 * @param parser　レスポンス受け取り用のApiDataParser
	 * @param authorizationCode 認可コード
	 * @param redirectionUrl 認可コード取得時に使用したのと同じリダイレクトURI
	 */
	public void publishToken(ApiCallBack callback, ApiDataParser parser, String authorizationCode, String redirectionUrl) {
		// Token endpoint is the environment base URL followed by the TOKEN path.
		String url = environment.getUrl() + RequestType.TOKEN.getType();
		ApiTask task = new ApiTask(context, callback, parser, url);

		// For client ID abc and secret xyz the header value becomes Basic YWJjOnh5eg==, and
		// NO_WRAP keeps the encoding free of line breaks.
		String authStr = clientId + ":" + clientSecret;
		String base64AuthStr = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);

		ApiHeader header = new ApiHeader("Authorization", "Basic " + base64AuthStr);
		task.setHeader(header);

		@SuppressWarnings("rawtypes")
		ArrayList params = new ArrayList();
		// Form parameters for the authorization-code grant, handed to ApiTask as its execute
		// argument.
		params.add(new BasicNameValuePair("grant_type", GrantType.AUTHORIZATION_CODE.getType()));
		params.add(new BasicNameValuePair("code", authorizationCode));
		params.add(new BasicNameValuePair("redirect_uri", redirectionUrl));

		task.execute(params);
	}
	
	/**
	 * アクセストークンを更新する。更新に失敗した場合はログアウトする。
	 * @param fragmentActivity フラグメントアクティビティ
	 * @param callback 更新結果を受け取るリスナー
	 * @param scope スコープ
	 */
	public void updateAccessToken(final FragmentActivity fragmentActivity, final UpdateTokenSuccessListener callback, String scope) {
		// Wraps the listener so that a failed refresh clears the stored login before the listener
		// is told.
		ApiCallBack tokenCallback = new ApiCallBack() {

			@Override
			public void onSuccess(ApiResult result) {
				callback.onSuccess(result);
			}

			@Override
			public void onFailed(ApiResult result) {
				// logout runs first so the listener already sees cleared tokens and cookies.
				logout();
				callback.onFailed(result);
			}
		};

		updateAccessToken(tokenCallback, scope);
	}

	/**
	 * アクセストークンを更新する。更新に失敗した場合はログアウトし、ログイン画面を表示する。
	 * @param fragmentActivity フラグメントアクティビティ
	 * @param callback 更新結果を受け取るリスナー
	 * @param scope スコープ
	 * @param full true:ログイン画面をActivityで表示する、false:ダイアログで表示する
	 */
	public void updateAccessToken(final FragmentActivity fragmentActivity, final UpdateTokenSuccessListener callback, String scope, boolean full) {
		// Copied into a final local for the anonymous callback to read.
		final boolean isFullScreen = full;
		ApiCallBack tokenCallback = new ApiCallBack() {

			@Override
			public void onSuccess(ApiResult result) {
				callback.onSuccess(result);
			}

			@Override
			public void onFailed(ApiResult result) {
				logout();

				// true starts DOALoginActivity for a result, and false shows LoginDialogFragment
				// over this activity with an empty tag.
				if (isFullScreen) {
					Intent dmmLoginActivity = new Intent(fragmentActivity, DOALoginActivity.class);
					// REQUEST_CODE_LOGIN identifies this login result in the activity's
					// onActivityResult.
					fragmentActivity.startActivityForResult(dmmLoginActivity, DOADefine.REQUEST_CODE_LOGIN);
				} else {
					LoginDialogFragment dialog = new LoginDialogFragment();
					dialog.show(fragmentActivity.getSupportFragmentManager(), "");
				}

				// The listener is notified after the login screen has been started.
				callback.onFailed(result);
			}
		};

		updateAccessToken(tokenCallback, scope);
	}

	/**
	 * アクセストークンを更新する。
	 * 
	 * @param callback アクセストークンの更新後に呼び出すメソッド
	 * @param scope スコープ
	 */
	public void updateAccessToken(ApiCallBack callback, String scope) {
		// Uses the stored refresh token and a new UpdateAccessTokenParser for the response.
		updateAccessToken(callback, new UpdateAccessTokenParser(), getRefreshToken(), scope);
	}

	/**
	 * アクセストークンを更新する。
	 * 
	 * @param callback アクセストークンの更新後に呼び出すメソッド
	 * @param parser レスポンス受け取り用のApiDataParser
	 * @param refreshToken リフレッシュトークン
	 * @param scope スコープ
	 */
	public void updateAccessToken(ApiCallBack callback, ApiDataParser parser, String refreshToken, String scope) {

		String accessTokenExpiration = getAccessTokenExpiration();

		// 有効期限まで1時間を切っている場合のみ更新し、それ以外は成功として扱う
		long accessTokenExpirationmSec = StringUtils.isBlank(accessTokenExpiration) ? 0 :
				Long.parseLong(accessTokenExpiration) * DOADefine.MILLIS;

		// The grace period is added to the current time, and that sum is compared with the stored
		// expiration.
		long limitTimemSec = DOADefine.REFRESH_GRACE_TIME;
		long nowTimemSec = System.currentTimeMillis();


		// Refresh only when the stored expiration, in epoch seconds, falls within the next hour.
		// For example, an expiration of 1,700,000,000 s becomes 1,700,000,000,000 ms; if the
		// current time is 30 minutes before that, now plus 3,600,000 ms is later, so a request is
		// sent. With no stored value yet, the token counts as expired.
		if(new Date(nowTimemSec + limitTimemSec).compareTo(new Date(accessTokenExpirationmSec)) > 0) {
			// Same token endpoint and Basic client header as publishToken, but with the
			// refresh_token grant.
			String url = environment.getUrl() + RequestType.TOKEN.getType();
			ApiTask task = new ApiTask(context, callback, parser, url);

			String authStr = clientId + ":" + clientSecret;
			String base64AuthStr = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);

			ApiHeader header = new ApiHeader("Authorization", "Basic " + base64AuthStr);
			task.setHeader(header);

			@SuppressWarnings("rawtypes")
			ArrayList params = new ArrayList();
			params.add(new BasicNameValuePair("grant_type", GrantType.REFRESH_TOKEN.getType()));
			params.add(new BasicNameValuePair("refresh_token", refreshToken));

			// scope is sent only when it is non-blank.
			if (!StringUtils.isBlank(scope)) {
				params.add(new BasicNameValuePair("scope", scope));
			}

			task.execute(params);
		} else if (callback instanceof ApiCallBack) {
			// With no request needed, the callback is answered at once on the calling thread with
			// result code "0"; a null callback gets nothing, because instanceof is false for null.
			ApiResult result = new ApiResult();
			result.setResultCode(String.valueOf(0));
			callback.onSuccess(result);
		}
	}

	/**
	 * アクセストークンの有効期限を延長します。
	 * 
	 * @param callback 更新後に呼び出されるコールバック
	 */
	public void extendAccessTokenExpiration(ApiCallBack callback) {
		// Uses the access token currently in preferences.
		extendAccessTokenExpiration(callback, new ExtendAccessTokenExpirationParser(), getAccessToken());
	}

	/**
	 * アクセストークンの有効期限を延長します。
	 * 
	 * @param callback 更新後に呼び出されるコールバック
	 * @param parser レスポンス受け取り用のApiDataParser
	 * @param accessToken アクセストークン
	 */
	public void extendAccessTokenExpiration(ApiCallBack callback, ApiDataParser parser, String accessToken) {
		String url = environment.getUrl() + RequestType.TOKEN.getType();
		ApiTask task = new ApiTask(context, callback, parser, url);

		String authStr = clientId + ":" + clientSecret;
		String base64AuthStr = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);

		ApiHeader header = new ApiHeader("Authorization", "Basic " + base64AuthStr);
		task.setHeader(header);

		@SuppressWarnings("rawtypes")
		ArrayList params = new ArrayList();
		// Exchange-token grant that sends the current access token in place of a refresh token,
		// still identifying the client with the Basic header.
		params.add(new BasicNameValuePair("grant_type", GrantType.EXCHANGE_TOKEN.getType()));
		params.add(new BasicNameValuePair("access_token", accessToken));

		task.execute(params);

	}

	/**
	 * セッションIDを発行する。
	 * @param callback 処理結果を受け取るコールバック
	 * @param accessToken アクセストークン
	 */
	public void publishDmmSessionId(ApiCallBack callback, String accessToken) {
		publishDmmSessionId(callback, new PublishDmmSessionIdParser(), accessToken);
	}

	/**
	 * セッションIDを発行する。
	 * @param callback 処理結果を受け取るコールバック
	 * @param parser レスポンス受け取り用のApiDataParser
	 * @param accessToken アクセストークン
	 */
	public void publishDmmSessionId(ApiCallBack callback, ApiDataParser parser, String accessToken) {
		// Session endpoint; here the access token itself authorizes the request as a Bearer
		// header.
		String url = environment.getUrl() + RequestType.ISSUE_SESSION_ID.getType();
		ApiTask task = new ApiTask(context, callback, parser, url);
		
		ApiHeader header = new ApiHeader("Authorization", "Bearer " + accessToken);
		task.setHeader(header);
		
		@SuppressWarnings("rawtypes")
		ArrayList params = new ArrayList();

		// ユーザーIDを取得する。
		String userId = getUserId();
		// user_id is null when no ID token is stored or its claims lack user_id, for example after
		// logout.
		params.add(new BasicNameValuePair("user_id", userId));

		task.execute(params);
	}

	/**
	 * Cookieを削除する。セッション関連以外のcookieは再設定する。
	 */
	public void clearCookies() {
		CookieSyncManager.createInstance(context).startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Expired cookies are dropped before the snapshot so they are not restored below.
		cookieManager.removeExpiredCookie();
		CookieSyncManager.getInstance().sync();

		// ドメイン単位でcookie文字列を退避する。
		String cookieStr = cookieManager.getCookie("https://www.vendor.example");
		// Each result is the name=value string sent to that site, pairs joined by semicolons, or
		// null when it has none.
		String cookieStrJp = cookieManager.getCookie("https://www.vendor-jp.example");

		// 一旦、全てのcookieを削除する。
		cookieManager.removeAllCookie();
		// Cookies for every other site are removed here too and are not restored.
		CookieSyncManager.getInstance().sync();

		// cookieセットを再開する。
		// secid, althash, has_althash, INT_SESIDのみ削除する。
		renewalCookie(cookieStr, false);
		// The flag selects which domain the kept cookies are written back to.
		renewalCookie(cookieStrJp, true);
	}

	/**
	 * セミコロンで連結されたcookie文字列を再セットする。
	 * secid, althash, has_althash, INT_SESIDのみ削除する。
	 * @param cookieValue 削除対象を含むcookie文字列
	 * @param removeFlag true:日本向けドメインに設定する、false:もう一方のドメインに設定する
	 */
	private void renewalCookie(String cookieValue, boolean removeFlag) {
		// A string with no ';' holds a single cookie, which is restored like any other.
		if (cookieValue == null || "".equals(cookieValue)) {
			return;
		}

		// secid, althash, has_althash, INT_SESIDを削除対象とする。
		String[] targetDeletes = new String[] { "secid=", "althash=", "has_althash=",
				"INT_SESID=", };

		// Splitting a=1; secid=2 gives a=1 and " secid=2"; the second piece contains secid= and is
		// skipped, while a=1 is set again. The match is a substring test, so any piece containing
		// a listed name= is dropped.
		String[] tmp = cookieValue.split(";");
		for (String item : tmp) {
			boolean isChange = true;
			for (String targetDelete : targetDeletes) {
				// 削除対象以外の場合、設定を再設定する。
				if (item.contains(targetDelete)) {
					isChange = false;
					break;
				}
			}
			if (isChange) {
				if (removeFlag) {
					// Restored cookies carry only name=value from getCookie, so original
					// attributes such as expiry or path are not kept.
					CookieManager.getInstance().setCookie(".vendor-jp.example", item);
				} else {
					CookieManager.getInstance().setCookie(".vendor.example", item);
				}
				CookieSyncManager.getInstance().sync();
			}
		}
	}

	/**
	 * ログアウトする。
	 */
	public void logout() {
		// Only these six values are blanked; client ID, secret, redirect URL and the token type,
		// expiration and scope stay stored before cookies are rebuilt.
		saveAccessToken("");
		saveAuthorizationCode("");
		saveIdToken("");
		saveRefreshToken("");
		saveUniqueId("");
		saveSecureId("");
		clearCookies();
	}

	public Environment getEnvironment() {
		return environment;
	}
}
