/*
 * Unchecked exception that only carries a detail message, signalling that the current API version
 * does not support the requested call.
 */
package com.galratix.android.api.opensocial.error;

/**
 * このAPI バージョンでサポートされていません
 *
 */
public class DmmOpenSocialNotSupportApiException extends RuntimeException {

    /**
     * コンストラクタ
     *
     * @param detailMessage 例外の詳細メッセージ
     */
    public DmmOpenSocialNotSupportApiException(String detailMessage) {
        super(detailMessage);
    }
}
