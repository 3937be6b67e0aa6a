/*
 * Holds the decoded result of a Config.Get call. The constructor hands every argument to the
 * superclass and runs parse only when the superclass reports success. parse reads six sections
 * from the result map: the site as text, three nested JSON objects turned into maps (titles,
 * WebView URLs, portal URLs), and two nested objects copied into small private holders
 * (maintenance, local-app API endpoint). The public getters only read these fields afterwards,
 * using the constants of the nested JsonKey interfaces. Most of them return null when a section
 * was absent, not a JSON object, or could not be converted.
 */
package com.galratix.android.api.mobile.config;

import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.util.Util;

import java.util.Map;

import org.json.JSONObject;

/**
 * DMM端末共通APIのConfig.Getのレスポンスです。
 */
public class DmmConfigGetResponse extends DmmApiResponse {

    /**
     * コンストラクタ
     *
     * @param command コマンド
     * @param result 結果
     * @param status HTTPステータスコード
     * @param message メッセージ
     */
    public DmmConfigGetResponse(String command, Map<String, Object> result, Integer status, String message) {
        super(command, result, status, message);
        // On an unsuccessful response no field is filled, so every getter returns null and
        // isMaintenance returns false.
        if (super.isSuccess()) {
            parse(result);
        }
    }

    /**
     * Config.Get JSONキー
     */
    public interface JsonKey {
        /**
         * サイト情報<br>
         *  - 文字列
         */
        String SITE = "site";

        /**
         * ページごとのタイトル情報<br>
         *  - Mapオブジェクト <br>
         */
        String TITLE = "title";

        /**
         * WebViewのURL<br>
         *  - Mapオブジェクト
         */
        String WEBVIEW = "webview";

        /**
         * ポータルアプリのURL情報<br>
         *  - Mapオブジェクト <br>
         */
        String PORTAL_INFO = "portalapp";

        /**
         * メンテナンス<br>
         *  Mapオブジェクト<br>
         */
        String MAINTENANCE_INFO = "mente";

        /**
         * ローカルアプリ用APIのエンドポイント情報<br>
         *  Mapオブジェクト<br>
         */
        String OPEN_SOCIAL_API = "social_api";

        /**
         * タイトルに含まれるキー
         */
        interface TitleKey {
            /**
             * アカウント情報登録のタイトル<br>
             *  - プロフィールフレーム表示では使用しない<br>
             *  - 文字列 <br>
             */
            String REGISTER_PROFILE = "profile";

            /**
             * チャージポイントのタイトル<br>
             */
            String CHARGE_POINT = "point";

            /**
             * マイゲームのタイトル<br>
             *  - 文字列 <br>
             */
            String MY_GAME = "mygame";

            /**
             * 問い合わせのタイトル<br>
             *  - 文字列 <br>
             */
            String INQUIRY = "inquiry";

            /**
             * 設定のタイトル<br>
             *  - 文字列 <br>
             */
            String SETTING = "setting";

            /**
             * DMMポイントサポートのタイトル<br>
             *  - 文字列 <br>
             */
            String SUPPORT = "support";

            /**
             * DMMポイント招待のタイトル<br>
             *  - 文字列 <br>
             */
            String INVITE_FRIEND = "invite";

            /**
             * コミュニティのタイトル<br>
             *  - 文字列 <br>
             */
            String COMMUNITY = "community";

            /**
             * 通知一覧のタイトル<br>
             *  - 文字列 <br>
             */
            String NOTIFICATION = "notification";

            /**
             * DMM Platformサービス規約<br>
             *  - 文字列 <br>
             */
            String TERM = "rule";
        }

        /**
         * WebViewに含まれるキー
         */
        interface WebViewKey {

            /**
             * アカウント情報登録のWebViewのURL<br>
             *  - プロフィールフレーム表示では使用しない<br>
             *  - 文字列 <br>
             */
            String REGISTER_PROFILE = "profile";

            /**
             * チャージポイントのWebViewのURL<br>
             *  - 文字列 <br>
             */
            String CHARGE_POINT = "point";

            /**
             * 設定ページのWebViewのURL<br>
             *  - 文字列 <br>
             */
            String SETTING = "setting";

            /**
             * 問い合わせのWebViewのURL<br>
             *  - 文字列 <br>
             */
            String INQUIRY = "inquiry";

            /**
             * DMMポイントサポートのWebViewのURL<br>
             *  - 文字列 <br>
             */
            String SUPPORT = "support";

            /**
             * 友達招待のURL<br>
             *  - 招待一覧、招待履歴一覧表示に使用する<br>
             *  - 文字列 <br>
             */
            String INVITE_FRIEND = "invite";
        }

        /**
         * ポータルアプリ情報に含まれるキー
         */
        interface PortalInfoKey {

            /**
             * コミュニティのURL<br>
             *  - 文字列 <br>
             */
            String COMMUNITY = "community";

            /**
             * サービス規約のURL<br>
             *  - 文字列 <br>
             */
            String TERM = "rule";
        }

        /**
         * 稼働状況に含まれるキー
         */
        interface MaintenanceInfoKey {

            /**
             * メンテナンスフラグ<br>
             *  - 文字列 <br>
             *    0: "メンテナンス中でない"<br>
             *    1: "メンテナンス情報を使用" <br>
             */
            String FLAG = "flag";

            /**
             * メンテナンスメッセージ<br>
             *  - 文字列 <br>
             */
            String MESSAGE = "message";
        }

        /**
         * ローカルアプリ用APIのエンドポイント情報に含まれるキー
         */
        interface OpenSocialApiKey {

            /**
             * スキーム情報<br>
             *  - 文字列 <br>
             */
            String SCHEME = "scheme";

            /**
             * ホスト情報<br>
             *  - 文字列 <br>
             */
            String HOST = "host";

            /**
             * エンドポイント情報<br>
             *  - 文字列 <br>
             */
            String ENDPOINT = "endpoint";
        }
    }

    /**
     * ConfigGetメンテナンス中フラグ<br>
     * 文字列
     */
    public static final String MAINTENANCE_ON = "1";

    /**
     * ConfigGetサイト情報
     */
    private String mSite;

    /**
     * ConfigGetタイトル情報<br>
     *  キーはTitleKeyを使用する。
     */
    private Map<String, Object> mTitle;

    /**
     * ConfigGetWebView情報<br>
     *  キーはWebViewKeyを使用する。
     */
    private Map<String, Object> mWebView;

    /**
     * ConfigGetPortalInfo情報<br>
     *  キーはPortalInfoKeyを使用する。
     */
    private Map<String, Object> mPortalInfo;

    /**
     * メンテナンス情報<br>
     */
    private MaintenanceInfo mMaintenanceInfo;

    /**
     * ローカルアプリ用APIのエンドポイント情報
     */
    private OpenSocialInfo mOpenSocialInfo;

    /**
     * ConfigGetのレスポンスを解析します。
     *
     * @param result results要素に該当するデータ
     */
    private void parse(Map<String, Object> result) {
        // A null result leaves every field null, the same state as an unsuccessful response.
        if (result == null) {
            return;
        }
        // Each step reads its own key and writes only its own field, so the order does not change
        // the outcome. The last five steps test the value's type or catch their own exceptions, so
        // a broken section does not stop the ones after it.
        parseSite(result);
        parseTitle(result);
        parseWebViewURL(result);
        parsePortalURL(result);
        parseMaintenanceInfo(result);
        parseOpenSocialInfo(result);
    }

    /**
     * サイト情報の解析を行います。
     *
     * @param result results要素に該当するデータ
     */
    private void parseSite(Map<String, Object> result) {
        Object tmp = result.get(JsonKey.SITE);
        // Any non-null value is kept as its text, so a number 12 becomes "12"; a missing key gives
        // null.
        mSite = tmp != null ? tmp.toString() : null;
    }

    /**
     * タイトル情報の解析を行います。
     *
     * @param result results要素に該当するデータ
     */
    @SuppressWarnings("unchecked")
    private void parseTitle(Map<String, Object> result) {
        Object tmp = result.get(JsonKey.TITLE);
        // Only a nested JSON object is accepted. Any other type, such as a string or a plain Map,
        // leaves mTitle untouched, which is null because parse runs once from the constructor.
        if (tmp instanceof JSONObject) {
            try {
                mTitle = Util.convertJsonToMap((JSONObject) tmp);
            } catch (Exception ex) {
                // A failed conversion leaves mTitle null, so getTitle returns null for every key
                // instead of throwing.
                mTitle = null;
            }
        }
    }

    /**
     * WebViewのURL情報の解析を行います。
     *
     * @param result results要素に該当するデータ
     */
    @SuppressWarnings("unchecked")
    private void parseWebViewURL(Map<String, Object> result) {
        Object tmp = result.get(JsonKey.WEBVIEW);
        // Same rule as parseTitle: only a nested JSON object is converted. Anything else, or a
        // failed conversion, leaves mWebView null, so every WebView URL getter returns null.
        if (tmp instanceof JSONObject) {
            try {
                mWebView = Util.convertJsonToMap((JSONObject) tmp);
            } catch (Exception ex) {
                mWebView = null;
            }
        }
    }

    /**
     * ポータルアプリ情報の解析を行います。
     *
     * @param result results要素に該当するデータ
     */
    @SuppressWarnings("unchecked")
    private void parsePortalURL(Map<String, Object> result) {
        Object tmp = result.get(JsonKey.PORTAL_INFO);
        // Portal entries follow the same rule; the community and rule URLs come from here, not
        // from the webview section.
        if (tmp instanceof JSONObject) {
            try {
                mPortalInfo = Util.convertJsonToMap((JSONObject) tmp);
            } catch (Exception ex) {
                mPortalInfo = null;
            }
        }
    }

    /**
     * メンテナンス情報を解析する
     *
     * @param result results要素に該当するデータ
     */
    @SuppressWarnings("unchecked")
    private void parseMaintenanceInfo(Map<String, Object> result) {
        Object tmp = result.get(JsonKey.MAINTENANCE_INFO);
        // Unlike the three map sections, the maintenance object is not kept as a map; only its
        // flag and message are copied into a MaintenanceInfo holder.
        if (tmp instanceof JSONObject) {
            try {
                // If this conversion throws, the holder is never created and getMaintenanceFlag
                // returns null.
                Map<String, Object> map = Util.convertJsonToMap((JSONObject) tmp);
                mMaintenanceInfo = new MaintenanceInfo();
                // A missing flag defaults to "0", so a maintenance section without a flag reads as
                // not in maintenance. A present value is kept as text, so a number 1 becomes "1"
                // and makes isMaintenance true.
                mMaintenanceInfo.flag = map.containsKey(JsonKey.MaintenanceInfoKey.FLAG) ?
                        map.get(JsonKey.MaintenanceInfoKey.FLAG).toString() : "0";
                // A missing message stays null. If a present key maps to null, toString throws and
                // the empty catch leaves the holder with only the fields set so far.
                mMaintenanceInfo.message = map.containsKey(JsonKey.MaintenanceInfoKey.MESSAGE) ?
                        map.get(JsonKey.MaintenanceInfoKey.MESSAGE).toString() : null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * ローカルアプリ用APIのエンドポイント情報を解析する
     *
     * @param result results要素に該当するデータ
     */
    @SuppressWarnings("unchecked")
    private void parseOpenSocialInfo(Map<String, Object> result) {
        Object tmp = result.get(JsonKey.OPEN_SOCIAL_API);
        if (tmp instanceof JSONObject) {
            try {
                Map<String, Object> map = Util.convertJsonToMap((JSONObject) tmp);
                // The holder is created before its fields are read. If one read throws, the fields
                // read earlier keep their values and the later ones stay null.
                mOpenSocialInfo = new OpenSocialInfo();
                mOpenSocialInfo.scheme = map.containsKey(JsonKey.OpenSocialApiKey.SCHEME) ?
                        map.get(JsonKey.OpenSocialApiKey.SCHEME).toString() : null;
                mOpenSocialInfo.host = map.containsKey(JsonKey.OpenSocialApiKey.HOST) ?
                        map.get(JsonKey.OpenSocialApiKey.HOST).toString() : null;
                // The endpoint key is stored as path and read back by getOpenSocialPath.
                mOpenSocialInfo.path = map.containsKey(JsonKey.OpenSocialApiKey.ENDPOINT) ?
                        map.get(JsonKey.OpenSocialApiKey.ENDPOINT).toString() : null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * サイト情報を取得します。
     *
     * @return サイト情報
     */
    public String getSite() {
        return mSite;
    }

    /**
     * TitleKeyに該当する文字列を取得します。
     *
     * @param key TitleKey
     * @return Title
     */
    public String getTitle(String key) {
        // A null key gives null, and so does a title section that was absent, not a JSON object,
        // or not convertible.
        if (key == null || mTitle == null) {
            return null;
        }
        // A stored value of any type is returned as its text; a key absent from the map gives
        // null.
        return mTitle.containsKey(key) ? mTitle.get(key).toString() : null;
    }

    /**
     * アカウント情報登録のタイトルを取得します。
     *
     * @return アカウント情報登録のタイトル
     */
    public String getRegisterProfileTitle() {
        // Each title getter below passes one TitleKey constant to getTitle, so they all share its
        // null rules.
        return getTitle(JsonKey.TitleKey.REGISTER_PROFILE);
    }

    /**
     * チャージポイントのタイトルを取得します。
     *
     * @return チャージポイントのタイトル
     */
    public String getChargePointTitle() {
        return getTitle(JsonKey.TitleKey.CHARGE_POINT);
    }

    /**
     * マイゲームのタイトルを取得します。
     *
     * @return マイゲームのタイトル
     */
    public String getMyGameTitle() {
        return getTitle(JsonKey.TitleKey.MY_GAME);
    }

    /**
     * 問い合わせのタイトルを取得します。
     *
     * @return 問い合わせのタイトル
     */
    public String getInquiryTitle() {
        return getTitle(JsonKey.TitleKey.INQUIRY);
    }

    /**
     * 設定のタイトルを取得します。
     *
     * @return 設定のタイトル
     */
    public String getSettingTitle() {
        return getTitle(JsonKey.TitleKey.SETTING);
    }

    /**
     * DMMポイントサポートのタイトルを取得します。
     *
     * @return DMMポイントサポートのタイトル
     */
    public String getSupportTitle() {
        return getTitle(JsonKey.TitleKey.SUPPORT);
    }

    /**
     * DMMポイント招待のタイトルを取得します。
     *
     * @return DMMポイント招待のタイトル
     */
    public String getInviteTitle() {
        return getTitle(JsonKey.TitleKey.INVITE_FRIEND);
    }

    /**
     * コミュニティのタイトルを取得します。
     *
     * @return コミュニティのタイトル
     */
    public String getCommunityTitle() {
        // The community title comes from the title section, while getCommunityURL reads the portal
        // section under the same "community" key.
        return getTitle(JsonKey.TitleKey.COMMUNITY);
    }

    /**
     * 通知一覧のタイトルを取得します。
     *
     * @return 通知一覧のタイトル
     */
    public String getNotificationTitle() {
        return getTitle(JsonKey.TitleKey.NOTIFICATION);
    }

    /**
     * 本サービス規約のタイトルを取得します。
     *
     * @return 本サービス規約のタイトル
     */
    public String getTermTitle() {
        return getTitle(JsonKey.TitleKey.TERM);
    }

    /**
     * WebViewKeyに該当する文字列を取得します。
     *
     * @param key WebViewKey
     * @return WebView
     */
    public String getWebViewURL(String key) {
        // Follows the same null rules as getTitle, but against the WebView map.
        if (key == null || mWebView == null) {
            return null;
        }
        return mWebView.containsKey(key) ? mWebView.get(key).toString() : null;
    }

    /**
     * アカウント情報登録のURLを取得します。
     *
     * @return アカウント情報登録のURL
     */
    public String getRegisterProfileURL() {
        // TitleKey and WebViewKey share strings such as "profile" and "point". The getter decides
        // which map is read, so the same key yields a title from one and a URL from the other.
        return getWebViewURL(JsonKey.WebViewKey.REGISTER_PROFILE);
    }

    /**
     * チャージポイントのURLを取得します。
     *
     * @return チャージポイントのURL
     */
    public String getChargePointURL() {
        return getWebViewURL(JsonKey.WebViewKey.CHARGE_POINT);
    }

    /**
     * 設定のURLを取得します。
     *
     * @return 設定のURL
     */
    public String getSettingURL() {
        return getWebViewURL(JsonKey.WebViewKey.SETTING);
    }

    /**
     * 問い合わせのURLを取得します。
     *
     * @return 問い合わせのURL
     */
    public String getInquiryURL() {
        return getWebViewURL(JsonKey.WebViewKey.INQUIRY);
    }

    /**
     * DMMポイントサポートのURLを取得します。
     *
     * @return DMMポイントサポートのURL
     */
    public String getSupportURL() {
        return getWebViewURL(JsonKey.WebViewKey.SUPPORT);
    }

    /**
     * 友達招待のURLを取得します。
     *
     * @return 友達招待のURL
     */
    public String getInviteFriendURL() {
        return getWebViewURL(JsonKey.WebViewKey.INVITE_FRIEND);
    }

    /**
     * PortalAppキーに該当する文字列を取得します。
     *
     * @param key PortalAppKey
     * @return PortalApp
     */
    public String getPortalInfo(String key) {
        // Same null rules as getTitle, against the portal map.
        if (key == null || mPortalInfo == null) {
            return null;
        }
        return mPortalInfo.containsKey(key) ? mPortalInfo.get(key).toString() : null;
    }

    /**
     * コミュニティのURLを取得します。
     * @return コミュニティのURL
     */
    public String getCommunityURL() {
        return getPortalInfo(JsonKey.PortalInfoKey.COMMUNITY);
    }

    /**
     * 本サービス規約のURLを取得します。
     * @return 本サービス規約のURL
     */
    public String getTermURL() {
        // Reads "rule" from the portal section; getTermTitle reads the same key from the title
        // section.
        return getPortalInfo(JsonKey.PortalInfoKey.TERM);
    }

    /**
     * メンテナンス中かどうかを示すフラグ
     *
     * @return メンテナンス中の場合はtrue
     */
    public boolean isMaintenance() {
        // The constant is the receiver, so a null flag gives false rather than an exception. A
        // flag of "1" gives true, while "0", any other text, or a missing maintenance section
        // gives false.
        return MAINTENANCE_ON.equalsIgnoreCase(getMaintenanceFlag());
    }

    /**
     * メンテナンスフラグ
     *
     * @return メンテナンスフラグ
     */
    public String getMaintenanceFlag() {
        // Returns "0" when the section existed without a flag. Returns null when the section was
        // absent, not a JSON object, or failed to convert.
        return mMaintenanceInfo != null ? mMaintenanceInfo.flag : null;
    }

    /**
     * メンテナンスメッセージ
     *
     * @return メンテナンスメッセージ
     */
    public String getMaintenanceMessage() {
        return mMaintenanceInfo != null ? mMaintenanceInfo.message : null;
    }

    /**
     * スキーム情報を取得する.<br>
     * スキーム情報の値が存在しない場合はnullを返却する.<br>
     *
     * @return スキーム情報
     */
    public String getOpenSocialScheme() {
        // Null when the social_api section was absent, not a JSON object, or failed before this
        // field was set; the host and path getters follow the same rule.
        return mOpenSocialInfo != null ? mOpenSocialInfo.scheme : null;
    }

    /**
     * ホスト情報を取得する.<br>
     * ホスト情報の値が存在しない場合はnullを返却する.<br>
     *
     * @return ホスト情報
     */
    public String getOpenSocialHost() {
        return mOpenSocialInfo != null ? mOpenSocialInfo.host : null;
    }

    /**
     * エンドポイント情報を取得する.<br>
     * エンドポイント情報の値が存在しない場合はnullを返却する.<br>
     *
     * @return エンドポイント情報
     */
    public String getOpenSocialPath() {
        return mOpenSocialInfo != null ? mOpenSocialInfo.path : null;
    }

    /**
     * ローカルアプリ用APIのエンドポイント情報を保持するクラス
     */
    private static class OpenSocialInfo {
        /** スキーム情報 */
        private String scheme;
        /** エンドポイント情報 */
        private String path;
        /** ホスト情報 */
        private String host;
    }

    /**
     * メンテナンス情報を保持するクラス
     */
    private static class MaintenanceInfo {
        /** メンテナンスフラグ */
        private String flag;
        /** メンテナンスメッセージ */
        private String message;
    }
}
