/*
 * Holds the OpenSocial scheme, host and path as a process-wide singleton. The first createInstance
 * call fixes the values. Later calls ignore their arguments and return the same object, and
 * getInstance returns null until createInstance has run.
 */
package com.galratix.android.api.opensocial;

import java.util.Locale;

public class DmmOpenSocialEndpoint {
	
	private static DmmOpenSocialEndpoint sInstance;
	
	/**
	 * makeRequest API のパス
	 */
	private static final String MAKE_REQUEST_API_PATH = "/gadgets/makeRequest";
	
	private String mScheme;
	private String mHost;
	private String mPath;
	
	public static synchronized DmmOpenSocialEndpoint createInstance(String scheme, String host, String path) {
		// Only the first call stores its arguments; a second call with another host still returns
		// the first host.
		if (sInstance == null) {
			sInstance = new DmmOpenSocialEndpoint();
			sInstance.mScheme = scheme;
			sInstance.mHost = host;
			sInstance.mPath = path;
		}
		return sInstance;
	}
	
	public static synchronized DmmOpenSocialEndpoint getInstance() {
		return sInstance;
	}
	
	public String getEndpoint() {
		if (mScheme == null || mHost == null || mPath == null) {
			return null;
		}
		return String.format(Locale.ENGLISH, "%s://%s%s", this.mScheme, this.mHost, this.mPath);
	}
	
	public String getMakeRequestEndpoint() {
		if (mScheme == null || mHost == null) {
			return null;
		}
		// Ignores mPath and always appends the fixed makeRequest path, so it needs only a scheme
		// and a host.
		return String.format(Locale.ENGLISH, "%s://%s%s", mScheme, mHost, MAKE_REQUEST_API_PATH);
	}
}
