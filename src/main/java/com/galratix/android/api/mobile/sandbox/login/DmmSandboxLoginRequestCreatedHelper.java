/*
 * Builds the POST body for the sandbox login command. The login id, password and application id
 * passed to the constructor are held until getPostParameter is called. That method packs the login
 * id, password and five fixed default values into one JSON string, then sends it under "params"
 * next to the command name and the application id. getParameter supplies no query map,
 * getResponseClass returns null, and replies are read through DmmSandboxLoginResponse.
 */
package com.galratix.android.api.mobile.sandbox.login;

import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmSandboxLoginRequestCreatedHelper extends DmmApiRequestCreatedHelper {

    /**
     * Sent as the "message" entry of the POST body, so the server sees this command name beside
     * the JSON parameters.
     */
    public static final String SANDBOX_LOGIN_COMMAND = "Auth.LoginSmartPhone";

    private static final String ENDPOINT_URL = "https://sandbox-api.example/sp/api/android/";

    /**
     * Key names used inside the JSON object sent as "params". The values in DefaultValue are sent
     * unchanged on every request, whatever the caller passes in.
     */
    private interface ApiKey {

        String LOGIN_ID = "loginId";
        String PASSWORD = "password";

        String JP_STATUS = "jpStatus";
        String IS_ADULT = "isAdult";
        String REMOTE_ADDRESS = "remoteAddress";
        String KIND = "loginKind";
        String USER_AGENT = "userAgent";
        String HTTP_ACCEPT_LANGUAGE = "httpAcceptLanguage";
        String UUID = "appTerminalId";

        interface DefaultValue {

            String JP_STATUS = "1";
            String IS_ADULT = "1";
            String REMOTE_ADDRESS = "";
            String KIND = "dmmportal";
            String HTTP_ACCEPT_LANGUAGE = "ja";

        }

    }

    /**
     * Assigned once in the constructor and read only while the POST body is built.
     */
    private String mLoginId;
    private String mPassword;

    private String mApplicationId;

    /**
     * The endpoint is fixed to ENDPOINT_URL, so callers supply only the credentials and the
     * application id.
     */
    public DmmSandboxLoginRequestCreatedHelper(String loginId, String password, String applicationId) {
        super(ENDPOINT_URL);

        mLoginId = loginId;
        mPassword = password;
        mApplicationId = applicationId;

    }


    @Override
    public String getCommand() {
        return SANDBOX_LOGIN_COMMAND;
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public Map<String, String> getParameter() {
        return null;
    }

    @Override
    public Map<String, String> getPostParameter() {

        Map<String, String> postParam = new HashMap<String, String>();

        // The login fields and defaults go into a JSONObject, not straight into the map, because
        // the server takes them as one serialized string under "params".
        JSONObject objParams = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so a null login id or password
            // leaves that key out of the JSON rather than sending a JSON null.
            objParams.put(ApiKey.LOGIN_ID, mLoginId);
            objParams.put(ApiKey.PASSWORD, mPassword);

            objParams.put(ApiKey.JP_STATUS, ApiKey.DefaultValue.JP_STATUS);
            objParams.put(ApiKey.IS_ADULT, ApiKey.DefaultValue.IS_ADULT);
            objParams.put(ApiKey.REMOTE_ADDRESS, ApiKey.DefaultValue.REMOTE_ADDRESS);
            objParams.put(ApiKey.KIND, ApiKey.DefaultValue.KIND);
            objParams.put(ApiKey.HTTP_ACCEPT_LANGUAGE, ApiKey.DefaultValue.HTTP_ACCEPT_LANGUAGE);

        } catch (JSONException e) {
            // The exception is only printed, so the keys added before the failure are still
            // serialized below.
            e.printStackTrace();
        }

        // For an application id "app1", the map holds message=Auth.LoginSmartPhone, appid=app1 and
        // params={"loginId":...,"loginKind":"dmmportal",...}; neither HashMap nor JSONObject keeps
        // insertion order.
        postParam.put("message", getCommand());
        postParam.put("appid", mApplicationId);
        postParam.put("params", objParams.toString());

        return postParam;

    }


    @Override
    public Class<? extends DmmApiResponse> getResponseClass() {
        return null;
    }

    @Override
    public Class<? extends DmmSandboxApiResponse> getSandboxResponseClass() {
        // The connection code builds the login reply from this class rather than from
        // getResponseClass.
        return DmmSandboxLoginResponse.class;
    }

}
