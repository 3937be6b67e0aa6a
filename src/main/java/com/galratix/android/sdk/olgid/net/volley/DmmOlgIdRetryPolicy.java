/*
 * Gives SDK requests a Volley retry policy with a 30-second timeout, up to three retries and a
 * backoff multiplier of 1.0. Responses with any 5xx status are rethrown at once instead of being
 * retried.
 */
package com.galratix.android.sdk.olgid.net.volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * 再送処理.
 */
public class DmmOlgIdRetryPolicy extends DefaultRetryPolicy {

	public static final int TIMEOUT = 30000;

	public static final int RETRY_COUNT = 3;

	/**
	 * コンストラクタ.
	 */
	public DmmOlgIdRetryPolicy() {
		super( TIMEOUT, RETRY_COUNT, 1.0F );
	}

	@Override
	public void retry( VolleyError error ) throws VolleyError {
		NetworkResponse		response = error.networkResponse;
		// Errors without a network response, such as timeouts, fall through to the default
		// count-limited retry.
		if ( ( response != null ) && ( ( response.statusCode >= 500 ) && ( response.statusCode < 600 ) ) ) {
			// 500系の場合、リトライを行わない
			throw error;
		}
		super.retry( error );
	}

}
