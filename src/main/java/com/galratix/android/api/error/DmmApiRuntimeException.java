package com.galratix.android.api.error;

/**
 * RuntimeException を拡張した DMM API 専用の例外です。
 */
public class DmmApiRuntimeException extends RuntimeException {
    /**
     * デフォルトコンストラクタ
     */
    public DmmApiRuntimeException() {
        // All constructors pass straight through to RuntimeException, so callers need not declare
        // or catch it.
        super();
    }

    /**
     * デフォルトコンストラクタ
     * @param detailMessage エラーに関する詳細メッセージ
     */
    public DmmApiRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * デフォルトコンストラクタ
     * @param detailMessage エラーに関する詳細メッセージ
     * @param throwable スロー元となった例外
     */
    public DmmApiRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * デフォルトコンストラクタ
     * @param throwable スロー元となった例外
     */
    public DmmApiRuntimeException(Throwable throwable) {
        // Wraps a cause, so the message becomes the cause's toString.
        super(throwable);
    }
}
