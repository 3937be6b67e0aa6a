package com.galratix.android.api.opensocial.error;

import com.galratix.android.api.error.DmmApiRuntimeException;

/**
 * API操作中の例外
 *
 */
public class DmmOpenSocialRuntimeException extends DmmApiRuntimeException {

    /** 本例外のタイプ */
    private Kind mKind;

    /**
     * Lets a catcher tell an unset endpoint or queue apart from an interrupted wait without
     * parsing the message.
     */
    public static enum Kind {
        /** 接続先が未初期化 */
        Uninitialized,
        /** リクエスト途中に割り込みが発生 */
        Interrupted,
        /** 不明なエラー */
        Unknown
    }

    /**
     * コンストラクタ
     *
     * @param kind 本例外のタイプ
     */
    public DmmOpenSocialRuntimeException(Kind kind) {
        // The kind is stored as given; null is not rejected, so getKind may return null.
        super();
        mKind = kind;
    }

    /**
     * コンストラクタ
     *
     * @param detailMessage 例外の詳細メッセージ
     * @param kind 本例外のタイプ
     */
    public DmmOpenSocialRuntimeException(String detailMessage, Kind kind) {
        super(detailMessage);
        mKind = kind;
    }

    /**
     * コンストラクタ
     *
     * @param throwable 引き起こした別の例外
     * @param kind 本例外のタイプ
     */
    public DmmOpenSocialRuntimeException(Throwable throwable, Kind kind) {
        super(throwable);
        mKind = kind;
    }

    /**
     * コンストラクタ
     *
     * @param detailMessage 例外の詳細メッセージ
     * @param throwable     引き起こした別の例外
     * @param kind          本例外のタイプ
     */
    public DmmOpenSocialRuntimeException(String detailMessage, Throwable throwable, Kind kind) {
        super(detailMessage, throwable);
        mKind = kind;
    }

    /**
     * 本例外のタイプを取得します
     *
     * @return 本例外のタイプ
     */
    public Kind getKind() {
        // May be null if a constructor was given a null kind.
        return mKind;
    }
}
