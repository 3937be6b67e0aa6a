/*
 * Maps API error codes to Japanese messages shown to users, each constant holding its code and a
 * message that begins with that code. Constants are grouped by code prefix. Callers either use a
 * constant directly or resolve one from a code string with getError, then read getErrorCode and
 * getErrorMessage.
 */
package com.galratix.doa.common;

/**
 * ErrorCodeのEnum定義
 */
public enum ApiErrorEnum {

    /*
     * 999:システム利用不可
     */
	E999999("E999999", "E999999　未知のエラーが発生しました。インターネットとの接続をチェックしてください。"),

    /*
     * 210:API認証
     */
    E210001("E210001", "E210001　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210002("E210002", "E210002　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    /**
     * Only E210004 to E210006 in the 210 series have their own wording: a suspended account,
     * suspected misuse needing a password reset, and a wrong user ID or password. The other 210
     * codes reuse the generic system-error text.
     */
    E210004("E210004", "E210004　アカウントは利用停止中て\u3099す。再びログインするにはパスワードの再設定が必要となります。"),
    E210005("E210005", "E210005　アカウントは不正に利用された可能性か\u3099あります。再びログインするにはパスワードの再設定が必要となります。下記ボタンから再設定を行ってください。"),
    E210006("E210006", "E210006　ユーザーIDまたはパスワードが正しくありません。"),
    E210007("E210007", "E210007　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210008("E210008", "E210008　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210009("E210009", "E210009　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210010("E210010", "E210010　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210011("E210011", "E210011　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210012("E210012", "E210012　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210013("E210013", "E210013　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210017("E210017", "E210017　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210018("E210018", "E210018　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E210019("E210019", "E210019　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),

    /*
     * 100:基本API
     */
    E100000("E100000", "E100000　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    /**
     * The whole 100 series shares one generic system-error text, so only the leading code tells
     * these entries apart.
     */
    E100011("E100011", "E100011　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E100021("E100021", "E100021　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E100031("E100031", "E100031　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E100041("E100041", "E100041　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E100050("E100050", "E100050　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    E100060("E100060", "E100060　システムエラーが発生しました。もうしばらく待って再度アクセスして頂くか、ExampleCorpサポートセンターまでご連絡ください。"),
    
    /*
     * UNDEFINED
     */
    E800000("E800000", "E800000 ネットワークに接続できませんでした。"),
    /**
     * These two 800-series messages separate the code from the text with an ASCII space, while the
     * entries above use a full-width space.
     */
    E800001("E800001", "E800001 会員登録済みです。");

    /**
     * Each code string equals its constant's name, which is what lets getError find a constant
     * from a code.
     */
    private final String mErrorCode;
    private final String mErrorMessage;

    ApiErrorEnum(final String errorCode, final String errorMessage) {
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
    public static ApiErrorEnum getError(final String name) {
        try {
            // Enum.valueOf matches the constant name exactly, so getError("E210006") returns
            // E210006, while "E210003" or "e210006" has no match. A null name throws
            // NullPointerException, which is not caught here.
            return ApiErrorEnum.valueOf(ApiErrorEnum.class, name);
        } catch (IllegalArgumentException e) {
            // An unknown code yields null rather than an exception, so callers must null-check
            // before reading the code or message.
            return null;
        }
    }
}
