/*
 * Unchecked exception that only carries a detail message, signalling that the requested method
 * call is not supported.
 */
package com.galratix.android.api.opensocial.error;

/**
 * このメソッドの実行はサポートされていません
 *
 */
public class DmmOpenSocialNotSupportMethodException extends RuntimeException {

    /**
     * コンストラクタ
     *
     * @param detailMessage 例外の詳細メッセージ
     */
    public DmmOpenSocialNotSupportMethodException(String detailMessage) {
        super(detailMessage);
    }
}
