/*
 * Sandbox implementation of DmmOlgIdAuthAgent that keeps a unique id, a secure id and a user id in
 * a private SharedPreferences file instead of asking a server. getInstance creates one
 * process-wide instance. The save methods write the ids that the getters and isLoggedIn later
 * read. Session and token calls finish at once with an empty ApiResult. logout blanks the stored
 * ids, then clears the shared auth data, the cookies and the token holder.
 */
package com.galratix.android.sdk.olgid.auth.sandbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.app.auth.sandbox.DmmOlgIdSandboxLoginActivity;
import com.galratix.android.sdk.olgid.auth.DmmOlgIdAuthAgent;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtilHelper;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.util.StringUtils;

import java.util.Date;

public class DmmOlgIdSandboxAuthAgent
		implements DmmOlgIdAuthAgent
{
	private static DmmOlgIdSandboxAuthAgent sInstance;

	private Context mContext;

	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static synchronized DmmOlgIdSandboxAuthAgent getInstance( Context context )
	{
		if ( sInstance == null ) {
			sInstance = new DmmOlgIdSandboxAuthAgent( context );
		}

		return sInstance;
	}

	private DmmOlgIdSandboxAuthAgent( Context context )
	{
		mContext = context;
	}

	@Override
	public void startLoginActivity( Activity activity )
	{
		Intent intent = new Intent( activity, DmmOlgIdSandboxLoginActivity.class );
		// The result comes back to the calling activity's onActivityResult under
		// DmmOlgId.REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY.
		activity.startActivityForResult( intent, DmmOlgId.REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY );
	}

	@Override
	public void startRegisterActivity( Activity activity )
	{

	}

	@Override
	public boolean isLoggedIn()
	{
		// Login state depends only on the stored secure id, so saving a non-empty secure id is
		// what makes a sandbox user count as logged in.
		return ! StringUtils.isEmpty( getSecureId() );
	}

	@Override
	public void logout()
	{
		// The three writes are grouped under the instance lock. Each stores "" rather than
		// removing the key, so the getters return "" afterwards instead of null.
		synchronized ( this ) {

			saveSecureId( "" );
			saveUniqueId( "" );
			saveUserId( "" );
		}

		/* 認証データ削除 */
		DmmAuthData.clearInstance();

		// Cookie初期化
		DmmOlgIdCookieUtilHelper.resetCookieForLogout( mContext );

		/* 認証トークン保持をクリア */
		DmmApiAuthToken.clearInstance();
	}

	@Override
	public void clearUserHash()
	{

	}

	@Override
	public boolean isPublishedIntSession()
	{
		return true;
	}

	@Override
	public void publishIntSession( ApiCallBack callBack )
	{
		sendEmptySuccess( callBack );
	}

	@Override
	public void updateAccessToken( ApiCallBack callBack )
	{
		sendEmptySuccess( callBack );
	}

	@Override
	public void extendAccessToken( ApiCallBack callBack )
	{
		sendEmptySuccess( callBack );
	}

	@Override
	public boolean isAbleUpdateAccessToken()
	{
		return false;
	}

	@Override
	public boolean isAccessTokenExpired()
	{
		return false;
	}

	@Override
	public Date getAccessTokenExpirationDate()
	{
		// 1000L forces long arithmetic: 1000*60*60*24*31 = 2,678,400,000 ms (31 days), which is
		// larger than Integer.MAX_VALUE (2,147,483,647). The date is recomputed from the current
		// time on each call and is null when logged out.
		return isLoggedIn() ? new Date( System.currentTimeMillis() + ( 1000L * 60 * 60 * 24 * 31 ) ) : null;
	}

	@Override
	public void refreshUserHash()
	{

	}

	@Override
	public String getAccessToken()
	{
		return null;
	}

	@Override
	public String getUniqueId()
	{
		return getSharedPreference().getString( Preference.Key.UNIQUE_ID, null );
	}

	@Override
	public String getSecureId()
	{
		return getSharedPreference().getString( Preference.Key.SECURE_ID, null );
	}

	@Override
	public String getUserId()
	{
		return getSharedPreference().getString( Preference.Key.USER_ID, null );
	}

	@Override
	public String getUserHash()
	{
		return "";
	}

	/**
	 * Calls onSuccess synchronously on the caller's thread; a null callback is ignored.
	 */
	private void sendEmptySuccess( ApiCallBack callBack )
	{
		if ( callBack != null ) {
			callBack.onSuccess( new ApiResult() );
		}
	}

	public void saveUniqueId( String securityKey )
	{
		// commit() writes synchronously, so an immediate getUniqueId sees the new value; its
		// boolean result is not checked.
		getSharedPreference().edit().putString( Preference.Key.UNIQUE_ID, securityKey ).commit();
	}

	public void saveSecureId( String sessionKey )
	{
		getSharedPreference().edit().putString( Preference.Key.SECURE_ID, sessionKey ).commit();
	}

	public void saveUserId( String generatorSerial )
	{
		getSharedPreference().edit().putString( Preference.Key.USER_ID, generatorSerial ).commit();
	}

	private SharedPreferences getSharedPreference()
	{
		// Each accessor reopens the same private file, named after this class plus ".pref".
		return mContext.getSharedPreferences( Preference.NAME, Context.MODE_PRIVATE );
	}

	private interface Preference
	{
		String NAME = DmmOlgIdSandboxAuthAgent.class.getName() + ".pref";

		interface Key
		{
			String UNIQUE_ID = "sandbox_unique_id";
			String SECURE_ID = "sandbox_secure_id";
			String USER_ID = "sandbox_user_id";
		}
	}
}
