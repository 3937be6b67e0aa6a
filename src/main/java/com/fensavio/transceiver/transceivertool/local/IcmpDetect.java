/*
 * Checks ping parameters, then runs the system ping command on a background thread and reports
 * round-trip statistics for one host. checkParam stores host, count, size, timeout and interval in
 * fields of this object. The AsyncTask reads those fields when it runs, not when it is created.
 * The task resolves the host, runs ping or ping6, turns the reply times into min, max, average and
 * loss rate, and sends them as JSON under "localTaskApi" to the callback and as a flat string map
 * to ReportBase.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class IcmpDetect implements ILocalTask {
    /**
     * Returns as soon as the thread is started, so the ping result reaches the caller only through
     * the callback. A failed check returns its error code and starts no thread.
     */
    public int exceuteLocalTask(LocalTaskParam localTaskParam,String uuid,VmpCallback customCallback)
    {
        int ret = this.checkParam(localTaskParam.param);
        if(ret != ErrorCode.SUCCESS.getKey())
        {
            return ret;
        }
        AsyncTask rbt = new AsyncTask(localTaskParam,uuid,customCallback);
        new Thread(rbt).start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Does the probing and reporting off the caller's thread; on success, on a null ping result
     * and on an exception it sends one callback message and one report.
     */
    private class AsyncTask implements Runnable{
        AsyncTask(LocalTaskParam inRawData,String uuid,VmpCallback callback)
        {
            _rawData = inRawData;
            _uuid = uuid;
            _customCallback = callback;
        }
        private LocalTaskParam _rawData;
        private VmpCallback _customCallback;
        private String _uuid;
        /**
         * Stays SUCCESS unless the ping result is null or an exception is caught.
         */
        private int _resCode = ErrorCode.SUCCESS.getKey();
        @Override
        public void run() {
            JSONObject root = new JSONObject();
            JSONObject localTaskApiObj = new JSONObject();
            JSONObject localTaskApiData = new JSONObject();
            long startTime = System.currentTimeMillis();

            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                // Only the length of this array is used, as the ping packet size.
                byte[] bytes = new byte[size];
                // A name that cannot be resolved throws here and goes to the catch block, which
                // reports ERROR_TASK_FAIL_UNKNOWN.
                InetAddress addr = InetAddress.getByName(host);
                String hostAdd = addr.getHostAddress();
                String result = pingBySystem(hostAdd, bytes, count, interval, timeout);

                // A null result carries no data, so localTaskApiData stays empty in the report.
                if(result == null)
                {
                    LogUtil.e(ConfigConsts.LOG_TAG,"detect failed response:null");
                    _resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                }
                else {
                    // "12.3;15.1;" splits into "12.3" and "15.1" because trailing empty strings
                    // are dropped; an empty result (no replies) gives one empty string, which the
                    // length check skips.
                    String[] resultSet = result.split(";");
                    float total = 0;
                    int successCount = 0;
                    float min = 0;
                    float max = 0;
                    for (String str : resultSet) {
                        if(str.length() >= 1)
                        {
                            float f = Float.parseFloat(str);
                            successCount++;
                            // Zero marks min as not yet set. For times 12.3, 15.1 and 9.8 this
                            // gives min 9.8, max 15.1 and avg 37.2/3 = 12.4.
                            if(min > f || min == 0) min = f;
                            if(max < f) max = f;
                            total += f;

                        }
                    }
                    float avg = 0;
                    if(successCount != 0)   avg = total/successCount;
                    int lossRate = 0;
                    // Integer percent, rounded down: count 3 with 2 replies gives (1*100)/3 = 33.
                    if(count != 0) lossRate = ((count-successCount)*100)/count;

                    // Every statistic is stored as a string.
                    localTaskApiData.put("ip",addr.getHostAddress());
                    localTaskApiData.put("raw_info",result);
                    localTaskApiData.put("min_rtt",String.valueOf(min));
                    localTaskApiData.put("max_rtt",String.valueOf(max));
                    localTaskApiData.put("avg_rtt",String.valueOf(avg));
                    localTaskApiData.put("pkg_loss_rate",String.valueOf(lossRate));
                    localTaskApiData.put("send_pkg",String.valueOf(count));
                    localTaskApiData.put("rece_pkg",String.valueOf(successCount));
                    LogUtil.i(ConfigConsts.LOG_TAG,String.format("remote server response:%s", result));
                }
            }
            catch (Exception e) {
                // The exception text becomes the message; data holds whatever was put before the
                // failure, often nothing.
                LogUtil.e(ConfigConsts.LOG_TAG,String.format("Exceptin:%s\n",e.toString()));
                String msg =  e.toString();
                _resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                // Builds the same callback message and report as the normal path below, then
                // returns so that path does not also report.
                try {
                    localTaskApiObj.put("code", _resCode);
                    localTaskApiObj.put("msg", msg);
                    localTaskApiObj.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    localTaskApiObj.put("data", localTaskApiData);
                    localTaskApiObj.put("cmd", _rawData.cmd);
                    root.put("localTaskApi", localTaskApiObj);
                    if(_customCallback != null) _customCallback.notifySystemInfo(root.toString());

                    // Duration runs from the start of run(), so it includes name lookup and the
                    // whole ping.
                    long endTime = System.currentTimeMillis();
                    long duration = endTime - startTime;
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("type", _rawData.type);
                    data.put("cmd", _rawData.cmd);
                    data.put("name", _rawData.name);
                    data.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    data.put("taskUuid", _uuid);
                    data.put("invokeCode", "");
                    data.put("executeCode", String.valueOf(_resCode));
                    data.put("executeTime", String.valueOf(duration));
                    data.put("executeResult", localTaskApiData.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", data);
                } catch (Exception e1) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exceptin:%s", e1.toString()));
                    e1.printStackTrace();
                }
                return;
            }
            // Normal path, reached both on success and on a null ping result.
            try {
                localTaskApiObj.put("code", _resCode);
                String msg = "";
                // The message stays empty on success; the only other code possible here is the
                // null-result code, which gets this fixed text.
                if(_resCode != ErrorCode.SUCCESS.getKey())  msg = "detect failed response:null";
                localTaskApiObj.put("msg", msg);
                localTaskApiObj.put("param", LocalTaskParam.generateJsonStr(_rawData));
                localTaskApiObj.put("data", localTaskApiData);
                localTaskApiObj.put("cmd", _rawData.cmd);
                root.put("localTaskApi", localTaskApiObj);
                if(_customCallback != null) _customCallback.notifySystemInfo(root.toString());

                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("type", _rawData.type);
                data.put("cmd", _rawData.cmd);
                data.put("name", _rawData.name);
                data.put("param", LocalTaskParam.generateJsonStr(_rawData));
                data.put("taskUuid", _uuid);
                data.put("invokeCode", "");
                data.put("executeCode", String.valueOf(_resCode));
                data.put("executeTime", String.valueOf(duration));
                data.put("executeResult", localTaskApiData.toString());
                ReportBase.getInstance().report2Tdm("localTaskApi", data);

            }
            catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG,String.format("Exceptin:%s",e.toString()));
                e.printStackTrace();
                return;
            }
        }

        // Runs the system ping and returns the reply times, each followed by ';', or null when the
        // ping cannot run or its output cannot be read
        private String pingBySystem(String address, byte[] data, int count, int interval, int timeout)
        {
            Process process = null;
            String result = "";
            StringBuilder logStr = new StringBuilder();
            InputStreamReader ir = null;
            LineNumberReader input = null;

            List<String> cmdList = new ArrayList<>();
            String cmdType = "ping";
            // getHostAddress gives an IPv6 literal with colons, so such addresses use ping6.
            if(address.contains(":"))
            {
                cmdType = "ping6";
            }

            cmdList.add(cmdType);
            cmdList.add("-c");
            cmdList.add(String.valueOf(count));
            cmdList.add("-s");
            cmdList.add(String.valueOf(data.length));
            cmdList.add("-i");
            // ping takes the interval in seconds: 200 ms becomes "0.2".
            cmdList.add(String.valueOf(((float)interval)/1000));   //最大值不能大于1.5秒
            cmdList.add("-w");
            // Whole-second deadline for the run: timeout 1000 and count 3 give 3; the integer
            // division makes timeout 500 with count 1 give 0.
            cmdList.add(String.valueOf(timeout*count/1000));
            cmdList.add(address);

            try {
                // The arguments are passed as an array, so no shell parses them.
                process = Runtime.getRuntime().exec(cmdList.toArray(new String[0]));
                // Standard error is read to its end first, then standard output; lines from both
                // are logged and parsed the same way.
                ir = new InputStreamReader(process.getErrorStream());
                input = new LineNumberReader(ir);

                String str = "";
                while ((str = input.readLine()) != null){
                    LogUtil.i(ConfigConsts.LOG_TAG, str);
                    logStr.append(str);
                    logStr.append("\n");
                    // Only reply lines contain all three markers: "icmp_seq=1 ttl=54 time=12.3 ms"
                    // adds "12.3;" to the result.
                    if(str.contains("icmp_seq=") && str.contains("ttl=") && str.contains("time=")){
                        result += str.split("time=")[1].split(" ")[0]+";";
                    }
                }

                ir = new InputStreamReader(process.getInputStream());
                input = new LineNumberReader(ir);

                while ((str = input.readLine()) != null){
                    logStr.append(str);
                    logStr.append("\n");
                    LogUtil.i(ConfigConsts.LOG_TAG, str);
                    if(str.contains("icmp_seq=") && str.contains("ttl=") && str.contains("time=")){
                        result += str.split("time=")[1].split(" ")[0]+";";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
                // Any exception discards the times collected so far and returns null.
                result = null;
            } finally {
                // Only the most recent reader pair is referenced here; the first reader pair is
                // replaced when standard output is read.
                try {
                    if(ir != null)  ir.close();
                    if(process != null) process.destroy();
                    if(input != null)  input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Returns SUCCESS or an error code and stores valid values in the fields. Missing count and
     * size are written into the given map as defaults, so the caller's map is changed. A host
     * shorter than four characters is rejected.
     */
    public int checkParam(HashMap<String,String> extraData)
    {
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(ConfigConsts.LOG_TAG,"please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if(extraData == null)
        {
            LogUtil.e(ConfigConsts.LOG_TAG,"extraData is null");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if (extraData.get("host") == null || extraData.get("host").length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        host = extraData.get("host");

        try{
            // An absent count defaults to 1, not to the field's initial 3; only 1 to 200 is
            // accepted.
            if(!extraData.containsKey("count")) extraData.put("count","1");
            int _count = Integer.parseInt(extraData.get("count"));
            if(_count > 200 || _count < 1){
                LogUtil.e(ConfigConsts.LOG_TAG,"invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            count = _count;
        }
        catch (Exception e){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try{
            if(!extraData.containsKey("size")) extraData.put("size",String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
            int _size = Integer.parseInt(extraData.get("size"));
            // Payload size must be 16 to 1472 bytes.
            if(_size > 1472 || _size < 16){
                LogUtil.e(ConfigConsts.LOG_TAG,"invalid size");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            size = _size;
        }
        catch (Exception e){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid size");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try{
            // Optional: a missing or non-numeric value throws, is caught, and leaves the field
            // unchanged; values outside 2 to 999 are ignored without error.
            int _timeout = Integer.parseInt(extraData.get("timeout"));
            if(_timeout < 1000 && _timeout > 1){
                timeout = _timeout;
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }

        try{
            // Same rule as timeout, with 2 to 1499 accepted.
            int _interval = Integer.parseInt(extraData.get("interval"));
            if(_interval < 1500 && _interval > 1){
                interval = _interval;
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * These values stay on the object between calls, so a timeout or interval left out of a later
     * call keeps the value from an earlier one.
     */
    String host = "";
    int count = 3;
    int size = 32;
    int timeout = 1000;
    int interval = 200;

}
