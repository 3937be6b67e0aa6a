package com.galratix.android.net.volley.oauth;

import com.galratix.android.net.sandbox.DmmDisabledHostnameVerifier;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpParameters;

/**
 * Google Android Volleyライブラリのoauth拡張実装クラス。
 * SignPostライブラリを使ってDmmOAuthRequestのリクエストに署名する。
 */
public class DmmOAuthStack extends HurlStack {

	/**
	 * Put into the signed parameters with the request URL as its value.
	 */
	private static final String OAUTH_REALM = "realm";
	private final OAuthConsumer mConsumer;
	/**
	 * Passes the method from executeRequest to createConnection, keyed by URL; not thread-safe,
	 * and two requests to the same URL share one entry.
	 */
	private final Map<String, Integer> mSignRequiredUrls = new HashMap<String, Integer>();
	private HostnameVerifier mHostnameVerifier = null;

	public DmmOAuthStack(OAuthConsumer consumer) {
		this(null, consumer);
	}

	public DmmOAuthStack(final UrlRewriter urlRewriter, final OAuthConsumer consumer) {
		this(urlRewriter, null, consumer, true);
	}

	public DmmOAuthStack(final OAuthConsumer consumer, SSLSocketFactory ssl, boolean sslVerify) {
		this(null, ssl, consumer, sslVerify);
	}

	public DmmOAuthStack(final UrlRewriter urlRewriter, SSLSocketFactory ssl, final OAuthConsumer consumer, boolean sslVerify) {
		super(urlRewriter, ssl);
		this.mConsumer = consumer;
		if (sslVerify)
			this.mHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		else
			this.mHostnameVerifier = new DmmDisabledHostnameVerifier();
	}

	@Override
	public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
		if (request instanceof DmmOAuthRequest) {
			final String url = request.getUrl();
			final int method = request.getMethod();
			// Recorded so createConnection knows to sign this URL.
			mSignRequiredUrls.put(url, method);

			switch (method) {
			case Request.Method.POST:
			case Request.Method.PUT:
				HttpParameters parameters = new HttpParameters();
				Map<String, String> params = ((DmmOAuthRequest) request).getParams();
				if (params != null)
					for (String key : params.keySet())
						parameters.put(key, OAuth.percentEncode(params.get(key)));
				parameters.put(OAUTH_REALM, url);

				// Throws NullPointerException if a token is set but DmmApiAuthToken.getInstance()
				// returns null.
				if (mConsumer.getToken() != null)
					parameters.put("xoauth_requestor_id", DmmApiAuthToken.getInstance().getOAuthRequesterId());

				// Replaces any additional parameters left from an earlier request.
				mConsumer.setAdditionalParameters(parameters);
				break;
			default:
				break;
			}
		}
		return super.executeRequest(request, additionalHeaders);
	}

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		// Only URLs recorded by executeRequest are signed; the entry is removed so each recording
		// signs once.
		if (mSignRequiredUrls.containsKey(url.toString())) {

			int method = mSignRequiredUrls.get(url.toString());
			mSignRequiredUrls.remove(url.toString());
			// Update HttpURLConnection for Http POST request
			switch (method) {
			case Request.Method.POST:
				// Set before signing so the signature uses POST; PUT and other methods keep the
				// default.
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				break;
			}

			try {
				mConsumer.sign(urlConnection);
			} catch (OAuthException e) {
				// Wrapped so Volley treats signing failure as a network error.
				throw new IOException(e);
			}
		}
		// Applied to every HTTPS connection, signed or not.
		if (urlConnection instanceof HttpsURLConnection) {
			((HttpsURLConnection) urlConnection).setHostnameVerifier(mHostnameVerifier);
		}
		return urlConnection;
	}
}
