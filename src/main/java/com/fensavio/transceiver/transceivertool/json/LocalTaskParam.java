/*
 * Represents a local task as type, cmd, name and a string-valued param map. parseJson fills the
 * object from JSON, and generateJsonStr writes the same four keys back. A parsed object therefore
 * round-trips, except that null params are dropped and non-string values come back as strings.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalTaskParam {
    public String type = "";
    public String cmd = "";
    public String name = "";
    public HashMap<String, String> param = new HashMap<String, String>();

    /**
     * All four keys are required; a missing one returns false, with fields read before it already
     * set. Entries are added to the existing param map, so parsing twice merges both sets of
     * params.
     */
    public boolean parseJson (JSONObject jsonObject) {
        try {
            type = jsonObject.getString("type");
            cmd = jsonObject.getString("cmd");
            name = jsonObject.getString("name");

            JSONObject jo = jsonObject.getJSONObject("param");
            Iterator<String> iter = jo.keys();

            while(iter.hasNext()) {
                String key = iter.next();

                if (!jo.isNull(key)) { //过滤掉null值
                    // getString converts non-string values, so a param of 5 is stored as "5".
                    param.put(key, jo.getString(key));
                }
            }

        } catch (JSONException exp) {
            LogUtil.e(ConfigConsts.LOG_TAG, exp.toString());
            return false;
        }
        return true;
    }

    /**
     * Static so callers can serialize any instance; it returns null if a put throws.
     */
    public static String generateJsonStr(LocalTaskParam taskParam) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", taskParam.cmd); //默认为空
            jsonObject.put("type", taskParam.type);
            jsonObject.put("name", taskParam.name);
            jsonObject.put("param", new JSONObject(taskParam.param)); //执行参数
        } catch (JSONException exp) {
            LogUtil.e(ConfigConsts.LOG_TAG, exp.toString());
            return null;
        }
        return jsonObject.toString();
    }
}
