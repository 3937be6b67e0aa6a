/*
 * Defines SDK-side error codes with Japanese messages for a class that cannot be found, no
 * internet connection, and a config file that is missing from the assets folder or cannot be
 * parsed. Each constant's name equals its code, so getError resolves a code string to its
 * constant, or to null when no constant matches.
 */
package com.galratix.doa.common;

/**
 * ErrorCodeのEnum定義
 */
public enum SdkErrorEnum {

    /** instantiate error */
    SE00820("SE00820", "SE00820　指定されたクラスが見つかりません：%s"),

    /** internet error */
    SE00821("SE00821", "SE00821　Internetと繋がらないので、確認してください。"),

    // config ファイル設定
    /** 設定ファイル未配置エラー */
    SE00357("SE00357", "SE00357　設定ファイルが見つかりません、Assetsフォルダに置いてください。"),

    /** 設定ファイルが正常に解析できません。 */
    SE00358("SE00358", "SE00358　設定ファイルが解析できません。");

    /**
     * Only SE00820's message has a %s placeholder, which callers fill with the class name, for
     * example through String.format, before showing it.
     */
    private final String mErrorCode;
    private final String mErrorMessage;

    SdkErrorEnum(final String errorCode, final String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }

    /**
     * エラーコードを取得する
     *
     * @return エラーコード
     */
    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * エラーメッセージを取得する
     *
     * @return エラーメッセージ
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Enum定義を取得する(エラーコードより)
     *
     * @param name エラーコード名称
     * @return ErrorCodeのEnum定義
     */
    public static SdkErrorEnum getError(final String name) {
        try {
            return SdkErrorEnum.valueOf(SdkErrorEnum.class, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
