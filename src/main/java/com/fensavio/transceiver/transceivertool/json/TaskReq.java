/*
 * Builds the JSON body for a task query. The constructor takes a snapshot of identity and network
 * fields from the TransceiverManager singleton and of device fields from Build; it fixes gameid at
 * "0" and accesstoken at empty and takes scene from the caller. generatePostParam then writes the
 * twelve fields in a fixed order. Because the values are captured at construction, a change in
 * network type afterwards is not seen, so a fresh instance is needed for each request.
 */
package com.fensavio.transceiver.transceivertool.json;

import android.os.Build;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskReq {
    private String version;
    private String openid;
    private String xid;
    private String appid;
    private String netprottype;
    private String netaccesstype;
    private String accesstoken;
    private String gameid;
    private String scene;
    private String manufacturer;
    private String model;
    private String osversion;

    /**
     * Every manager value is read here, once, rather than when the body is generated.
     */
    public TaskReq(String scene) {
        this.version = TransceiverManager.getInstance().version;
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
        this.appid = TransceiverManager.getInstance().appid;
        this.gameid = "0";
        this.scene = scene;
        this.netprottype = TransceiverManager.getInstance().netprottype;
        this.netaccesstype = TransceiverManager.getInstance().netaccesstype;
        this.accesstoken = "";
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.osversion = Build.VERSION.RELEASE;
    }

    /**
     * Writing a null value with JSONObject.put removes the key, so a null openid or xid is omitted
     * from the output instead of appearing as null. The method returns null if a put throws.
     */
    public String generatePostParam() {
        JSONObject jsonRequestSend = new JSONObject();
        try {
            jsonRequestSend.put("version", this.version);
            jsonRequestSend.put("openid", this.openid);
            jsonRequestSend.put("xid", this.xid);
            jsonRequestSend.put("appid", this.appid);
            jsonRequestSend.put("netprottype", this.netprottype);
            jsonRequestSend.put("netaccesstype", this.netaccesstype);
            jsonRequestSend.put("accesstoken", this.accesstoken);
            jsonRequestSend.put("gameid", this.gameid);
            jsonRequestSend.put("scene", this.scene);
            jsonRequestSend.put("manufacturer", this.manufacturer);
            jsonRequestSend.put("model", this.model);
            jsonRequestSend.put("osversion", this.osversion);

        } catch (JSONException exp) {
            LogUtil.e(ConfigConsts.LOG_TAG, exp.toString());
            return null;
        }
        return jsonRequestSend.toString();
    }

}
