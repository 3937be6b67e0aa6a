/*
 * Read-only view of an OLG-ID result: a success flag, the ID, an ErrorKind that also has Success
 * and Cancel values, a numeric error code, the callback's status code and body, and any cause.
 */
package com.galratix.android.sdk.olgid;

/**
 * OLG-IDの取得・設定の結果。
 */
public interface DmmOlgIdResult {

    enum ErrorKind {
        Success,
        Cancel,
        NetworkError,
        HttpStatusError,
        Unknown,
        CheckUserError,
        OlgIdValidityError,
        Maintenance,
        NotConfigure,
        RequireLogin,
        AccessTokenExpired,
        NotPublishedIntSession,
    }

    boolean isSuccess();

    String getOlgId();

    ErrorKind getErrorKind();

    int getErrorCode();

    int getCallbackStatusCode();

    Object getCallbackResponseBody();

    Throwable getCause();
}
