/*
 * Fills the cookie hooks of DmmOlgIdCookieUtil with the deprecated CookieManager and
 * CookieSyncManager calls.
 */
package com.galratix.android.sdk.olgid.net.cookie.legacy;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtil;

/**
 * API 21 未満の端末向けのCookie操作（CookieSyncManager による同期）。
 */
@SuppressWarnings("deprecation")
public class DmmOlgIdLegacyCookieUtil extends DmmOlgIdCookieUtil
{
	@Override
	protected void removeAllCookie()
	{
		CookieManager.getInstance().removeAllCookie();
	}

	@Override
	protected void sync()
	{
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void startSync( Context context )
	{
		// startSync must run before sync, because CookieSyncManager.getInstance throws
		// IllegalStateException until createInstance has been called.
		CookieSyncManager.createInstance( context );
	}

	@Override
	protected void removeExpiredCookie()
	{
		CookieManager.getInstance().removeExpiredCookie();
	}
}
