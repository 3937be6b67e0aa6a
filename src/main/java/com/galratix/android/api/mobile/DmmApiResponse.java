package com.galratix.android.api.mobile;

import java.util.Map;

/**
 * DMMモバイルAPIのレスポンスの基本となるクラスです。
 */
public class DmmApiResponse {

    protected String mResultCode;

    protected Map<String, Object> mResultJson;

    protected int mErrorNo;

    protected String mErrorMessage;

    /**
     * protectedなコンストラクタ
     *
     * @param code         結果コード
     * @param resultJson   結果JSONのMap
     * @param errorNo      エラーコード値
     * @param errorMessage エラーメッセージ
     */
    protected DmmApiResponse(String code, Map<String, Object> resultJson, Integer errorNo, String errorMessage) {
        mResultCode = code;
        mResultJson = resultJson;
        // errorNo is unboxed here, so a null value throws NullPointerException; the parser always
        // passes an int.
        mErrorNo = errorNo;
        mErrorMessage = errorMessage;
    }

    /**
     * DMMモバイルAPIのレスポンスが成功結果を返して来たかどうかチェックする
     * @return 成功で有れば true, 失敗であれば false
     */
    public boolean isSuccess() {
        // Case is ignored, so "OK" and "ok" both count as success; a missing code counts as
        // failure.
        return mResultCode != null && mResultCode.equalsIgnoreCase("ok");
    }

    /**
     * 結果コードを取得する
     * @return 結果コード
     */
    public String getResultCode() {
        return mResultCode;
    }

    /**
     * 結果JSONのMapを取得する
     * @return 結果JSONのMap
     */
    public Map<String, Object> getResultJson() {
        return mResultJson;
    }

    /**
     * エラーメッセージを取得する
     * @return エラーメッセージ
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * エラーコード値を取得する
     * @return エラーコード値
     */
    public int getErrorNo() {
        return mErrorNo;
    }
}
