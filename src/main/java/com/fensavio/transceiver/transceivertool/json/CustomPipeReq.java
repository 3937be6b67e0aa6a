/*
 * Builds the flat JSON body for a custom-pipe report. Device facts and the openid, xid and
 * package-name identity are captured when an instance is built. The caller's custom map is merged
 * in by generatePostParam, which writes the fixed fields after the custom entries, so a custom key
 * with a fixed field's name is overwritten. The netprottype and netaccesstype values are read from
 * TransceiverManager each time the body is generated.
 */
package com.fensavio.transceiver.transceivertool.json;

import android.os.Build;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.DeviceInfoUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPipeReq {
    /**
     * Field initializers run once for each new instance, so the emulator and root checks run again
     * on every construction.
     */
    private String osType = "android";
    private String osVersion = android.os.Build.VERSION.RELEASE;
    private String brand = Build.BRAND;
    private String model = Build.MODEL;
    private String mobile_type = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
    private String isRoot = String.valueOf(DeviceInfoUtil.isRooted());
    private String openid;
    private String xid;
    private String appid;

    private HashMap<String, String> customData;

    public CustomPipeReq(HashMap<String, String> customData) {
        this.customData = customData;
        // appid comes from the game package name, not from the manager's appid field.
        this.appid = TransceiverManager.getInstance().getGamePackageName();
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
    }

    public String generatePostParam() {
        JSONObject jsonRequestSend = new JSONObject();

        try {
            // ostype is written before the custom entries, so a custom "ostype" key replaces it.
            jsonRequestSend.put("ostype", this.osType);

            JSONObject jo = new JSONObject(customData);
            Iterator<String> iter = jo.keys();

            while (iter.hasNext()) {
                String key = iter.next();

                if (!jo.isNull(key)) { //过滤掉null值
                    jsonRequestSend.put(key,jo.getString(key));
                }
            }

            for (String key : customData.keySet()) {
                jsonRequestSend.put(key, customData.get(key));
            }

            // These puts come after the custom entries, so a custom key such as "model" ends up
            // holding the device model.
            jsonRequestSend.put("osversion", this.osVersion);
            jsonRequestSend.put("brand", this.brand);
            jsonRequestSend.put("model", this.model);
            jsonRequestSend.put("mobiletype", this.mobile_type);
            jsonRequestSend.put("isroot", this.isRoot);
            jsonRequestSend.put("openid", this.openid);
            jsonRequestSend.put("xid", this.xid);
            jsonRequestSend.put("appid", this.appid);
            // Read at call time rather than in the constructor, so these reflect the network state
            // when the body is generated.
            jsonRequestSend.put("netprottype", TransceiverManager.getInstance().netprottype);
            jsonRequestSend.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        } catch (JSONException exp) {
            LogUtil.e(ConfigConsts.LOG_TAG, exp.toString());
            // Callers get null instead of a body when any put fails.
            return null;
        }
        return jsonRequestSend.toString();
    }
}
