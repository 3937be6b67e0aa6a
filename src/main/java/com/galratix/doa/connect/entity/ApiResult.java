/*
 * Mutable holder for a call's outcome: the header result code, the response ID and an ApiError.
 * Every field starts as null, and DmmSessionIdEntity extends this class with session fields.
 */
package com.galratix.doa.connect.entity;

import com.galratix.doa.connect.ApiError;

/**
 * APIの結果（ヘッダーの結果コードとレスポンスID、失敗時のエラー）。
 */
public class ApiResult {

	private String resultCode;
	private String responseId;
	private ApiError error;

	public ApiResult() {
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResponseId() {
		return responseId;
	}

	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}

	public ApiError getError() {
		return error;
	}

	public void setError(ApiError error) {
		this.error = error;
	}
}
