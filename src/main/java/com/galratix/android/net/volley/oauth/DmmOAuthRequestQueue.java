/*
 * Holds one process-wide Volley queue whose network stack OAuth-signs requests, along with the
 * consumer that signs them. initializeInstance must run before getInstance returns a queue and
 * before either token method is used. Later calls keep the first consumer and settings.
 * setOAuthToken and clearOAuthToken change the token on that shared consumer, so they affect every
 * later signed request.
 */
package com.galratix.android.net.volley.oauth;

import com.galratix.android.oauth.DmmApiAuthToken;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.NoCache;

import javax.net.ssl.SSLSocketFactory;

import oauth.signpost.OAuthConsumer;

public class DmmOAuthRequestQueue {

	private DmmOAuthRequestQueue() {
	};

	private static RequestQueue sInstance = null;
	private static OAuthConsumer sConsumer;

	public static synchronized RequestQueue getInstance() {
		return sInstance;
	}

	public static synchronized void initializeInstance(OAuthConsumer consumer,
			SSLSocketFactory sslSocketFactory, boolean sslVerify) {
		if (sInstance == null) {
			sConsumer = consumer;
			DmmOAuthStack stack = new DmmOAuthStack(consumer, sslSocketFactory, sslVerify);
			sInstance = new RequestQueue(new NoCache(), new BasicNetwork(stack));
			sInstance.start();
		}
	}

	public static void clearOAuthToken() {
		sConsumer.setTokenWithSecret(null, null);
	}

	public static void setOAuthToken() {
		DmmApiAuthToken token = DmmApiAuthToken.getInstance();
		// With no stored token, the consumer keeps whatever token it already has.
		if (token == null)
			return;

		sConsumer.setTokenWithSecret(token.getOAuthToken(), token.getOAuthTokenSecret());
	}

}
