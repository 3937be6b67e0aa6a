/*
 * Holds feature switches read from a control JSON response. parseJson takes either a wrapped reply
 * that has ret and data.switch or a bare switch object. It overwrites only the keys that are
 * present, so the rest keep their field defaults or earlier values. Each get...Available method
 * ANDs the master transceiver flag with its own flag, so turning transceiver off disables every
 * feature at once.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlConfig {

    //各功能开关 false 为关闭，true 为打开
    // transceiver && xxx 的值为true 时该功能可用

    private boolean transceiver = true; //总开关，关闭后所有功能均不可用
    private boolean transceiverTask = true;
    private boolean transceiverSignalpipe = true;
    private boolean transceiverLocalTask = true;
    /**
     * This switch and those below it start off false, so they stay off until control data turns
     * them on.
     */
    private boolean transceiverLocalMonitor = false;
    private boolean transceiverNetChange = false;

    private boolean transceiverLocation = false;
    private boolean transceiverStation = false;
    private boolean transceiverDbm = false;

    private boolean transceiverWifi = false;

    /**
     * Returns false when ret is nonzero, when neither ret nor switch is present, or on any
     * JSONException; otherwise returns true. Assignments happen one by one, so switches set before
     * a failure stay set. For example, {"ret":0,"data":{"switch":{"transceiverWifi":true}}}
     * changes only transceiverWifi.
     */
    public boolean parseJson (JSONObject jsonObject) {
        JSONObject switchJSonObj = null;

        try {
            // ret is checked first, so if an object has both ret and switch at the top level, the
            // top-level switch is ignored and data.switch is used.
            if (jsonObject.has("ret")) {
                if (jsonObject.getInt("ret") != 0) {
                    return false;
                }
                // If data or data.switch is missing, getJSONObject throws JSONException, which the
                // catch below turns into false.
                switchJSonObj = jsonObject.getJSONObject("data").getJSONObject("switch");
            } else if (jsonObject.has("switch")) {
                switchJSonObj = jsonObject.getJSONObject("switch");
            } else {
                LogUtil.e(ConfigConsts.LOG_TAG, "tgpacloud has no ret or switch,parse error");
                return false;
            }

            if (switchJSonObj.has("transceiver")) {
                // A value that cannot be read as a boolean throws JSONException, which ends
                // parsing with false and keeps the switches assigned before it.
                transceiver = switchJSonObj.getBoolean("transceiver");
            }

            if (switchJSonObj.has("transceiverTask")) {
                transceiverTask = switchJSonObj.getBoolean("transceiverTask");
            }

            if (switchJSonObj.has("transceiverSignalpipe")) {
                transceiverSignalpipe = switchJSonObj.getBoolean("transceiverSignalpipe");
            }

            if (switchJSonObj.has("transceiverLocalTask")) {
                transceiverLocalTask = switchJSonObj.getBoolean("transceiverLocalTask");
            }

            if (switchJSonObj.has("transceiverLocalMonitor")) {
                transceiverLocalMonitor = switchJSonObj.getBoolean("transceiverLocalMonitor");
            }

            if (switchJSonObj.has("transceiverNetChange")) {
                transceiverNetChange = switchJSonObj.getBoolean("transceiverNetChange");
            }

            if (switchJSonObj.has("transceiverLocation")) {
                transceiverLocation = switchJSonObj.getBoolean("transceiverLocation");
            }

            if (switchJSonObj.has("transceiverStation")) {
                transceiverStation = switchJSonObj.getBoolean("transceiverStation");
            }

            if (switchJSonObj.has("transceiverDbm")) {
                transceiverDbm = switchJSonObj.getBoolean("transceiverDbm");
            }

            if (switchJSonObj.has("transceiverWifi")) {
                transceiverWifi = switchJSonObj.getBoolean("transceiverWifi");
            }

        } catch (JSONException exp) {
            LogUtil.e(ConfigConsts.LOG_TAG, exp.toString());
            return false;
        }
        return true;
    }

    /**
     * With the defaults, this returns true. After parsing {"switch":{"transceiver":false}} it
     * returns false even though transceiverTask is still true.
     */
    public boolean getTaskAvailable() {
        return transceiver && transceiverTask;
    }
    public boolean getSignalpipeAvailable() {
        return transceiver && transceiverSignalpipe;
    }
    public boolean getLocalTaskAvailable() {
        return transceiver && transceiverLocalTask;
    }
    public boolean getLocalMonitorAvailable() {
        return transceiver && transceiverLocalMonitor;
    }
    public boolean getNetChangeAvailable() {
        return transceiver && transceiverNetChange;
    }
    public boolean getLocationAvailable() {
        return transceiver && transceiverLocation;
    }
    public boolean getStationAvailable() {
        return transceiver && transceiverStation;
    }
    public boolean getDbmAvailable() {
        return transceiver && transceiverDbm;
    }
    public boolean getWifiAvailable() {
        return transceiver && transceiverWifi;
    }
}
