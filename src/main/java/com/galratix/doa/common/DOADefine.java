package com.galratix.doa.common;

/**
 * DOAライブラリの共通定義値を格納する。
 */
@SuppressWarnings("unused")
public final class DOADefine {
    /**
     * コンストラクタ<br>
     * コンストラクタはプライベート
     */
    private DOADefine() {
        // 現状は何もしない。
    }

    /** ミリ秒変換用定数 */
    public static final int MILLIS = 1000;

    /** リフレッシュ直前猶予期間 */
    public static final int REFRESH_GRACE_TIME = 3600 * MILLIS;

    /** Shared Preference 用キー名称 格納パラメータ：URL */
    public static final String URL = "URL";

    /** Intent用パラメータ名称 格納パラメータ：エラーコード */
    public static final String INTENT_ERROR_CODE = "error_code";

    /** Intent用パラメータ名称 格納パラメータ：エラーメッセージ */
    public static final String INTENT_ERROR_MESSAGE = "error_message";

    /** Intent用パラメータ名称 格納パラメータ：一般ユーザー判定フラグ */
    public static final String INTENT_DMM_IS_GENERAL = "is_general";

    /** Intent用パラメータ名称 格納パラメータ：WebViewResult_Urlパラメータ名称 */
    public static final String INTENT_FAILING_URL = "failing_url";

    /** JSONパース用のヘッダー情報 */
    public static final String JSON_RESPONSE_HEADER = "header";

    /** JSONパース用の内容情報 */
    public static final String JSON_RESPONSE_BODY = "body";

    /** 通信関連のエラーコードパース用 */
    public static final String RESPONSE_ERROR_CODE = "code";

    /** 通信関連のエラーメッセージパース用 */
    public static final String RESPONSE_ERROR_MESSAGE = "reason";

    /** トークン送信用パラメータ名称 格納パラメータ：ClientID */
    public static final String CLIENT_ID = "client_id";

    /** トークン送信用パラメータ名称 格納パラメータ：ResponseType */
    public static final String RESPONSE_TYPE = "response_type";

    /** トークン送信用パラメータ名称 格納パラメータ：RedirectUri */
    public static final String REDIRECT_URI = "redirect_uri";

    /** トークン送信用パラメータ名称 格納パラメータ：State */
    public static final String STATE = "state";

    /** トークン送信用パラメータ名称 格納パラメータ：Nonce */
    public static final String NONCE = "nonce";

    /** トークン受信用パラメータ名称 格納パラメータ：AccessToken */
    public static final String ACCESS_TOKEN = "access_token";

    /** トークン受信用パラメータ名称 格納パラメータ：TokenType */
    public static final String TOKEN_TYPE = "token_type";

    /** トークン受信用パラメータ名称 格納パラメータ：ExpiresIn */
    public static final String EXPIRES_IN = "expires_in";

    /** トークン受信用パラメータ名称 格納パラメータ：RefreshToken */
    public static final String REFRESH_TOKEN = "refresh_token";

    /** トークン受信用パラメータ名称 格納パラメータ：IdToken */
    public static final String ID_TOKEN = "id_token";

    /** トークン受信用パラメータ名称 格納パラメータ：Scope */
    public static final String SCOPE = "scope";

    /** 成功時の結果コード */
    public static final int RESULT_CODE_SUCCESS = 0;

    /** OpenAuthenticationのLogin画面遷移フラグ */
    public static final int REQUEST_CODE_LOGIN = 357;

    /** Shared Preference 用キー名称 格納パラメータ：ACCESS_TOKEN */
    public static final String PREF_KEY_ACCESS_TOKEN = "pref_key_access_token";

    /** Shared Preference 用キー名称 格納パラメータ：TOKEN_TYPE */
    public static final String PREF_KEY_ACCESS_TOKEN_TYPE = "pref_key_access_token_type";

    /** Shared Preference 用キー名称 格納パラメータ：REFRESH_TOKEN */
    public static final String PREF_KEY_REFRESH_TOKEN = "pref_key_refresh_token";

    /** Shared Preference 用キー名称 格納パラメータ：SCOPE */
    public static final String PREF_KEY_ACCESS_TOKEN_SCOPE = "pref_key_access_token_scope";

    /** Shared Preference 用キー名称 格納パラメータ：EXPIRATION */
    public static final String PREF_KEY_ACCESS_TOKEN_EXPIRATION = "pref_key_access_token_expiration";

    /** トークン取得用パラメータ名称 格納パラメータ：GRANT_TYPE */
    public static final String GRANT_TYPE = "grant_type";

    /** トークン取得用パラメータ名称 格納パラメータ：CODE */
    public static final String CODE = "code";

    /** トークン取得用パラメータ名称 格納パラメータ：CLIENT_SECRET */
    public static final String CLIENT_SECRET = "client_secret";

    /** Shared Preference 用キー名称 格納パラメータ：auth_code */
    public static final String PREF_KEY_AUTH_CODE = "pref_key_auth_code";

    /** init時に上書きされる定数 格納パラメータ：ClientID */
    public static final String PREF_KEY_CLIENT_ID = "pref_key_client_id";

    /** init時に上書きされる定数 格納パラメータ：ClientSecret */
    public static final String PREF_KEY_CLIENT_SECRET = "pref_key_client_secret";

    /** init時に上書きされる定数 格納パラメータ：RedirectUri */
    public static final String PREF_KEY_REDIRECT_URL = "pref_key_redirect_url";

    /** Shared Preference 用キー名称 格納パラメータ：IdToken */
    public static final String PREF_KEY_ID_TOKEN = "pref_key_id_token";

    /** Shared Preference 名称 */
    public static final String PREF_DMM_OPEN_AUTH = "pref_doa";

    /** トークン受信用パラメータ名称 格納パラメータ：UniqueId */
    public static final String UNIQUE_ID = "unique_id";

    /** Shared Preference 用キー名称 格納パラメータ：UniqueId */
    public static final String PREF_KEY_UNIQUE_ID = "pref_key_unique_id";

    /** Shared Preference 用キー名称 格納パラメータ：SecureId */
    public static final String PREF_KEY_SECURE_ID = "pref_key_secure_id";

    /** トークン受信用パラメータ名称 格納パラメータ：SecureId */
    public static final String SECURE_ID = "secure_id";

    /** トークン受信用パラメータ名称 格納パラメータ：AuthorizationForm */
    public static final String AUTHORIZATION_FORM = "authorization_form";

    /** トークン受信用パラメータ名称 格納パラメータ：Display */
    public static final String DISPLAY = "display";

    /** トークン受信用パラメータ名称 格納パラメータ：Prompt */
    public static final String PROMPT = "prompt";

    /** トークン受信用パラメータ名称 格納パラメータ：UserId */
    public static final String USER_ID = "user_id";

    /** トークン受信用パラメータ名称 格納パラメータ：iat */
    public static final String IAT = "iat";

    /** トークン受信用パラメータ名称 格納パラメータ：exp */
    public static final String EXP = "exp";

    /** Basic認証用ヘッダーKEY */
    public static final String BASIC_AUTH_HEADER_KEY = "Authorization";

    /** Basic認証用ヘッダーValue Prefix */
    public static final String BASIC_AUTH_HEADER_VALUE = "Basic ";

    /** Access_Token用ヘッダーValue Prefix */
    public static final String BEARER_AUTH_HEADER_VALUE = "Bearer ";

    /** レスポンスタイプ OK */
    public static final String RESPONSE_OK = "OK";

    /** レスポンスタイプ NG */
    public static final String RESPONSE_NG = "NG";

    /** idトークン用パラメータ名称 格納パラメータ：ISS */
    public static final String ISS = "iss";

    /** idトークン用パラメータ名称 格納パラメータ：AUD */
    public static final String AUD = "aud";

    /** 会員登録必要時、レスポンスID */
    public static final String RESPONSE_ID = "response_id";

    /** 会員登録必要時、会員登録必要タイプ */
    public static final String RESPONSE_REQUIRED_REGISTER_MEMBER = "RESPONSE_REQUIRED_REGISTER_MEMBER";

    /**
     * Each of these URLs ends with a slash, so relative API paths must be appended without a
     * leading slash.
     */
    public static final String BASIC_API_CONNECT_URL_DEVELOP = "https://dev.gateway.example/connect/v1/";
    public static final String BASIC_API_CONNECT_URL_STAGING = "https://stg.gateway.example/connect/v1/";
    public static final String BASIC_API_CONNECT_URL_RELEASE = "https://api.example/connect/v1/";

    /**
     * Key name only; which Environment it selects depends on what is stored under it.
     */
    public static final String ENVIRONMENT_SWITCH = "environment_switch";

    /**
     * These login URLs use https, like the API base URLs above.
     */
    public static final String BASIC_LOGIN_URL_COJP = "https://www.login-jp.example/my/-/authorize/";

    public static final String BASIC_LOGIN_URL_COM = "https://www.login.example/my/-/authorize/";

    /** idトークン用パラメータ名称 格納パラメータ：URN */
    public static final String URN = "urn";
}
