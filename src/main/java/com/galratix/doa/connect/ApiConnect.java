/*
 * Sends one form POST to a fixed URL for each request call and keeps the outcome on the instance.
 * The constructor builds a TLS context from the platform's default trust store. request then
 * writes the form, reads the body, and decides success from both the HTTP status and the result
 * code in the JSON header. Afterwards, getResponse holds the raw body and getError holds the
 * failure, which is null on success; the next call overwrites both.
 */
package com.galratix.doa.connect;

import android.content.Context;

import com.galratix.doa.apachehttp.alternative.NameValuePair;
import com.galratix.doa.common.ApiErrorEnum;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * ゲートウェイAPIへのフォームPOST。結果コード "0" の HTTP 200 を成功とする。
 */
public class ApiConnect {

	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;

	private final String url;
	private final Context context;
	private final SSLContext sslContext;
	private ApiHeader header;
	private String response;
	private ApiError error;

	public ApiConnect(String url, Context context) throws KeyManagementException, UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		this.url = url;
		this.context = context;
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
	}

	public void setHeader(ApiHeader header) {
		this.header = header;
	}

	public boolean request(ArrayList<NameValuePair> params) {
		response = null;
		error = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// The TLS socket factory is set only for HTTPS URLs.
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// At most one extra header is sent, in addition to the form content type.
			if (header != null) {
				connection.setRequestProperty(header.getName(), header.getValue());
			}
			StringBuilder form = new StringBuilder();
			for (NameValuePair param : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Names and values are URL-encoded as UTF-8, and a null value becomes empty, so
				// the pairs (a, "x y") and (b, null) give a=x+y&b=.
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			int status = connection.getResponseCode();
			// Responses with status 400 or above are read from the error stream, which can be
			// null; in that case response stays null.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			response = in == null ? null : read(in);
			// Success needs both HTTP 200 and a result_code of "0". A 200 response with any other
			// code still goes through errorOfResponse.
			if (status == HttpURLConnection.HTTP_OK && "0".equals(resultCode())) {
				return true;
			}
			error = errorOfResponse();
		} catch (IOException e) {
			// Any I/O failure, including a timeout, maps to E800000, and response stays null.
			error = new ApiError(ApiErrorEnum.E800000);
		}
		return false;
	}

	public String getResponse() {
		return response;
	}

	public ApiError getError() {
		return error;
	}

	private String resultCode() {
		try {
			// A null or unparsable body, or a missing header or result_code, yields null, which
			// counts as a failure.
			return new JSONObject(response).getJSONObject("header").getString("result_code");
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * The gateway's error body names its code and reason; a code this SDK knows gets its message.
	 */
	private ApiError errorOfResponse() {
		try {
			JSONObject body = new JSONObject(response).getJSONObject("body");
			String code = body.getString("code");
			ApiErrorEnum known = ApiErrorEnum.getError(code);
			// An unknown code keeps the gateway's code and its reason, which is empty if absent.
			// An unparsable body or a missing code gives E999999.
			return known != null ? new ApiError(known) : new ApiError(code, body.optString("reason"));
		} catch (JSONException | NullPointerException e) {
			return new ApiError(ApiErrorEnum.E999999);
		}
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads 4 KB at a time until the stream ends, then decodes the bytes as UTF-8; the try
			// block closes the stream.
			for (int n; (n = stream.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
