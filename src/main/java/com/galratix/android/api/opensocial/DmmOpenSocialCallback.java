/*
 * Receives one of three outcomes of an OpenSocial API call; only success and failure also receive
 * the response.
 */
package com.galratix.android.api.opensocial;

/**
 * OpenSocial APIの結果通知。
 */
public interface DmmOpenSocialCallback {

	void onSuccess(DmmOpenSocialApi api, DmmOpenSocialResponse response);

	void onFailure(DmmOpenSocialApi api, DmmOpenSocialResponse response);

	void onCancel(DmmOpenSocialApi api);
}
