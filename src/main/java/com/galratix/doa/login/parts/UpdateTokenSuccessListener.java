/*
 * Hands the ApiResult of a token refresh to either onSuccess or onFailed.
 */
package com.galratix.doa.login.parts;

import com.galratix.doa.connect.entity.ApiResult;

/**
 * アクセストークン更新の結果通知。
 */
public interface UpdateTokenSuccessListener {

	void onSuccess(ApiResult result);

	void onFailed(ApiResult result);
}
