/*
 * Reports token operations. Kind says which operation ran, ErrorKind gives an SDK-level failure
 * reason, and onApiFailure passes on the server's error code and message as strings.
 */
package com.galratix.android.sdk.olgid;

/**
 * 内部セッション発行・アクセストークン更新・延長の結果通知。
 */
public interface DmmOlgIdAccessTokenCallback {

    enum Kind {
        PUBLISH_INT_SESSION,
        UPDATE_ACCESS_TOKEN,
        EXTEND_ACCESS_TOKEN,
    }

    enum ErrorKind {
        REQUIRE_LOGIN,
        ACCESS_TOKEN_EXPIRED,
        NO_NEED_UPDATE,
    }

    void onSuccess(DmmOlgId instance, Kind kind);

    void onFailure(DmmOlgId instance, Kind kind, ErrorKind errorKind);

    void onApiFailure(DmmOlgId instance, Kind kind, String errorCode, String errorMessage);
}
