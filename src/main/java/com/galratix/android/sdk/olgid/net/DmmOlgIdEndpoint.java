/*
 * Holds process-wide endpoint settings: a sandbox flag, an application id and an optional config
 * response. createInstance builds the single instance and at the same time initializes
 * DmmOpenSocialEndpoint from the config's scheme, host and path, or with nulls when there is no
 * config. Later createInstance calls return the existing instance and ignore their arguments.
 * getInstance returns null until createInstance has run.
 */
package com.galratix.android.sdk.olgid.net;

import com.galratix.android.api.mobile.config.DmmConfigGetResponse;
import com.galratix.android.api.opensocial.DmmOpenSocialEndpoint;

public class DmmOlgIdEndpoint
{
	private static DmmOlgIdEndpoint sInstance;

	private String               mApplicationID;
	private boolean              mSandbox;
	private DmmConfigGetResponse mConfig;

	private DmmOlgIdEndpoint( boolean sandbox, String applicationId, DmmConfigGetResponse config )
	{
		mSandbox = sandbox;
		mApplicationID = applicationId;
		mConfig = config;
	}

	public static synchronized DmmOlgIdEndpoint createInstance( boolean sandbox, String applicationId, DmmConfigGetResponse config )
	{
		if ( sInstance == null ) {
			sInstance = new DmmOlgIdEndpoint( sandbox, applicationId, config );

			// OpenSocialのエンドポイント設定を初期化
			DmmOpenSocialEndpoint.createInstance(
					config != null ? config.getOpenSocialScheme() : null,
					config != null ? config.getOpenSocialHost() : null,
					config != null ? config.getOpenSocialPath() : null
			);
		}

		return sInstance;
	}

	public static synchronized DmmOlgIdEndpoint getInstance()
	{
		return sInstance;
	}

	public boolean isSandbox()
	{
		return mSandbox;
	}

	public String getApplicationID()
	{
		return mApplicationID;
	}

	public String getRegisterProfileURL()
	{
		// Null whenever the instance was created without a config.
		return mConfig != null ? mConfig.getRegisterProfileURL() : null;
	}
}
