package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;

import com.galratix.android.api.opensocial.payment.DmmPaymentResponse;
import com.galratix.android.sdk.olgid.error.DmmOlgIdUninitializedException;

import java.util.Date;

/**
 * DMMのOAuth認証やDMM Payment SDKを始めるためのAPIクラスです.
 * Initialize method is must call before using any methods.
 */
public abstract class DmmOlgId {

    /**
     * DmmRegisterProfileActivity.class からの返り値情報を受け取るKEY<br>
     * intent.getExtra で指定可能なKeyです.<br>
     * 内容は[Fatal || CheckUser || Network || UnKnown]です.<br>
     * このキーの内容より {@link #isLoggedIn()} でログイン状態か確認して下さい.
     */
    public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_FATAL_ERROR = "fatal_error"; // platform setting error
    /**
     * These keys are written as Intent extras on a RESULT_CODE_REGISTER_PROFILE_NG result; their
     * presence tells which stage failed.
     */
    public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_USER_CHECK = "user_check";  // server side check error
    public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_NETWORK = "network";        // network connection error
    public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_ALREADY_REGISTERED = "already_register";
    public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_HTTP_STATUS = "http_status";
    public static final String RESULT_INTENT_KEY_REGISTER_PROFILE_UNKNOWN_ERROR = "unknown"; // unknown error

    /**
     * The request code to be used by any implementing classes in
     * onActivityResult to determine whether or not our login or
     * registration succeeded.
     */
    public static final int REQUEST_REGISTER_PROFILE_ACTIVITY = 374016;
    /**
     * Request codes must stay distinct from each other and from the host app's own codes used in
     * onActivityResult.
     */
    public static final int REQUEST_LOGIN_OR_REGISTER_USER_ACTIVITY = 975914;

    /**
     * The result code resulting from a failed login or
     * registration. A success state is indicated by the
     * success of isLoggedIn()
     */
    public static final int RESULT_CODE_LOGIN_REGISTER_NG = 238499;
    /**
     * Failure result codes; success is not a code of its own, so check isLoggedIn after the
     * result.
     */
    public static final int RESULT_CODE_REGISTER_PROFILE_NG = 570534;

    /**
     * Set once by the first initializeSDK overload that runs; no overload replaces an existing
     * instance.
     */
    private static DmmOlgId sInstance;

    /**
     * Package-private so only classes in this package, such as DmmOlgIdImpl, can subclass it.
     */
    DmmOlgId() {
    }

    /**
     * Get.
     *
     * @return DmmOlgId instance.
     */
    public static DmmOlgId getInstance() {
        // Callers must have run initializeSDK first, typically from DmmOlgIdApplication.onCreate,
        // or this throws.
        if (sInstance == null) {
            throw new DmmOlgIdUninitializedException(DmmOlgId.class.getSimpleName() + " is not initialized.");
        }

        return sInstance;
    }

    /**
     * Configuration using XML resource file.
     *
     * @param context  Especially the Activity class,
     *                 it is used for internal processing to start login Activity.
     * @param configXmlResourceID Oauth Configuration XML Resource ID
     */
    public synchronized static void initializeSDK(Context context, int configXmlResourceID) {
        // Once an instance exists, later calls are ignored even with a different resource ID, so
        // configuration cannot be changed at runtime.
        if (sInstance == null) {
            sInstance = new DmmOlgIdImpl(context, configXmlResourceID);
        }
    }

    /**
     * Initialize methods.
     *
     * @param context               Especially the Activity class,
     *                              it is used for internal processing to start login Ac
     * @param applicationID         アプリケーションID
     * @param consumerKey           IDサービスで発行されたConsumer Key
     * @param consumerSecret        IDサービスで発行されたConsumer Secret
     * @param authenticationClientID    IDサービスで発行されたAuthentication Client ID
     * @param authenticationClientSecret IDサービスで発行されたAuthentication Client Secret
     * @param redirectURL            RedirectURL
     * @param buildEnvironment      prod(default), stg, dev
     * @param developmentMode       null(default) or SANDBOX.
     */
    public synchronized static void initializeSDK(Context context,
                                                 String applicationID,
                                                 String consumerKey,
                                                 String consumerSecret,
                                                 String authenticationClientID,
                                                 String authenticationClientSecret,
                                                 String redirectURL,
                                                 String buildEnvironment,
                                                 String developmentMode) {
        // Delegates with a null signature public key; the setting stores that key as given, so
        // null is kept as null.
        initializeSDK(context,
                applicationID,
                consumerKey,
                consumerSecret,
                authenticationClientID,
                authenticationClientSecret,
                redirectURL,
                buildEnvironment,
                developmentMode,
                null);
    }


    /**
     * Option setting enable.
     *
     * @param context                Especially the Activity class,
     *                               it is used for internal processing to start login Activity.
     * @param applicationID          アプリケーションID
     * @param consumerKey            IDサービスで発行されたConsumer Key
     * @param consumerSecret         IDサービスで発行されたConsumer Secret
     * @param authenticationClientID    IDサービスで発行されたAuthentication Client ID
     * @param authenticationClientSecret IDサービスで発行されたAuthentication Client Secret
     * @param redirectURL            RedirectURL
     * @param buildEnvironment       prod(default), stg, dev
     * @param developmentMode        null(default) or SANDBOX.
     * @param oauthSignaturePublicKey OAuth Signature publicKey
     */
    public synchronized static void initializeSDK(Context context,
                                                 String applicationID,
                                                 String consumerKey,
                                                 String consumerSecret,
                                                 String authenticationClientID,
                                                 String authenticationClientSecret,
                                                 String redirectURL,
                                                 String buildEnvironment,
                                                 String developmentMode,
                                                 String oauthSignaturePublicKey) {
        // Synchronized with the other overloads, so concurrent first calls still build only one
        // instance.
        if (sInstance == null) {
            sInstance = new DmmOlgIdImpl(context,
                    applicationID,
                    consumerKey,
                    consumerSecret,
                    authenticationClientID,
                    authenticationClientSecret,
                    redirectURL,
                    buildEnvironment,
                    developmentMode,
                    oauthSignaturePublicKey);
        }
    }

    /**
     * 開発環境対応版
     *
     * @param context                Especially the Activity class,
     *                               it is used for internal processing to start login Activity.
     * @param applicationID          アプリケーションID
     * @param consumerKey            IDサービスで発行されたConsumer Key
     * @param consumerSecret         IDサービスで発行されたConsumer Secret
     * @param authenticationClientID    IDサービスで発行されたAuthentication Client ID
     * @param authenticationClientSecret IDサービスで発行されたAuthentication Client Secret
     * @param redirectURL            RedirectURL
     * @param buildEnvironment       prod(default), stg, dev
     * @param developmentMode        null(default) or SANDBOX.
     * @param oauthSignaturePublicKey OAuth Signature publicKey
     * @param isEmulator            Emulator build ?
     */
    public synchronized static void initializeSDK(Context context,
                                                 String applicationID,
                                                 String consumerKey,
                                                 String consumerSecret,
                                                 String authenticationClientID,
                                                 String authenticationClientSecret,
                                                 String redirectURL,
                                                 String buildEnvironment,
                                                 String developmentMode,
                                                 String oauthSignaturePublicKey,
                                                 boolean isEmulator) {
        // Only this overload passes isEmulator; the others leave the emulator choice to
        // DmmOlgIdImpl.
        if (sInstance == null) {
            sInstance = new DmmOlgIdImpl(context,
                    applicationID,
                    consumerKey,
                    consumerSecret,
                    authenticationClientID,
                    authenticationClientSecret,
                    redirectURL,
                    buildEnvironment,
                    developmentMode,
                    oauthSignaturePublicKey,
                    isEmulator);
        }
    }

    /**
     * 設定状態を確認します.
     *
     * @param callback
     */
    public abstract void configure(DmmConfigureCallback callback);

    public abstract String getSecureID();

    public abstract String getUniqueID();

    public abstract String getDmmGamesID();

    /**
     * 成人フラグを取得します.
     *
     * @return 成人の場合true
     */
    public abstract boolean isAdult();

    /**
     * ユーザーのログイン状態を取得します.
     * ログインをまだ行っていない場合 {@link #login(Activity)} を実行して下さい.
     * @return ユーザーがログインしている場合、true
     */
    public abstract boolean isLoggedIn();

    /**
     * アプリケーションIDを取得します.
     *
     * @return アプリケーションID
     */
    public abstract String getApplicationID();

    /**
     * 認証の有効期限切れを確認します.
     *
     * @return 有効期限が切れている場合true
     */
    public abstract boolean isAccessTokenExpired();

    /**
     * アクセストークンを更新できる状態を取得する
     *
     * @return アクセストークンを更新できる状態である場合true
     */
    public abstract boolean isAbleUpdateAccessToken();

    /**
     * アクセストークンを更新する.
     *
     * @param callback コールバック
     */
    public abstract void updateAccessToken(DmmOlgIdAccessTokenCallback callback);

    /**
     * アクセストークンの有効期限を取得します.
     *
     * @return 有効期限を示すDate(UTC)、ログインしていない場合はnull
     */
    public abstract Date getAccessTokenExpirationDate();

    /**
     * 認証の有効期限を延長させるためのメソッドです.
     *
     * @param callback 結果コールバック
     */
    public abstract void extendAccessTokenExpiration(DmmOlgIdAccessTokenCallback callback);

    /**
     * OAuth認証用のユーザー情報取得のみを先行して行うメソッドです.
     * DMM Payment SDKを利用する可能性がある場合に、支払いのワンステップ前にInitializeとして使って下さい.
     *
     * @param callback 結果コールバック
     */
    public abstract void publishInternalSession(DmmOlgIdAccessTokenCallback callback);

    /**
     * ログイン画面を起動します.
     * 画面遷移後の処理を行うため必ず <strong>startActivityForResult</strong> / <strong>startActivityForResult</strong> を利用して下さい.
     * 結果コードにはプロフィール登録状況を示すisRegisteredProfileが返ります.
     *
     * @param activity ログイン画面を表示するActivity
     * @return 成功時true 失敗時false
     */
    public abstract boolean login(Activity activity);

    /**
     * ログイン画面を起動して一回目のリクエストコード
     * ログインだけ成功した場合にはRESULT_CODE_REGISTER_PROFILE_NGが返りますので、
     * その場合はRegisterProfileをコールして下さい
     * @param activity
     * @return 成功時true 失敗時false
     */
    public abstract boolean registerUser(Activity activity);

    /**
     * プロフィール登録画面を起動します.
     * 画面遷移後の処理を行うため必ず <strong>startActivityForResult</strong> / <strong>startActivityForResult</strong> を利用して下さい.
     * 結果コードは {@link #RESULT_CODE_REGISTER_PROFILE_NG} で返り、エラーの詳細はIntentのExtraに {@link #RESULT_INTENT_KEY_REGISTER_PROFILE_FATAL_ERROR} <br>
     * [ {@link #RESULT_INTENT_KEY_REGISTER_PROFILE_NETWORK} | {@link #RESULT_INTENT_KEY_REGISTER_PROFILE_ALREADY_REGISTERED}
     * | {@link #RESULT_INTENT_KEY_REGISTER_PROFILE_HTTP_STATUS} | {@link #RESULT_INTENT_KEY_REGISTER_PROFILE_USER_CHECK}<br>
     * プロフィール登録自体は任意ですので、スキップ可能です.
     * この場合は startActivityForResult させることなく起動して下さい.
     *
     * @param activity プロフィール登録画面を表示するActivity
     * @return 成功時true 失敗時false
     */
    public abstract boolean registerProfile(Activity activity);

    /**
     * ログアウトを行います.
     */
    public abstract void logout();

    /**
     * 決済コールバックを設定します.
     * @param callback 決済自体はWebベースなので、ゲーム側でURLスキームを解析し対応するコールバックを呼び出して下さい.
     */
    public abstract void setPaymentCallback(DmmPaymentCallback callback);

    /**
     * 決済コールバックを取得します.
     * URLスキームの解析時にゲーム側この値を取得して、コーラーバックを実行して下さい.
     * @return コールバックが設定されていない場合は null が返ります.
     */
    public abstract DmmPaymentCallback getPaymentCallback();

    /**
     * 決済画面起動します.
     * ログインしていない場合はログイン画面を表示後決済画面を起動します.
     * 決済を処理するWebViewを含むActivityをContext.startActivityにより起動します.
     *
     * @param context         コンテキスト
     * @param orderId         決済制御ID
     * @param orderToken      決済トークン
     * @return 成功時true 失敗時false
     */
    public abstract boolean openPaymentConfirmView(Context context, String orderId, String orderToken);

    /**
     * 決済画面起動します.
     * ログインしていない場合はログイン画面を表示後決済画面を起動します.
     * 決済を処理するWebViewを含むActivityをContext.startActivityにより起動します.
     *
     * @param context         コンテキスト
     * @param paymentResponse 決済レスポンス
     * @return 成功時true 失敗時false
     */
    public abstract boolean openPaymentConfirmView(Context context, DmmPaymentResponse paymentResponse);

    /**
     * DMMIDサービスのオフィシャルGameIDを取得します.
     *
     * @param callback 結果コールバック
     * @param gameId アプリ毎に任意のユニークID
     */

    public abstract void getOlgId(DmmGetOlgIdCallback callback, String gameId);
    /**
     * 開発環境対応版
     *
     * @return boolean エミュレータ版の場合にTrueが返ります
     */
    public abstract boolean isEmulator();
    /**
     * 開発環境対応版
     *
     * @return boolean サンドボックス環境の場合にtrueが返ります
     */
    public abstract boolean isSandbox();
}
