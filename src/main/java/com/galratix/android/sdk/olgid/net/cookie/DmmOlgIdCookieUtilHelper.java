/*
 * Static facade that picks one cookie implementation when the class loads and forwards every call
 * to it. API 21 (Lollipop) and later get DmmOlgIdCookieUtil, older versions get
 * DmmOlgIdLegacyCookieUtil. sCookieUtil is assigned only in the static initializer, so the choice
 * holds for the life of the process. The private constructor prevents instances.
 */
package com.galratix.android.sdk.olgid.net.cookie;

import android.content.Context;
import android.os.Build;

import com.galratix.android.sdk.olgid.net.cookie.legacy.DmmOlgIdLegacyCookieUtil;

public class DmmOlgIdCookieUtilHelper
{
	private static DmmOlgIdCookieUtil sCookieUtil;

	private DmmOlgIdCookieUtilHelper()
	{
	}

	static
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			sCookieUtil = new DmmOlgIdCookieUtil();
		}
		else {
			sCookieUtil = new DmmOlgIdLegacyCookieUtil();
		}
	}

	public static void setCookie( Context context, String name, String value )
	{
		sCookieUtil.setCookie( context, name, value );
	}

	public static void setCookie( Context context, String name, String value, boolean adultFlg )
	{
		sCookieUtil.setCookie( context, name, value, adultFlg );
	}

	public static void setCookieSecure( Context context, String name, String value )
	{
		sCookieUtil.setCookieSecure( context, name, value );
	}

	public static String getCookie( Context context, String url )
	{
		return sCookieUtil.getCookie( context, url );
	}

	public static void resetCookie( Context context )
	{
		sCookieUtil.resetCookie( context );
	}

	public static void resetCookieForLogout( Context context )
	{
		sCookieUtil.resetCookieForLogout( context );
	}

	public static String getCookieValue( String urlCookie, String keyCookie )
	{
		return sCookieUtil.getCookieValue( urlCookie, keyCookie );
	}
}
