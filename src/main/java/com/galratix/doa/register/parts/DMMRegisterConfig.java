/*
 * Builds the web registration page URLs, picking the host's top-level suffix from a static flag.
 * Callers get the single instance through getIntance, which overwrites that flag on every call.
 * The most recent call therefore decides the host for every holder of the instance. Each URL
 * method formats its path template with that host and, if given a client id, appends it as a
 * client_id query.
 */
package com.galratix.doa.register.parts;

import android.util.Pair;

import com.galratix.doa.util.StringUtils;

public final class DMMRegisterConfig {
    
    
    /** カスタムヘッダー。 */
    public static final Pair<String, String> UPPER_CUSTOM_HEADER = Pair.create("SMARTPHONE_APP", "DMM-APP");
    
    /**
     * Each %s takes the host string returned by baseRegistorBaseUrl.
     */
    private static final String REGISTOR_ADDITION_FMT = "https://%s/my/-/register/addition/";
    private static final String REGISTOR_MEMBER_FMT = "https://%s/my/-/register/";
    private static final String REGISTOR_BASEURL_FMT = "www.dmm.%s";
    
    public static final String MATCH_URL_LOGIN = "^(https?):\\/\\/www.dmm.(com|co.jp)/my/-/login/(=\\/.*|\\?.*|$)$";

    private static final String COM = "com";
    private static final String COJP = "co.jp";
    /**
     * Static, so every caller shares it and each getIntance call rewrites it.
     */
    private static boolean IS_GENERAL;
    private static DMMRegisterConfig INSTANCE;
    
    /** コンストラクタ. */
    private DMMRegisterConfig() {
    }
    
    /**
     * インスタンス取得。
     */
    public static DMMRegisterConfig getIntance(boolean isGeneral) {
        // Assigned before the null check, so a call that reuses the existing instance still
        // changes the host used by later URL calls.
        DMMRegisterConfig.IS_GENERAL = isGeneral;
        if (INSTANCE == null) {
            INSTANCE = new DMMRegisterConfig();
        }
        return INSTANCE;
    }
    
    /**
     * 追加登録ページURL取得。
     */
    public String getRegisterUrl() {
        return this.getRegisterUrl(null);
    }

    /**
     * 追加登録ページURL取得。
     * @param registerClientId 登録クライアントID
     */
    public String getRegisterUrl(final String registerClientId) {
        String url = String.format(REGISTOR_ADDITION_FMT, this.baseRegistorBaseUrl());
        // When StringUtils.isBlank holds for the id, the bare URL is returned. Otherwise the id is
        // appended without encoding; for example, id abc gives the addition URL followed by
        // ?client_id=abc.
        if (StringUtils.isBlank(registerClientId)) {
            return url;
        } else {
            return String.format("%s?client_id=%s", url, registerClientId);
        }
    }
    
    /**
     * 会員登録ページURL取得。
     */
    public String getRegisterAdditionUrl() {
        return this.getRegisterAdditionUrl(null);
    }
    
    /**
     * 会員登録ページURL取得。
     * @param registerClientId 登録クライアントID
     */
    public String getRegisterAdditionUrl(final String registerClientId) {
        String url = String.format(REGISTOR_MEMBER_FMT, this.baseRegistorBaseUrl());
        // Same client_id handling as getRegisterUrl, applied to the member template.
        if (StringUtils.isBlank(registerClientId)) {
            return url;
        } else {
            return String.format("%s?client_id=%s", url, registerClientId);
        }
    }
    
    /**
     * 会員登録ベースURL取得。
     */
    private String baseRegistorBaseUrl() {
        // true selects the com suffix and false selects co.jp.
        if (IS_GENERAL) {
            return String.format(REGISTOR_BASEURL_FMT, COM);
        } else {
            return String.format(REGISTOR_BASEURL_FMT, COJP);
        }
    }

}
