/*
 * Loads the SDK settings, either from an XML resource or from constructor arguments, then builds
 * the auth agent and the shared OAuth request queue that the asynchronous flows use. configure has
 * to run first. It resolves the mobile API endpoints, calling a game-store config when they are
 * absent, then fetches the config and stores the endpoint and the user-check helper that getOlgId
 * reads. getOlgId checks login, token expiry and auth data, sends a user check, stores the
 * returned tokens and then validates the user through a MakeRequest call. Every result reaches the
 * caller by a post to mHandler, and token publish, update and extension are delegated to the auth
 * agent.
 */
package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;

import com.galratix.android.api.DmmApiSecurityToken;
import com.galratix.android.api.error.DmmApiRuntimeException;
import com.galratix.android.api.gamestore.DmmGameStoreConfig;
import com.galratix.android.api.mobile.DmmApiRequest;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.api.mobile.DmmMobileApiEndpoint;
import com.galratix.android.api.mobile.config.DmmConfigGetRequestCreateHelper;
import com.galratix.android.api.mobile.config.DmmConfigGetResponse;
import com.galratix.android.api.mobile.user.check.DmmUserCheckRequestCreatedHelper;
import com.galratix.android.api.mobile.user.check.DmmUserCheckResponse;
import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestParameter;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestResponse;
import com.galratix.android.api.opensocial.payment.DmmPaymentResponse;
import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.net.sandbox.DmmSelfSignedCertificateTrustManager;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;
import com.galratix.android.sdk.olgid.app.payment.DmmPaymentActivity;
import com.galratix.android.sdk.olgid.app.profile.register.DmmOlgIdProfileRegisterWebViewActivity;
import com.galratix.android.sdk.olgid.auth.DmmOlgIdAuthAgent;
import com.galratix.android.sdk.olgid.error.DmmOlgIdInitializeException;
import com.galratix.android.sdk.olgid.error.DmmOlgIdRuntimeException;
import com.galratix.android.sdk.olgid.error.DmmOlgIdUninitializedException;
import com.galratix.android.sdk.olgid.net.DmmOlgIdEndpoint;
import com.galratix.android.sdk.olgid.net.volley.DmmOlgIdRetryPolicy;
import com.galratix.android.sdk.olgid.report.DmmPageView;
import com.galratix.android.signature.DmmSigningStrategy;
import com.galratix.android.util.Util;
import com.galratix.doa.async.ApiCallBack;
import com.galratix.doa.common.Environment;
import com.galratix.doa.connect.ApiError;
import com.galratix.doa.connect.entity.ApiResult;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Default implementation {@link DmmOlgId}.
 *
 */
class DmmOlgIdImpl extends DmmOlgId {

	/**
	 * Matches one character outside a-z. It runs after digits and underscores have become letters,
	 * so the dots and any other remaining characters are dropped and the URI scheme holds only
	 * lowercase letters.
	 */
	private static final Pattern PATTERN_PACKAGE_NAME_TO_REDIRECT_URI = Pattern.compile("([^a-z])");
	/**
	 * Matches each single digit or underscore in the lowercased package name; each match is
	 * swapped for a letter looked up in REPLACE_PATTERN.
	 */
	private static final Pattern PATTERN_PACKAGE_REPLACE = Pattern.compile("([0-9_])");
	/**
	 * Has an entry for each character PATTERN_PACKAGE_REPLACE can match (0-9 and _), so the lookup
	 * in generateRedirectURLFromPackageName never yields null. The static block fills it once,
	 * when the class is loaded.
	 */
	private static Map<String, String> REPLACE_PATTERN = new HashMap<String, String>();
	/**
	 * No-op callbacks that validateCallback returns in place of a null argument, so the flows can
	 * invoke callback methods without null checks.
	 */
	private static final DmmGetOlgIdCallback EMPTY_OLGID_CALLBACK;
	private static final DmmOlgIdAccessTokenCallback EMPTY_ACCESS_TOKEN_CALLBACK;
	static {
		REPLACE_PATTERN.put("0", "a");
		REPLACE_PATTERN.put("1", "b");
		REPLACE_PATTERN.put("2", "c");
		REPLACE_PATTERN.put("3", "d");
		REPLACE_PATTERN.put("4", "e");
		REPLACE_PATTERN.put("5", "f");
		REPLACE_PATTERN.put("6", "g");
		REPLACE_PATTERN.put("7", "h");
		REPLACE_PATTERN.put("8", "i");
		REPLACE_PATTERN.put("9", "j");
		REPLACE_PATTERN.put("_", "k");
		
		// Every method is empty, so a caller that passes null to getOlgId has all results silently
		// dropped.
		EMPTY_OLGID_CALLBACK = new DmmGetOlgIdCallback () {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onSuccess(DmmOlgId instance, DmmOlgIdResult result) {}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onCancel(DmmOlgId instance) {}
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onFailure(DmmOlgId instance, DmmGetOlgIdProgress progress, DmmOlgIdResult result) {}
		};

		// Same role for publishInternalSession, updateAccessToken and extendAccessTokenExpiration:
		// a null callback means their outcomes go nowhere.
		EMPTY_ACCESS_TOKEN_CALLBACK = new DmmOlgIdAccessTokenCallback() {
			@Override
			public void onSuccess(DmmOlgId instance, Kind kind) {}
			@Override
			public void onFailure(DmmOlgId instance, Kind kind, ErrorKind errorKind) {}
			@Override
			public void onApiFailure(DmmOlgId instance, Kind kind, String errorCode, String errorMessage) {}
		};
	}

    /**
     * Configuration
     */
	private DmmOlgIdSetting mDmmOlgIdSetting = null;

	/**
	 * Endpoint settings.
	 */
	private volatile DmmOlgIdEndpoint mDmmOlgIdEndpoint = null;

	/**
	 * Authentication agent.
	 */
	private DmmOlgIdAuthAgent mAuthAgent = null;

	/**
	 * The no-arg Handler binds to the Looper of the thread that constructs this object, and each
	 * callback in this class is delivered by posting to it. Constructing on a thread without a
	 * Looper makes Handler() throw a RuntimeException.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Set only by the argument constructors, before initialize reads it. When it stays null,
	 * initialize derives the redirect URL from the package name instead.
	 */
	private String mRedirectURL = null;

	/**
	 * Assigned only when configure succeeds, at the same time as mDmmOlgIdEndpoint. getOlgId
	 * returns NotConfigure while that endpoint is null, so this helper is not used before it
	 * exists.
	 */
	private DmmUserCheckRequestCreatedHelper mUserCheckRequestHelper;

	/**
	 * Constructor. Never call directively to instance.
	 * @param xmlRes
	 */
	DmmOlgIdImpl(Context applicationContext, int xmlRes) {
		// The parser is closed in the finally block whether parsing succeeds or throws.
		XmlResourceParser parser = applicationContext.getResources().getXml(xmlRes);

		Map<String, String> parameters = null;
		try {
			// Any parse failure is wrapped in DmmOlgIdInitializeException, so construction stops
			// instead of running initialize with a partial map.
			parameters = parseConfigurationXml(parser);
		} catch (Exception e) {
			throw new DmmOlgIdInitializeException("Failed to parse Configuration XML.", e);
		} finally {
			parser.close();
		}
		// mRedirectURL is still null on this path, so initialize builds the redirect URL from the
		// package name.
		initialize(applicationContext, parameters);
	}

	/**
	 * Builds the same key/value map the XML path would produce, with key names from the chosen key
	 * set. A serverType of "sandbox", in any letter case, selects the Sandbox keys; any other
	 * value, null included, selects Production.
	 */
	DmmOlgIdImpl(Context applicationContext, String appId, String consumerKey, String consumerSecret, String authenticationClientID, String authenticationClientSecret,
			String redirectURL, String serverRegion, String serverType, String oAuthSignaturePublicKey, Boolean use) {
		Map<String, String> parameters = new HashMap<String, String>();
		DmmOlgIdSetting.Key key = new DmmOlgIdSetting.Production();
		if ("sandbox".equalsIgnoreCase(serverType)) {
			key = new DmmOlgIdSetting.Sandbox();
		}

		parameters.put(key.getApplicationID(), appId);
		parameters.put(key.getConsumerKey(), consumerKey);
		parameters.put(key.getConsumerSecret(), consumerSecret);

		// A key set may give no name for the client id or secret; the value is then not stored at
		// all.
		if(key.getAuthenticationClientId() != null) {
			parameters.put(key.getAuthenticationClientId(), authenticationClientID);
		}
		if(key.getAuthenticationClientSecret() != null) {
			parameters.put(key.getAuthenticationClientSecret(), authenticationClientSecret);
		}

		parameters.put("developmentMode", serverType);
		parameters.put("environment", serverRegion);
		parameters.put("oauthSignaturePublicKey", oAuthSignaturePublicKey);
		// A null flag counts as false. The value is stored as the string "true" or "false" for
		// DmmOlgIdSetting to read.
		parameters.put("isEmulator", Boolean.valueOf(use != null ? use : false).toString());
		// Must be assigned before initialize, which chooses between this value and a
		// package-derived URL.
		mRedirectURL = redirectURL;
		initialize(applicationContext, parameters);
	}

	DmmOlgIdImpl(Context applicationContext, String appId, String consumerKey, String consumerSecret, String authenticationClientID, String authenticationClientSecret,
			String redirectURL, String serverRegion, String serverType, String oAuthSignaturePublicKey) {
		// Delegates with the emulator flag set to false.
		this(applicationContext, appId, consumerKey, consumerSecret, authenticationClientID, authenticationClientSecret,
				redirectURL, serverRegion, serverType, oAuthSignaturePublicKey, Boolean.valueOf(false));
	}

	/**
	 * Returns the base-class singleton cast to this type. It throws DmmOlgIdRuntimeException when
	 * that singleton is another subclass, and also when it is null, since instanceof is false for
	 * null.
	 */
	public static DmmOlgIdImpl getInstance() {
		DmmOlgId instance = DmmOlgId.getInstance();
		if (!(instance instanceof DmmOlgIdImpl)) {
			throw new DmmOlgIdRuntimeException("instance is not " + DmmOlgIdImpl.class.getSimpleName() + " implemented!");
		}
		return (DmmOlgIdImpl)instance;
	}

	/**
	 * Called only from the constructors. It fills mDmmOlgIdSetting and mAuthAgent and initializes
	 * the shared DmmOAuthRequestQueue, so the later flows depend on it having run.
	 */
	private void initialize(Context applicationContext, Map<String, String> parameters) {
		final String redirectURL = (mRedirectURL == null)
				? generateRedirectURLFromPackageName(applicationContext)
				: mRedirectURL;

		mDmmOlgIdSetting = new DmmOlgIdSetting(parameters);
		// Outside emulator mode the payment API is disabled and the manifest is checked for the
		// redirect activity; emulator mode skips both steps.
		if (!mDmmOlgIdSetting.isEmulator()) {
			disablePaymentApi();
			validateOpenAPIRedirectURI(applicationContext, redirectURL);
		}

		// Staging is tested first, so a setting that reports both staging and develop maps to
		// STAGING; if neither holds, PRODUCTION is used.
		Environment environment = Environment.PRODUCTION;
		if (mDmmOlgIdSetting.isStaging()) {
			environment = Environment.STAGING;
		}
		else if (mDmmOlgIdSetting.isDevelop()) {
			environment = Environment.DEVELOP;
		}

		mAuthAgent = DmmOlgIdAuthAgent.Creator.createInstance(
				applicationContext,
				redirectURL,
				mDmmOlgIdSetting.getAuthenticationClientID(),
				mDmmOlgIdSetting.getAuthenticationClientSecret(),
				environment,
				isSandbox(),
				mDmmOlgIdSetting.isEmulator()
				);

		// Every request sent through the shared queue is signed with the consumer key and secret,
		// using DmmSigningStrategy.
		OAuthConsumer oAuthConsumer = new DefaultOAuthConsumer(mDmmOlgIdSetting.getConsumerKey(), mDmmOlgIdSetting.getConsumerSecret());
		oAuthConsumer.setSigningStrategy(new DmmSigningStrategy());

		// This is false only for a production setting that is not sandbox. For example, production
		// with sandbox true gives true, and staging gives true.
		boolean isSelfSignedCertificateTrust = !(mDmmOlgIdSetting.isProduction() && !isSandbox());

		// The platform default factory stays in use unless the custom SSLContext is built; if
		// getInstance or init throws, the exception is printed and the default is kept.
		SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		if (isSelfSignedCertificateTrust) {
			try {
				SSLContext context = SSLContext.getInstance("SSL");
				context.init(null, new X509TrustManager[] {new DmmSelfSignedCertificateTrustManager() }, null);
				sslSocketFactory = context.getSocketFactory();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
		}
		// The third argument is the inverse of the flag, so it is true only for production without
		// sandbox.
		DmmOAuthRequestQueue.initializeInstance(oAuthConsumer, sslSocketFactory, !isSelfSignedCertificateTrust);
	}

	/**
	 * Throws DmmOlgIdInitializeException unless the manifest declares DmmOlgIdAuthFragmentActivity
	 * for an ACTION_VIEW intent on the redirect URI. A missing declaration therefore fails at
	 * construction.
	 */
	private static void validateOpenAPIRedirectURI(Context applicationContext, String redirectURI) {
		if (!Util.isDefinedSpecifiedActivityInManifest(
				applicationContext, new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURI)), DmmOlgIdAuthFragmentActivity.class)) {
			throw new DmmOlgIdInitializeException(
					DmmOlgIdAuthFragmentActivity.class.getName()
					+ " is not defined correctly in AndroidManifest.xml, check <activity> or <intent-filter> tag.");
		}
	}

	private static String generateRedirectURLFromPackageName(Context applicationContext) {

		StringBuffer buffer = new StringBuffer(applicationContext.getPackageName().toLowerCase());
		// The matcher runs over a String copy, so the buffer can be emptied and reused as the
		// output target of appendReplacement.
		Matcher matcher = PATTERN_PACKAGE_REPLACE.matcher(buffer.toString());
		buffer.setLength(0);
		while (matcher.find()){
			String replaceValue = matcher.group(1);
		    // The replacement letters contain no $ or backslash, so appendReplacement takes them
		    // literally.
		    matcher.appendReplacement(buffer, REPLACE_PATTERN.get(replaceValue));
		}
		// Copies the text after the last match, or the whole string when nothing matched.
		matcher.appendTail(buffer);
		String skipNotAlphabetString = PATTERN_PACKAGE_NAME_TO_REDIRECT_URI.matcher(buffer).replaceAll("");

		return skipNotAlphabetString	+ "://auth";
	}

	public DmmOlgIdSetting getSetting() {
		return mDmmOlgIdSetting;
	}

	/**
	 * Synchronized so it matches the write inside the synchronized block in configure; the field
	 * is also volatile.
	 */
	public synchronized DmmOlgIdEndpoint getEndpoint() {
		return this.mDmmOlgIdEndpoint;
	}

	@Override
	public String getSecureID() {
		// Returns null while logged out or after the access token has expired, rather than the
		// agent's stored id.
		if (!this.isLoggedIn() || isAccessTokenExpired()) return null;
		return mAuthAgent.getSecureId();
	}

	@Override
	public String getUniqueID() {
		// Same guard as getSecureID: null unless logged in with an unexpired token.
		if (!this.isLoggedIn() || isAccessTokenExpired()) return null;
		return mAuthAgent.getUniqueId();
	}

	@Override
	public String getApplicationID() {
		return this.mDmmOlgIdSetting.getApplicationID();
	}

	public DmmOlgIdAuthAgent getAuthAgent() {
		return this.mAuthAgent;
	}

	@Override
	public boolean isAdult() {
		return this.mDmmOlgIdSetting.isAdult();
	}

    @Override
    public boolean isSandbox() {
        return this.mDmmOlgIdSetting.isSandbox();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLoggedIn() {
		// mAuthAgent is assigned in initialize, which every constructor calls, so it is non-null
		// here once construction finishes.
		return this.mAuthAgent.isLoggedIn();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logout() {
		this.mAuthAgent.logout();
	}

	/**
	 * Validates the user against the game server via MakeRequest when the user check succeeded.
	 * @param userCheckResponse
	 * @param callbackURL
	 * @param callback
	 * @return whether the user check succeeded and the validation was requested
	 */
	private boolean requestValidateOlgId(final DmmUserCheckResponse userCheckResponse, final String callbackURL, final DmmGetOlgIdCallback callback) {
		// If the user check failed, no request is sent and false is returned; getOlgId then
		// reports CheckUserError itself.
		boolean requested = userCheckResponse.isSuccess();

		// Every failure reported from this stage carries CheckingValidity, which tells the caller
		// the user check had already passed.
		final DmmGetOlgIdProgress progress = DmmGetOlgIdProgress.CheckingValidity;

		if (requested) {
			// Posts the user id to callbackURL through MakeRequest, passing the public key from
			// the settings to the request parameter.
			DmmOpenSocialApi api = DmmOpenSocialApi.Builder
					.build(DmmOpenSocialApi.SupportApi.MakeRequest)
					.addParameter(
							new DmmMakeRequestParameter()
							.addPostData("user_id", userCheckResponse.getUserId())
							.setCallbackUrl(callbackURL)
							.setOAuthSignaturePublicKey(mDmmOlgIdSetting.getOAuthSignaturePublicKey()))
					.setCallback(new DmmOpenSocialCallback() {
						@Override
						public void onSuccess(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
							DmmMakeRequestResponse.CallbackResponse callbackResponse = DmmMakeRequestResponse.getCallbackResponseData(response);

							// 404 is the default status used when no callback response could be
							// read. Example: a null callbackResponse leads to the failure branch
							// with status 404 and a null body.
							int status = 404;
							Object body = null;
							if (callbackResponse != null) {
								status = callbackResponse.getCode();
								body = callbackResponse.getBody();
							}

							// Success needs both a callback response and its isSuccess; anything
							// else is treated as a validity error.
							if (callbackResponse != null && callbackResponse.isSuccess()) {
								final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(userCheckResponse.getUserId(), status, body);

								mHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onSuccess(DmmOlgIdImpl.this, result);
									}
								});
							} else {

								// Clears the auth token and security token that the user-check
								// step stored, so a failed validation leaves neither in place.
								DmmApiAuthToken.clearInstance();
								DmmApiSecurityToken.getInstance().updateSecurityToken(null);

								final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.OlgIdValidityError, 0, status, body);

								mHandler.post(new Runnable() {
									@Override
									public void run() {
										callback.onFailure(DmmOlgIdImpl.this, progress, result);
									}
								});
							}

							// Sent on both outcomes of onSuccess, but not from onCancel or
							// onFailure.
							DmmPageView.send(getApplicationID(), userCheckResponse.getUserId(), isEmulator(), DmmOAuthRequestQueue.getInstance(), isSandbox());
						}
						@Override
						public void onCancel(DmmOpenSocialApi api) {

							// A cancel clears the same tokens as a failure before it notifies the
							// caller.
							DmmApiAuthToken.clearInstance();
							DmmApiSecurityToken.getInstance().updateSecurityToken(null);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onCancel(DmmOlgIdImpl.this);
								}
							});
						}
						@Override
						public void onFailure(DmmOpenSocialApi api, DmmOpenSocialResponse response) {

							DmmApiAuthToken.clearInstance();
							DmmApiSecurityToken.getInstance().updateSecurityToken(null);

							DmmOlgIdResultImpl result = null;
							Throwable cause = response.getCause();
							// HttpStatusError is used when the cause is a VolleyError with a
							// network response, meaning the server replied. Otherwise NetworkError
							// is used, including non-Volley causes, where error stays null.
							VolleyError error = (cause instanceof VolleyError) ? (VolleyError)cause : null;
							NetworkResponse rawResponse = (error != null) ? error.networkResponse : null;
							if (rawResponse != null) {
								result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.HttpStatusError, rawResponse.statusCode, error, progress);
							} else {
								result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.NetworkError, error, progress);
							}
							// The anonymous Runnable needs an effectively final reference, and
							// result is assigned in two branches.
							final DmmOlgIdResultImpl fixedResult = result;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onFailure(DmmOlgIdImpl.this, progress, fixedResult);
								}
							});
						}
					});
			// Runs asynchronously: true is returned at once and the outcome arrives only through
			// the callbacks above.
			api.connectAsync();

		}

		return requested;
	}

	/**
	 * Runs in two phases. When no mobile endpoints exist yet, it fetches the game-store config,
	 * creates them and re-enters itself. It then requests the config, and on success stores the
	 * endpoint and user-check helper that getOlgId needs.
	 */
	@Override
	public void configure(final DmmConfigureCallback callback) {
		// A null callback is rejected here, whereas getOlgId and the token methods substitute a
		// no-op callback.
		if( callback == null) throw new IllegalArgumentException("Parameter callback is null");

		// Only the config-get endpoint of the game-store response is checked. After
		// createInstance, the recursive call is meant to find the endpoints present and go on to
		// the config-get request.
		if (DmmMobileApiEndpoint.getInstance() == null) {
			new DmmGameStoreConfig(isSandbox(), isEmulator()).setCallback(new DmmGameStoreConfig.Callback() {
				@Override
				public void onSuccess(DmmGameStoreConfig config, DmmGameStoreConfig.Response response) {
					// A missing response or config-get endpoint ends configuration with Unknown
					// and a null cause; no endpoints are created.
					if(response == null || response.getConfigGetEndpoint() == null) {
						final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Unknown, null, DmmGetOlgIdProgress.Configuration);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onFailure(DmmOlgIdImpl.this, DmmGetOlgIdProgress.Configuration, result);
							}
						});
						return;
					}
					DmmMobileApiEndpoint.createInstance(response.getConfigGetEndpoint(), response.getUserCheckEndpoint(), response.getUserStEndpoint());
					configure(callback);
				}

				@Override
				public void onCancel(DmmGameStoreConfig request) {
					final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Cancel, null, DmmGetOlgIdProgress.Configuration);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(DmmOlgIdImpl.this, DmmGetOlgIdProgress.Configuration, result);
						}
					});
				}

				@Override
				public void onFailure(DmmGameStoreConfig request, VolleyError error) {
					final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Unknown, error, DmmGetOlgIdProgress.Configuration);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(DmmOlgIdImpl.this, DmmGetOlgIdProgress.Configuration, result);
						}
					});
				}
			}).connectAsync();
			return;
		}

		DmmApiRequest.Callback apiCallback = new DmmApiRequest.Callback() {

			@Override
			public void onSuccess(DmmApiResponse response) {
				DmmOlgIdResultImpl result = null;
				if (response instanceof DmmConfigGetResponse) {
					DmmConfigGetResponse configGetResponse = (DmmConfigGetResponse)response;
					if( configGetResponse.isSuccess() ) {
						// Maintenance fails configuration with the server's message wrapped in
						// DmmApiRuntimeException. The endpoint is not stored, so getOlgId still
						// sees the previous value, or null on a first run.
						if( configGetResponse.isMaintenance() == true ) {
							result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Maintenance, new DmmApiRuntimeException(configGetResponse.getMaintenanceMessage()), DmmGetOlgIdProgress.Configuration);
							final DmmOlgIdResult fixedResult = result;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onFailure(DmmOlgIdImpl.this, DmmGetOlgIdProgress.Configuration, fixedResult);
								}
							});
							return;
						}
						// Written under the lock on this, matching the synchronized reads in
						// getEndpoint, getOlgId, registerProfile and openPaymentConfirmView.
						synchronized (DmmOlgIdImpl.this) {
							mDmmOlgIdEndpoint = DmmOlgIdEndpoint.createInstance(
									mDmmOlgIdSetting.isSandbox(),
									mDmmOlgIdSetting.getApplicationID(),
									configGetResponse);
						}
						mUserCheckRequestHelper = new DmmUserCheckRequestCreatedHelper(DmmMobileApiEndpoint.getInstance().getUserCheckEndpoint(), mDmmOlgIdSetting.isEmulator());
						result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Success, 0, DmmGetOlgIdProgress.Configuration);
						final DmmOlgIdResult fixedResult = result;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(DmmOlgIdImpl.this, fixedResult);
							}
						});
					} else {
						// The server answered but reported failure; its errorNo is passed on with
						// ErrorKind Unknown.
						result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Unknown, configGetResponse.getErrorNo(), DmmGetOlgIdProgress.Configuration);
						final DmmOlgIdResult fixedResult = result;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onFailure(DmmOlgIdImpl.this, DmmGetOlgIdProgress.Configuration, fixedResult);
							}
						});
					}
				} else {
					// A response of any other type is reported as Unknown with code 0.
					result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Unknown, 0, DmmGetOlgIdProgress.Configuration);
					final DmmOlgIdResult fixedResult = result;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(DmmOlgIdImpl.this, DmmGetOlgIdProgress.Configuration, fixedResult);
						}
					});
				}
			}

			@Override
			public void onVolleyError(VolleyError error) {
				DmmOlgIdResultImpl result = null;
				// When error is null, result stays null and the caller's onFailure receives a null
				// result.
				if (error != null) {
					NetworkResponse rawResponse = error.networkResponse;
					if (rawResponse != null) {
						result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.HttpStatusError, rawResponse.statusCode, error, DmmGetOlgIdProgress.Configuration);
					} else {
						result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.NetworkError, error, DmmGetOlgIdProgress.Configuration);
					}
				}
				final DmmOlgIdResultImpl fixedResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(DmmOlgIdImpl.this, DmmGetOlgIdProgress.Configuration, fixedResult);
					}
				});
			}

			@Override
			public void onParserError(Throwable e) {
				final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Unknown, e, DmmGetOlgIdProgress.Configuration);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(DmmOlgIdImpl.this, DmmGetOlgIdProgress.Configuration, result);
					}
				});
			}
		};

		// The request targets the config-get endpoint, which was resolved above or on an earlier
		// call.
		DmmConfigGetRequestCreateHelper helper = new DmmConfigGetRequestCreateHelper(DmmMobileApiEndpoint.getInstance().getConfigGetEndpoint(), mDmmOlgIdSetting.isEmulator());
		// Called before each request this class queues, here and in getOlgId.
		DmmOAuthRequestQueue.clearOAuthToken();
		// Uses DmmOlgIdRetryPolicy for this request's retry settings.
		DmmApiRequest request = new DmmApiRequest(helper, apiCallback).setRetryPolicy(new DmmOlgIdRetryPolicy());
		DmmOAuthRequestQueue.getInstance().add(request.getRequest());
	}

	/**
	 * Checks, in order: login, token expiry, auth data and configured endpoint. The first failed
	 * check posts onFailure with CheckingProfileRegistered and returns without any network call.
	 */
	@Override
    public void getOlgId(DmmGetOlgIdCallback callback, final String callbackURL) {

		// A null callback becomes the no-op EMPTY_OLGID_CALLBACK, so results are dropped rather
		// than causing errors.
		final DmmGetOlgIdCallback fixedCallback = validateCallback(callback);
		final DmmGetOlgIdProgress progress = DmmGetOlgIdProgress.CheckingProfileRegistered;
		if (!isLoggedIn()) {
			final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.RequireLogin, 0, progress);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					fixedCallback.onFailure(DmmOlgIdImpl.this, progress, result);
				}
			});
			return;
		}

		if(mAuthAgent.isAccessTokenExpired()){
			final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.AccessTokenExpired, 0, progress);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					fixedCallback.onFailure(DmmOlgIdImpl.this, progress, result);
				}
			});
			return;
		}
		// In emulator mode the auth data is rebuilt from the agent's ids on every call. Otherwise
		// getOlgId relies on publishInternalSession having created it.
		if (mDmmOlgIdSetting.isEmulator()) {
			synchronized (DmmAuthData.class) {
				DmmAuthData.clearInstance();
				DmmAuthData.createInstance(
						mAuthAgent.getUniqueId(),
						mAuthAgent.getSecureId());
			}
		}
		if (DmmAuthData.getInstance() == null || !DmmAuthData.getInstance().isAvailable()) {
			// Missing or unavailable auth data is reported as RequireLogin in emulator mode and as
			// NotPublishedIntSession otherwise.
			final DmmOlgIdResult.ErrorKind notPublished = (mDmmOlgIdSetting.isEmulator()) ? DmmOlgIdResult.ErrorKind.RequireLogin : DmmOlgIdResult.ErrorKind.NotPublishedIntSession;
			final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(notPublished, 0, progress);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					fixedCallback.onFailure(DmmOlgIdImpl.this, progress, result);
				}
			});
			return;
		}

		DmmOlgIdEndpoint endpoint;
		// The endpoint is read once under the lock, and that local copy is used for the check
		// below.
		synchronized (this) {
			endpoint = this.mDmmOlgIdEndpoint;
		}

		if (endpoint == null) {
			final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.NotConfigure, 0, progress);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					fixedCallback.onFailure(DmmOlgIdImpl.this, progress, result);
				}
			});
			return;
		}

		DmmApiRequest.Callback callbackWrap = new DmmApiRequest.Callback() {

			@Override
			public void onSuccess(DmmApiResponse response) {
				DmmOlgIdResultImpl result = null;
				if (response instanceof DmmUserCheckResponse) {
					DmmUserCheckResponse userCheckResponse = (DmmUserCheckResponse)response;
					// The security and OAuth tokens are stored only on success, and before
					// requestValidateOlgId, so they are already set when the MakeRequest call is
					// built.
					if( userCheckResponse.isSuccess() ) {
						DmmApiSecurityToken.getInstance().updateSecurityToken(userCheckResponse.getSecurityToken());
						DmmApiAuthToken.createInstance(
							userCheckResponse.getOAuthToken(),
							userCheckResponse.getOAuthTokenSecret(),
							userCheckResponse.getUserId()
						);
					}

					// False means the user check itself was unsuccessful, and that is reported as
					// CheckUserError with the server's errorNo.
					if (!requestValidateOlgId(userCheckResponse, callbackURL, fixedCallback)) {
						result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.CheckUserError, userCheckResponse.getErrorNo(), progress);
						final DmmOlgIdResultImpl fixedResult = result;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								fixedCallback.onFailure(DmmOlgIdImpl.this, progress, fixedResult);
							}
						});
					}
				} else {
					result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Unknown, 0, progress);
					final DmmOlgIdResultImpl fixedResult = result;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							fixedCallback.onFailure(DmmOlgIdImpl.this, progress, fixedResult);
						}
					});
				}
			}

			@Override
			public void onVolleyError(VolleyError error) {
				DmmOlgIdResultImpl result = null;
				if (error != null) {
					NetworkResponse rawResponse = error.networkResponse;
					if (rawResponse != null) {
						result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.HttpStatusError, rawResponse.statusCode, error, progress);
					} else {
						result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.NetworkError, error, progress);
					}
				}
				final DmmOlgIdResultImpl fixedResult = result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						fixedCallback.onFailure(DmmOlgIdImpl.this, progress, fixedResult);
					}
				});
			}

			@Override
			public void onParserError(Throwable e) {
				final DmmOlgIdResultImpl result = new DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind.Unknown, e, progress);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						fixedCallback.onFailure(DmmOlgIdImpl.this, progress, result);
					}
				});
			}
		};

		// The helper is shared across calls, so the unique id is set from the current DmmAuthData
		// each time before the request is queued.
		mUserCheckRequestHelper.setUniqueID(DmmAuthData.getInstance().getUniqueId());
		DmmOAuthRequestQueue.clearOAuthToken();
		DmmApiRequest request = new DmmApiRequest(mUserCheckRequestHelper, callbackWrap).setRetryPolicy(new DmmOlgIdRetryPolicy());

		DmmOAuthRequestQueue.getInstance().add(request.getRequest());
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void publishInternalSession(final DmmOlgIdAccessTokenCallback callback) {
		// A null callback becomes a no-op. Login and token expiry are checked locally before the
		// agent is asked to publish.
		final DmmOlgIdAccessTokenCallback fixedCallback = validateCallback(callback);

		final DmmOlgIdAccessTokenCallback.Kind kind = DmmOlgIdAccessTokenCallback.Kind.PUBLISH_INT_SESSION;

		if (!isLoggedIn()) {
			this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					fixedCallback.onFailure(DmmOlgIdImpl.this, kind, DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
				}
			});
			return;
		}

		if (isAccessTokenExpired()) {
			this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					fixedCallback.onFailure(DmmOlgIdImpl.this, kind, DmmOlgIdAccessTokenCallback.ErrorKind.ACCESS_TOKEN_EXPIRED);
				}
			});
			return;
		}

		ApiCallBack apiCallback = new ApiCallBack () {
			@Override
			public void onSuccess(ApiResult result) {
				// On success, creates the DmmAuthData that getOlgId needs outside emulator mode.
				DmmAuthData.createInstance(mAuthAgent.getUniqueId(), mAuthAgent.getSecureId());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						fixedCallback.onSuccess(DmmOlgIdImpl.this, kind);
					}
				});
			}

			@Override
			public void onFailed(ApiResult result) {
				// Server-side failures go to onApiFailure with the server's code and message; the
				// local precondition failures above go to onFailure.
				final ApiError error = result.getError();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						fixedCallback.onApiFailure(DmmOlgIdImpl.this, kind, error.getErrorCode(), error.getErrorMessage());
					}
				});
			}
		};
		this.mAuthAgent.publishIntSession(apiCallback);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateAccessToken(DmmOlgIdAccessTokenCallback callback) {
		// Checks login but not expiry. Instead it refuses with NO_NEED_UPDATE when the agent
		// reports the token is outside its update window.
		final DmmOlgIdAccessTokenCallback fixedCallback = validateCallback(callback);
		final DmmOlgIdAccessTokenCallback.Kind kind = DmmOlgIdAccessTokenCallback.Kind.UPDATE_ACCESS_TOKEN;

		if (!isLoggedIn()) {
			this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					fixedCallback.onFailure(DmmOlgIdImpl.this, kind, DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
				}
			});
			return;
		}

		// アクセストークンの更新期間外の場合
		if (!isAbleUpdateAccessToken()) {
			this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					fixedCallback.onFailure(DmmOlgIdImpl.this, kind, DmmOlgIdAccessTokenCallback.ErrorKind.NO_NEED_UPDATE);
				}
			});
			return;
		}

		ApiCallBack apiCallBack = new ApiCallBack() {
			@Override
			public void onSuccess(ApiResult result) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						fixedCallback.onSuccess(DmmOlgIdImpl.this, kind);
					}
				});
			}

			@Override
			public void onFailed(ApiResult result) {
				final ApiError error = result.getError();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						fixedCallback.onApiFailure(DmmOlgIdImpl.this, kind, error.getErrorCode(), error.getErrorMessage());
					}
				});
			}
		};
		this.mAuthAgent.updateAccessToken(apiCallBack);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void extendAccessTokenExpiration(DmmOlgIdAccessTokenCallback callback) {
		// Checks only login before calling the agent, with no expiry or update-window check.
		final DmmOlgIdAccessTokenCallback fixedCallback = validateCallback(callback);
		final DmmOlgIdAccessTokenCallback.Kind kind = DmmOlgIdAccessTokenCallback.Kind.EXTEND_ACCESS_TOKEN;

		if (!isLoggedIn()) {
			this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					fixedCallback.onFailure(DmmOlgIdImpl.this, kind, DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
				}
			});
			return;
		}

		ApiCallBack apiCallBack = new ApiCallBack() {
			@Override
			public void onSuccess(ApiResult result) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						fixedCallback.onSuccess(DmmOlgIdImpl.this, kind);
					}
				});
			}

			@Override
			public void onFailed(ApiResult result) {
				final ApiError error = result.getError();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						fixedCallback.onApiFailure(DmmOlgIdImpl.this, kind, error.getErrorCode(), error.getErrorMessage());
					}
				});
			}
		};
		mAuthAgent.extendAccessToken(apiCallBack);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAccessTokenExpired() {
		return this.mAuthAgent.isAccessTokenExpired();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAbleUpdateAccessToken() {
		return this.mAuthAgent.isAbleUpdateAccessToken();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getAccessTokenExpirationDate() {
		return this.mAuthAgent.getAccessTokenExpirationDate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean login(Activity activity) {
		// Returns true only when the login activity was started; an already logged-in user gets
		// false and nothing is launched.
		boolean isShowApplicationEvent = false;

		if (!isLoggedIn()) {
			this.mAuthAgent.startLoginActivity(activity);
			isShowApplicationEvent = true;
		}

		return isShowApplicationEvent;
	}

	@Override
	public boolean registerUser(Activity activity) {
		// Returns true only when the register activity was started outside sandbox; in sandbox the
		// activity still starts but false is returned.
		boolean isSendUserCheckErrorReq = false;

		if (!isLoggedIn()) {

			this.mAuthAgent.startRegisterActivity(activity);

			isSendUserCheckErrorReq = !isSandbox();

		}
		return isSendUserCheckErrorReq;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean registerProfile(Activity activity) {
		boolean isShowApplicationEvent = false;
		DmmOlgIdEndpoint endpoint;

		synchronized (this) {
			endpoint = this.mDmmOlgIdEndpoint;
		}

		// Requires login, a published internal session and a configured endpoint. Starting for
		// result with REQUEST_REGISTER_PROFILE_ACTIVITY lets the caller's onActivityResult
		// recognize the reply.
		if (isLoggedIn() && this.mAuthAgent.isPublishedIntSession() && endpoint != null) {
	        Intent intent = new Intent(activity, DmmOlgIdProfileRegisterWebViewActivity.class);
	        activity.startActivityForResult(intent, DmmOlgId.REQUEST_REGISTER_PROFILE_ACTIVITY);

			// In sandbox the profile screen is still shown, but false is returned.
			isShowApplicationEvent = !isSandbox();
		}

		return isShowApplicationEvent;
	}

	@Override
	public boolean openPaymentConfirmView(Context context,DmmPaymentResponse response){
		// A null response returns false without any activity being started.
		if( response == null){
			return false;
		}

    	String paymentId = response.getPaymentId();
    	String transactionUrl = response.getTransactionUrl();

		return openPaymentConfirmView(context, paymentId, transactionUrl);
	}

	@Override
	public boolean openPaymentConfirmView(Context context, String paymentId, String transactionUrl){
		DmmOlgIdEndpoint endpoint;

		synchronized (this) {
			endpoint = this.mDmmOlgIdEndpoint;
		}

    	// Returns false for any null argument, missing auth data or unconfigured endpoint; true
    	// means the payment activity was started.
    	if( context == null || paymentId == null || transactionUrl == null || DmmAuthData.getInstance() == null || endpoint == null ){
    		return false;
    	}

		Intent intent = new Intent(context, DmmPaymentActivity.class);
		intent.putExtra(DmmPaymentActivity.BundleKey.Payment, paymentId);
		intent.putExtra(DmmPaymentActivity.BundleKey.Transaction, transactionUrl);
		context.startActivity(intent);

    	return true;
    }


    /**
     * Read and written only through the synchronized accessors below, which guard it with this
     * object's monitor.
     */
    private DmmPaymentCallback mPaymentCallback;
	@Override
	public synchronized void setPaymentCallback(DmmPaymentCallback callback){
		this.mPaymentCallback = callback;
	}
	@Override
	public synchronized DmmPaymentCallback getPaymentCallback(){
		return this.mPaymentCallback;
	}

	@Override
    public String getDmmGamesID() {
		// Returns null while no API auth token instance exists, for example before getOlgId's user
		// check has stored one.
		return (DmmApiAuthToken.getInstance() != null)
				? DmmApiAuthToken.getInstance().getOAuthRequesterId()
				: null;
	}

    /**
	 *
     * Parse xml configuration.
	 * @param xrp {@link XmlResourceParser}
	 * @return Map to combined configuration keys, values.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static Map<String, String> parseConfigurationXml(XmlResourceParser xrp) throws XmlPullParserException, IOException {
		// Depth is 0 at document start and rises by one with each start tag, so the root element
		// is depth 1 and its children are depth 2. Each child's name becomes a key. Example:
		// <config><appId>abc</appId></config> yields {appId=abc}.
		final int ROOT_DEPTH = 0;
		final int CHILD_DEPTH = 2;

		Map<String, String> result = new HashMap<String, String>();

		int eventType = xrp.getEventType();
		int depth = -1;
		// Starts empty, so any text read before the first depth-2 tag is stored under the key "".
		String tag = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				depth = ROOT_DEPTH;
			} else if (eventType == XmlPullParser.START_TAG) {
				depth++;
				if (depth == CHILD_DEPTH) {
					tag = xrp.getName();
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
			} else if (eventType == XmlPullParser.TEXT) {
				// Text at any depth is stored under the last depth-2 tag name, so a nested
				// element's text overwrites its depth-2 ancestor's entry. A repeated key keeps the
				// last value.
				result.put(tag, xrp.getText());
			}
			eventType = xrp.next();
		}

		return result;
	}

	/**
	 * Substitutes the no-op callback for null so the flows can call it unconditionally.
	 */
	private static DmmGetOlgIdCallback validateCallback(final DmmGetOlgIdCallback callback) {
		return (callback != null) ? callback : EMPTY_OLGID_CALLBACK;
	}

	private static DmmOlgIdAccessTokenCallback validateCallback(DmmOlgIdAccessTokenCallback callback) {
		return (callback != null) ? callback : EMPTY_ACCESS_TOKEN_CALLBACK;
	}

	@Override
	public boolean isEmulator() {
		// Throws DmmOlgIdUninitializedException while mDmmOlgIdSetting is null, instead of a
		// NullPointerException.
		if (mDmmOlgIdSetting == null) throw new DmmOlgIdUninitializedException("SDK is not initialized.");
		return mDmmOlgIdSetting.isEmulator();
	}


	/**
	 * 決済APIが利用できないように細工する（リフレクション）
	 */
	@SuppressWarnings("rawtypes")
	private void disablePaymentApi() {
		// Scans SupportApi's declared fields for the first whose generic type has a wildcard
		// argument bounded above by DmmOpenSocialApi, such as Class<? extends DmmOpenSocialApi>.
		// That field is then set to null on the Payment constant. If no field matches, nothing
		// changes.
		try {
			Field[] supportApis = DmmOpenSocialApi.SupportApi.class.getDeclaredFields();
			if (supportApis == null) {
				return;
			}

			Field paymentApi = null;
			// The first matching field is used; later fields are not examined.
			for (Field field : supportApis) {
				if (field == null) {
					continue;
				}

				Type type = field.getGenericType();
				if (!(type instanceof ParameterizedType)) {
					continue;
				}

				boolean extendDmOpenSocialApi = false;
				ParameterizedType parameterizedType = (ParameterizedType)type;
				for (Type typeArgument : parameterizedType.getActualTypeArguments()) {
					if (!(typeArgument instanceof WildcardType)) {
						continue;
					}

					// Only upper bounds are compared, and they must equal DmmOpenSocialApi
					// exactly; a subclass bound does not match.
					for (Type bound : ((WildcardType)typeArgument).getUpperBounds()) {
						if (bound != null && DmmOpenSocialApi.class.equals(bound)) {
							extendDmOpenSocialApi = true;
							break;
						}
					}
					if (extendDmOpenSocialApi) {
						break;
					}
				}

				if (extendDmOpenSocialApi) {
					paymentApi = field;
					break;
				}
			}

			if (paymentApi == null) {
				return;
			}

			// setAccessible lets the write proceed even if the field is private.
			paymentApi.setAccessible(true);
			try {
				paymentApi.set(DmmOpenSocialApi.SupportApi.Payment, null);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

}
