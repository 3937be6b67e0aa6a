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
	 * Pass the method and the parameters to sign from executeRequest to createConnection, which
	 * Volley calls on the same dispatcher thread, whatever URL the connection is opened for.
	 */
	private final ThreadLocal<Integer> mSignRequiredMethod = new ThreadLocal<Integer>();
	private final ThreadLocal<HttpParameters> mSignParameters = new ThreadLocal<HttpParameters>();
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
			// Recorded so createConnection knows to sign this request.
			mSignRequiredMethod.set(method);

			// Other methods sign with no additional parameters.
			HttpParameters parameters = new HttpParameters();
			switch (method) {
			case Request.Method.POST:
			case Request.Method.PUT:
				Map<String, String> params = ((DmmOAuthRequest) request).getParams();
				if (params != null)
					for (String key : params.keySet())
						parameters.put(key, OAuth.percentEncode(params.get(key)));
				parameters.put(OAUTH_REALM, url);

				// Throws NullPointerException if a token is set but DmmApiAuthToken.getInstance()
				// returns null.
				if (mConsumer.getToken() != null)
					parameters.put("xoauth_requestor_id", DmmApiAuthToken.getInstance().getOAuthRequesterId());

				break;
			default:
				break;
			}
			// Replaces any additional parameters left from an earlier request.
			mSignParameters.set(parameters);
		}
		try {
			return super.executeRequest(request, additionalHeaders);
		} finally {
			mSignRequiredMethod.remove();
			mSignParameters.remove();
		}
	}

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		// Only requests recorded by executeRequest are signed.
		final Integer method = mSignRequiredMethod.get();
		if (method != null) {

			// Update HttpURLConnection for Http POST request
			switch (method) {
			case Request.Method.POST:
				// Set before signing so the signature uses the request's method.
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				break;
			case Request.Method.PUT:
				urlConnection.setRequestMethod("PUT");
				urlConnection.setDoOutput(true);
				break;
			case Request.Method.DELETE:
				urlConnection.setRequestMethod("DELETE");
				break;
			}

			try {
				// The consumer is shared by all dispatcher threads, so its parameters are set and
				// used under its lock.
				synchronized (mConsumer) {
					mConsumer.setAdditionalParameters(mSignParameters.get());
					mConsumer.sign(urlConnection);
				}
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
