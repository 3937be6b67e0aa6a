/*
 * Reads the sandbox login reply. The superclass gets the whole reply map, and this constructor
 * then reads the nested "data" map, but only when isSuccess reports success. Each of nine values
 * is copied out as a string, and the getters return those copies. A field stays null when the
 * reply failed, when "data" is missing or not a map, or when its own key is absent or null.
 */
package com.galratix.android.api.mobile.sandbox.login;

import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiResponse;

import java.util.Map;

public class DmmSandboxLoginResponse extends DmmSandboxApiResponse {

    /**
     * Keys inside the "data" map. Two are stored under other names: "appToken" fills
     * mAppAutoLoginToken and "url" fills mErrorUrl.
     */
    private interface JsonKey {

        String MEMBER_ID = "memberId";
        String UNIQUE_ID = "uniqueId";
        String SECURE_ID = "secureId";
        String AUTO_LOGIN_TOKEN = "autoLoginToken";
        String SEND_MAIL_FLAG = "sendMailFlg";
        String LOGIN_DEVICE = "loginDevice";
        String APP_TOKEN = "appToken";
        String URL = "url";
        String GRADE = "grade";

    }

    /**
     * Every field stays null unless parseData finds a non-null value for its key.
     */
    private String mMemberId;
    private String mUniqueId;
    private String mSecureId;
    private String mAutoLoginToken;
    private String mSendMailFlag;
    private String mLoginDevice;
    private String mAppAutoLoginToken;
    private String mErrorUrl;
    private String mGrade;

    public DmmSandboxLoginResponse(Map<String, Object> responseMap) {
        super(responseMap);

        // The superclass decides whether the reply succeeded. When it did not, "data" is never
        // read and all getters return null.
        if (super.isSuccess()) {

            Object objData = responseMap.get("data");
            // instanceof is false for a null or missing "data" entry, so that case skips parsing.
            // The cast assumes String keys, which the generic type cannot check.
            if (objData instanceof Map) {
                parseData((Map<String, Object>)objData);
            }

        }

    }


    /**
     * Each value is converted with toString, so numbers and booleans become text: an Integer 12345
     * under "memberId" makes getMemberId return "12345", and a Boolean true becomes "true". A key
     * mapped to null is treated like an absent key.
     */
    private void parseData(Map<String, Object> dataMap) {

        Object objMemberId = dataMap.get(JsonKey.MEMBER_ID);
        if (objMemberId != null) {
            mMemberId = objMemberId.toString();
        }

        Object objUniqueId = dataMap.get(JsonKey.UNIQUE_ID);
        if (objUniqueId != null) {
            mUniqueId = objUniqueId.toString();
        }

        Object objSecureId = dataMap.get(JsonKey.SECURE_ID);
        if (objSecureId != null) {
            mSecureId = objSecureId.toString();
        }

        Object objAutoLoginToken = dataMap.get(JsonKey.AUTO_LOGIN_TOKEN);
        if (objAutoLoginToken != null) {
            mAutoLoginToken = objAutoLoginToken.toString();
        }

        Object objSendMailFlag = dataMap.get(JsonKey.SEND_MAIL_FLAG);
        if (objSendMailFlag != null) {
            mSendMailFlag = objSendMailFlag.toString();
        }

        Object objLoginDevice = dataMap.get(JsonKey.LOGIN_DEVICE);
        if (objLoginDevice != null) {
            mLoginDevice = objLoginDevice.toString();
        }

        Object objAppToken = dataMap.get(JsonKey.APP_TOKEN);
        if (objAppToken != null) {
            mAppAutoLoginToken = objAppToken.toString();
        }

        Object objUrl = dataMap.get(JsonKey.URL);
        if (objUrl != null) {
            mErrorUrl = objUrl.toString();
        }

        Object objGrade = dataMap.get(JsonKey.GRADE);
        if (objGrade != null) {
            mGrade = objGrade.toString();
        }

    }

    /**
     * Like every getter here, this returns the value parsed in the constructor, or null when the
     * reply failed or lacked the key.
     */
    public String getMemberId() {
        return mMemberId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public String getSecureId() {
        return mSecureId;
    }

    public String getAutoLoginToken() {
        return mAutoLoginToken;
    }

    public String getSendMailFlag() {
        return mSendMailFlag;
    }

    public String getLoginDevice() {
        return mLoginDevice;
    }

    public String getAppAutoLoginToken() {
        return mAppAutoLoginToken;
    }

    /**
     * Holds the "url" value from "data"; it is null when that key is absent.
     */
    public String getErrorUrl() {
        return mErrorUrl;
    }

    public String getGrade() {
        return mGrade;
    }

}
