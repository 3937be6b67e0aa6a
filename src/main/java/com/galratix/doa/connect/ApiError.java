/*
 * Holds an error code and a message as strings. The enum constructor copies both from an
 * ApiErrorEnum, while the other constructor takes values such as a gateway code and reason.
 */
package com.galratix.doa.connect;

import com.galratix.doa.common.ApiErrorEnum;

/**
 * APIエラー（コードとメッセージ）。
 */
public class ApiError {

	private final String errorCode;
	private final String errorMessage;

	public ApiError(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public ApiError(ApiErrorEnum error) {
		this(error.getErrorCode(), error.getErrorMessage());
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
