/*
 * Holds the INTL server's reply to the validate-code request, parsed from JSON by the string
 * constructor. getOlgId in DmmTaskManager treats the reply as valid only when retCode is 0 and a
 * validate code is present.
 */
package com.fenvitix.dmm;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerValidateInfo implements Serializable {

    static final long serialVersionUID = 42L;

    private String validateCode = null;
    private long expireIn = -1;
    /**
     * Defaults to 5, the same value used on parse failure, so a default-constructed instance also
     * counts as a failed reply.
     */
    private int retCode = 5;
    private String msg = "";

    public ServerValidateInfo() {
    }

    public ServerValidateInfo(String jsonObject) {
        try {
            // Each get call throws JSONException if its key is missing, and "ret" is read last, so
            // a reply lacking any of the four keys ends with retCode 5 and msg "server error",
            // while fields read earlier keep their parsed values.
            JSONObject serverResponse = new JSONObject(jsonObject);
            validateCode = serverResponse.getString("code");
            expireIn = serverResponse.getLong("expires_in");
            msg = serverResponse.getString("msg");
            retCode = serverResponse.getInt("ret");
        } catch (JSONException e) {
            e.printStackTrace();
            retCode = 5;
            msg = "server error";
        }
    }

    public String getValidateCode() {
        return validateCode;
    }

    public void setValidateCode(String validateCode) {
        this.validateCode = validateCode;
    }

    public long getExpireIn() {
        return expireIn;
    }

    public void setExpireIn(long expireIn) {
        this.expireIn = expireIn;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "ServerValidateInfo{" +
                "validateCode='" + validateCode + '\'' +
                ", expireIn=" + expireIn +
                ", retCode=" + retCode +
                ", msg='" + msg + '\'' +
                '}';
    }
}
