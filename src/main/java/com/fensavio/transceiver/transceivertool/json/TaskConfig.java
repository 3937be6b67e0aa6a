/*
 * Parses a task-query reply into code, message, ip and a list of TaskConfigSub entries. Errors are
 * only logged, so callers cannot tell a failure from a success: code stays -1 if its key is
 * missing, and fields read before an error remain set.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskConfig {
    public int code = -1;
    public String message = "";
    public String ip = "";
    public List<TaskConfigSub> task = new ArrayList<TaskConfigSub>();

    public void parseJson (JSONObject jsonObject) {
        try {
            code = jsonObject.getInt("code");
            message = jsonObject.getString("message");
            ip = jsonObject.getString("ip");

            JSONArray taskJSONArray = jsonObject.getJSONArray("task");

            for (int i = 0; i < taskJSONArray.length(); i++) {
                TaskConfigSub temp = new TaskConfigSub();
                // Each element must be a JSON object. A sub-entry that fails to parse catches its
                // own error and is still added, holding whatever fields it read.
                temp.parseJson((JSONObject)taskJSONArray.get(i));

                task.add(temp);
            }

        } catch (JSONException exp) {
            LogUtil.e(ConfigConsts.LOG_TAG, exp.toString());
        }
    }
}
