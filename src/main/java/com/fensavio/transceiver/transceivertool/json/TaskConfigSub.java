/*
 * Parses one task entry into a numeric taskID, a name and a msg map of string values, dropping
 * null values. Failures are logged and swallowed, so a missing key leaves taskID at 0 and name at
 * null, with no signal to the caller.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskConfigSub {
    public long taskID;
    public String name;
    public HashMap<String, String> msg = new HashMap<String, String>();

    public void parseJson (JSONObject jsonObject) {
        try {
            taskID = jsonObject.getLong("taskID");
            name = jsonObject.getString("name");

            JSONObject jo = jsonObject.getJSONObject("msg");
            Iterator<String> iter = jo.keys();

            while(iter.hasNext()) {
                String key = iter.next();

                if (!jo.isNull(key)) { //过滤掉null值
                    // getString stores numbers and booleans in their string form, for example true
                    // becomes "true".
                    msg.put(key, jo.getString(key));
                }
            }

        } catch (JSONException exp) {
            LogUtil.e(ConfigConsts.LOG_TAG, exp.toString());
        }
    }
}
