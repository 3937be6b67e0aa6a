/*
 * Builds cookie strings and writes them into the Android WebView CookieManager for two domains,
 * COOKIE_URL and COOKIE_ADULT_URL. The public setters format values through the protected
 * getCookieValue helpers, turn on cookie acceptance, call the manager's setCookie and end with
 * sync, which flushes to storage. resetCookie saves the current cookie strings, wipes everything,
 * then writes back guest id, session id and secid values parsed by the regex lookup, plus three
 * fixed flag cookies. resetCookieForLogout wipes without restoring.
 */
package com.galratix.android.sdk.olgid.net.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * クッキー制御を行うクラスです。
 */
public class DmmOlgIdCookieUtil
{
	public static final  String  SECURE_ID_NAME              = "secid";
	public static final  String  LICENSE_UID_NAME            = "licenseUID";
	public static final  String  INT_SESSION_NAME            = "INT_SESID";
	public static final  String  HTTPS_URL_CO_JP             = "https://www.adult-portal.example/";
	public static final  String  HTTPS_URL_COM               = "https://www.portal.example/";
	/**
	 * Example: getCookieValue("secid", "abc", "portal.example", true) gives "secid=abc;
	 * domain=.portal.example; secure". The domain attribute also covers subdomains.
	 */
	private static final String  FORMAT_SECURE_COOKIE_URL_VALUE = "%s=%s; domain=.%s; secure";
	private static final String  FORMAT_COOKIE_URL_VALUE        = "%s=%s; domain=.%s";
	protected static final  String  COOKIE_URL                   = "portal.example";
	protected static final  String  COOKIE_ADULT_URL             = "adult-portal.example";
	protected static final  String  COOKIE_SP_DECLARED_AGE_CHECK_KEY = "ap_declared_age_check";
	protected static final  String  COOKIE_DMM_APP_KEY           = "dmm_app";
	protected static final  String  COOKIE_DEBUG_LEVEL_KEY       = "debug-level";

	/*** デバッグモード設定のプリファレンスキー */
	public final static String DEBUG_KEY         = "DEBUG_MODE_KEY";
	protected final static String PREF_NAME        = "sdk_pref_cookie_util";
	protected final static String GUEST_ID         = "guest_id";
	protected final static String DEBUG_MODE_ENABLE  = "1";
	protected final static String DEBUG_MODE_DISABLE = "0";

	/**
	 * Group 1 is a name with no '=', ';' or whitespace, and group 2 is the value up to the next
	 * ';'. find() skips the "; " separators, so "a=1; b=2" yields the pairs (a,1) and (b,2).
	 */
	private static final Pattern PATTERN_GET_COOKIE_VALUE = Pattern.compile( "([^=;\\s]*)=([^;]*)" ); // Cookie文字列から、name/valueを取得する。


	/**
	 * アダルトURL用の<code>setCookie</code>に設定する<b>通常</b>のクッキー文字列を取得します。
	 *
	 * @param name クッキーの名前です。
	 * @param val  クッキーの値です。
	 * @return クッキー文字列
	 */
	protected String getAdultURLCookieValue( String name, String val )
	{
		return getCookieValue( name, val, COOKIE_ADULT_URL );
	}

	/**
	 * <code>setCookie</code>に設定する<b>通常</b>のクッキー文字列を取得します。<br/>
	 * <br/>
	 * 通常のクッキーは Secure属性が付加されません。
	 *
	 * @param name  クッキー名
	 * @param value クッキー値
	 * @return　クッキー文字列
	 */
	protected String getGeneralURLCookieValue( String name, String value )
	{
		return getCookieValue( name, value, COOKIE_URL );
	}

	/**
	 * <code>setCookie</code>に設定する<b>通常</b>のクッキー文字列を取得します。
	 *
	 * @param name      クッキー名
	 * @param value     クッキー値
	 * @param cookieUrl Cookie用URL
	 * @return　クッキー文字列
	 */
	protected String getCookieValue( String name, String value, String cookieUrl )
	{
		return getCookieValue( name, value, cookieUrl, false );
	}

	/**
	 * アダルトURL用の<code>setCookie</code>に設定するセキュアのクッキー文字列を取得します。
	 *
	 * @param name  クッキー名
	 * @param value クッキー値
	 * @return　クッキー文字列
	 */
	protected String getAdultURLSecureCookieValue( String name, String value )
	{
		return getSecureCookieValue( name, value, COOKIE_ADULT_URL );
	}

	/**
	 * <code>setCookie</code>に設定するセキュアのクッキー文字列を取得します。
	 *
	 * @param name  クッキー名
	 * @param value クッキー値
	 * @return　クッキー文字列
	 */
	protected String getGeneralURLSecureCookieValue( String name, String value )
	{
		return getSecureCookieValue( name, value, COOKIE_URL );
	}

	/**
	 * <code>setCookie</code>に設定するセキュアのクッキー文字列を取得します。
	 *
	 * @param name      クッキー名
	 * @param value     クッキー値
	 * @param cookieUrl Cookie用URL
	 * @return　クッキー文字列
	 */
	protected String getSecureCookieValue( String name, String value, String cookieUrl )
	{
		return getCookieValue( name, value, cookieUrl, true );
	}

	protected String getCookieValue( String name, String value, String cookieUrl, boolean isSecure )
	{
		final String baseSringFormat = isSecure ? FORMAT_SECURE_COOKIE_URL_VALUE : FORMAT_COOKIE_URL_VALUE;
		return String.format( baseSringFormat, name, value, cookieUrl );
	}

	/**
	 * Cookieを設定します。<br/>
	 * アダルトURL用とそうでないものをそれぞれクッキーとして設定します。
	 *
	 * @param context
	 * @param name クッキーの名前です。
	 * @param value クッキーの値です。
	 */
	public void setCookie( Context context, String name, String value )
	{
		// The debug-level cookie gets "1" only when the DEBUG_KEY boolean in the PREF_NAME
		// preferences is true, and "0" otherwise.
		String mode = DEBUG_MODE_DISABLE;
		SharedPreferences pref = context.getSharedPreferences( PREF_NAME, 0 );
		boolean debugFlg = pref.getBoolean( DEBUG_KEY, false );
		if ( debugFlg ) {
			mode = DEBUG_MODE_ENABLE;
		}

		// Each call first re-sends the fixed dmm_app, debug-level and declared-age-check cookies
		// to the adult domain. It then sets the named cookie on both domains, without the secure
		// attribute.
		startSync( context );
		final CookieManager manager = CookieManager.getInstance();

		// SPで使用しているCookieを設定
		CookieManager.getInstance().setCookie( COOKIE_ADULT_URL, getAdultURLCookieValue( COOKIE_DMM_APP_KEY, "1" ) );
		CookieManager.getInstance().setCookie( COOKIE_ADULT_URL, getAdultURLCookieValue( COOKIE_DEBUG_LEVEL_KEY, mode ) );
		CookieManager.getInstance().setCookie( COOKIE_ADULT_URL, getAdultURLCookieValue( COOKIE_SP_DECLARED_AGE_CHECK_KEY, "1" ) );

		// 期限切れクッキーを削除する
		removeExpiredCookie();

		// クッキーの受け入れを有効にする
		manager.setAcceptCookie( true );

		// 通常のサイト用に設定
		CookieManager.getInstance().setCookie( COOKIE_URL, getGeneralURLCookieValue( name, value ) );

		// アダルトのサイト用に設定
		CookieManager.getInstance().setCookie( COOKIE_ADULT_URL, getAdultURLCookieValue( name, value ) );

		sync();
	}

	public void setCookie( Context context, String name, String value, boolean adultFlg )
	{
		// Null, "" and the literal text "null" all count as empty, so nothing is written and any
		// existing cookie stays. resetCookie relies on this to skip cookies that were absent
		// before the wipe.
		if ( isEmpty( value ) ) {
			return;
		}
		startSync( context );
		final CookieManager manager = CookieManager.getInstance();

		// 期限切れクッキーを削除する
		removeExpiredCookie();
		// クッキーの受け入れを有効にする
		manager.setAcceptCookie( true );

		String url;
		if ( adultFlg ) {
			url = COOKIE_ADULT_URL;
		}
		else {
			url = COOKIE_URL;
		}

		// Unlike the three-argument overload, this writes to one domain only and sends no fixed
		// flag cookies.
		CookieManager.getInstance().setCookie( url, getCookieValue( name, value, url ) );

		sync();
	}

	/**
	 * セキュアクッキーを設定します。<br/>
	 * アダルトURL用とそうでないものをそれぞれクッキーとして設定します。
	 *
	 * @param context
	 * @param name
	 * @param value
	 */
	public void setCookieSecure( Context context, String name, String value )
	{
		startSync( context );
		final CookieManager manager = CookieManager.getInstance();

		// 期限切れクッキーを削除する
		removeExpiredCookie();
		// クッキーの受け入れを有効にする
		manager.setAcceptCookie( true );

		// The same value goes to both domains with the secure attribute, so it is sent only over
		// HTTPS. There is no empty-value check here.
		CookieManager.getInstance().setCookie( COOKIE_URL, getGeneralURLSecureCookieValue( name, value ) );
		CookieManager.getInstance().setCookie( COOKIE_ADULT_URL, getAdultURLSecureCookieValue( name, value ) );

		sync();
	}

	/**
	 * Cookieの値を取得します。
	 *
	 * @param context
	 * @param url
	 * @return
	 */
	public String getCookie( Context context, String url )
	{
		startSync( context );
		final CookieManager manager = CookieManager.getInstance();

		// 期限切れクッキーを削除する
		removeExpiredCookie();
		// クッキーの受け入れを有効にする
		manager.setAcceptCookie( true );

		// Returns the manager's raw "name=value; name2=value2" string for the URL, which
		// getCookieValue(String, String) can parse.
		return manager.getCookie( url );
	}

	/**
	 * Cookieをクリアします。<br/>
	 * guest_id、INT_SESID、secid は保持します。
	 *
	 * @param context
	 */
	public void resetCookie( Context context )
	{
		startSync( context );
		final CookieManager manager = CookieManager.getInstance();

		// クッキーの受け入れを有効にする
		manager.setAcceptCookie( true );

		// 保持するクッキーの値
		String normalGuestId = null;
		String secureGuestId = null;
		String int_sessionnameids = null;
		String adult_int_sessionnameids = null;

		String secid = null;

		// クッキー初期化処理開始
		String normalCookie = manager.getCookie( HTTPS_URL_COM );
		String adultCookie = manager.getCookie( HTTPS_URL_CO_JP );

		// クッキーをクリアする
		removeAllCookie();
		sync();

		// ゲストID取得
		normalGuestId = getCookieValue( normalCookie, GUEST_ID );
		secureGuestId = getCookieValue( adultCookie, GUEST_ID );

		// セッションID取得
		adult_int_sessionnameids = getCookieValue( adultCookie, INT_SESSION_NAME );
		int_sessionnameids = getCookieValue( normalCookie, INT_SESSION_NAME );

		// セキュアクッキーを取得
		secid = getCookieValue( adultCookie, SECURE_ID_NAME );

		// 保持したCookieを再設定する
		setCookie( context, GUEST_ID, normalGuestId, false );
		setCookie( context, GUEST_ID, secureGuestId, true );

		setCookie( context, INT_SESSION_NAME, adult_int_sessionnameids, true );
		setCookie( context, INT_SESSION_NAME, int_sessionnameids, false );

		// セキュアクッキーの再設定 (skipped like the cookies above when there is none)
		if ( !isEmpty( secid ) ) {
			setCookieSecure( context, SECURE_ID_NAME, secid );
		}

		// SPで使用しているCookie設定
		String mode = DEBUG_MODE_DISABLE;
		SharedPreferences pref = context.getSharedPreferences( PREF_NAME, 0 );
		boolean debugFlg = pref.getBoolean( DEBUG_KEY, false );
		if ( debugFlg ) {
			mode = DEBUG_MODE_ENABLE;
		}
		// Each three-argument call also re-sends the three fixed flag cookies, so they are written
		// several times. It also puts the named cookie on both domains.
		setCookie( context, COOKIE_DMM_APP_KEY, "1" );
		setCookie( context, COOKIE_DEBUG_LEVEL_KEY, mode );
		setCookie( context, COOKIE_SP_DECLARED_AGE_CHECK_KEY, "1" );

		sync();
	}

	/**
	 * ログアウト時のCookie初期化
	 *
	 * @param context
	 */
	public void resetCookieForLogout( Context context )
	{
		// ログアウト時はセキュアクッキーも含め全Cookie削除
		startSync( context );
		final CookieManager manager = CookieManager.getInstance();

		// クッキーの受け入れを有効にする
		manager.setAcceptCookie( true );

		// 全Cookie削除
		removeAllCookie();
		// Unlike resetCookie, nothing is restored here, so secid, guest_id and INT_SESID are
		// removed as well.
		sync();
	}

	/**
	 * Cookie文字列から指定したキーのvalueを取得します。<br/>
	 * ただし、クッキーのValueのEncode/Decodeを行いません。<br/>
	 * そのままクッキーのValueを取得します。
	 *
	 * @param urlCookie
	 * @param keyCookie
	 * @return
	 */
	public String getCookieValue( String urlCookie, String keyCookie )
	{
		String result = null;
		// An empty cookie string or a null key leaves the result null. Otherwise the first pair
		// whose name equals the key wins, and its value is returned as stored. Example:
		// ("guest_id=g1; INT_SESID=s9", "INT_SESID") returns "s9".
		if ( isEmpty( urlCookie ) || keyCookie == null ) {
		}
		else {
			Matcher matcher = PATTERN_GET_COOKIE_VALUE.matcher( urlCookie );
			while ( matcher.find() ) {
				String name = matcher.group( 1 );
				if ( keyCookie.equals( name ) ) {
					result = matcher.group( 2 );
					break;
				}
			}
		}
		return result;
	}

	protected void removeAllCookie()
	{
		// With a null callback the removal runs without reporting completion; callers follow it
		// with sync to flush the cleared store.
		CookieManager.getInstance().removeAllCookies( null );
	}

	protected void sync()
	{
		CookieManager.getInstance().flush();
	}

	protected static boolean isEmpty( String value )
	{
		return value == null || "".equals( value ) || "null".equals( value );
	}

	/**
	 * Does nothing in this class; it is called at the start of every public cookie operation and
	 * is protected so a subclass can add behaviour.
	 */
	protected void startSync( Context context )
	{
	}

	/**
	 * Does nothing here; it is called before each set or read.
	 */
	protected void removeExpiredCookie()
	{
	}
}
