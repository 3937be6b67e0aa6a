/*
 * Checks a hostname against the TLS session by handing each call to the platform's default
 * HttpsURLConnection hostname verifier.
 */
package com.galratix.android.net.sandbox;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DmmDisabledHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
