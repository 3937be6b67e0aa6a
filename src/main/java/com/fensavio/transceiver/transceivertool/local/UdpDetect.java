/*
 * Runs a UDP round-trip probe against a host as a local task. exceuteLocalTask calls checkParam,
 * which copies host, port, count, timeout and content into instance fields, and then starts the
 * inner AsyncTask on a new thread. That task resolves the host, sends the packets through
 * NetUtil.sendUDPClient, and turns the returned per-packet strings into minimum, maximum and
 * average RTT plus a loss rate. It then builds a JSON result, hands it to the callback and reports
 * it. The thread reads the shared fields, so checkParam must succeed before the task starts.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * udp link detect
 */
public class UdpDetect implements ILocalTask {
    String host;
    /**
     * checkParam rejects a missing port or one outside 1..65535, so a successful check always
     * replaces this default.
     */
    int port = 80;
    /**
     * When the count key is absent, checkParam inserts "1", so this default of 3 is replaced by 1
     * rather than used.
     */
    int count = 3;
    // default timeout
    int timeout = 200;
    // default content
    String content = "123";

    @Override
    public int exceuteLocalTask(LocalTaskParam localTaskParam,
                                  String taskUuid, VmpCallback callback) {

        // Validation fills the fields AsyncTask reads, so it must run first; on failure no thread
        // starts and the error code goes back to the caller.
        int ret = checkParam(localTaskParam.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }
        UdpDetect.AsyncTask asyncTask = new UdpDetect.AsyncTask(localTaskParam, taskUuid, callback);
        // The thread runs detached, so SUCCESS here only means the parameters were accepted; the
        // probe outcome arrives later through the callback.
        new Thread(asyncTask).start();
        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> param) {
        // Refuses to run until TransceiverManager has an application context.
        if (TransceiverManager.getInstance().getAppContext() == null){
            LogUtil.e(ConfigConsts.LOG_TAG,"please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if (param.get("host") == null || param.get("host").length() < 4){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        this.host = param.get("host");

        try {
            // A missing port makes parseInt receive null and throw, which the catch below turns
            // into ERROR_PARAM_TASK_INVALID.
            int tmpPort = Integer.parseInt(param.get("port"));
            if (tmpPort > 65535 || tmpPort < 1){
                LogUtil.e(ConfigConsts.LOG_TAG,"invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.port = tmpPort;
        }catch (Exception ex){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            if (!param.containsKey("count")){
                // Writes the default into the caller's map, so later readers of this param see
                // count as "1".
                param.put("count","1");
            }
            int tmpCount = Integer.parseInt(param.get("count"));
            if (tmpCount > 200 || tmpCount < 1){
                LogUtil.e(ConfigConsts.LOG_TAG,"invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.count = tmpCount;
        }catch (Exception ex){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // Timeout is optional: a missing or non-numeric value is caught and ignored, and a
            // value outside 2..1499 keeps 200; for example, 1500 leaves the timeout at 200.
            int tmpTimeout = Integer.parseInt(param.get("timeout"));
            if (tmpTimeout < 1500 && tmpTimeout > 1){
                this.timeout = tmpTimeout;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // not set timeout
        }

        // Content is required and must be 2 to 60000 characters long.
        if (param.get("content") == null || param.get("content").length() < 2 || param.get("content").length() > 60000){
            LogUtil.e(ConfigConsts.LOG_TAG,"invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        this.content = param.get("content");

        return ErrorCode.SUCCESS.getKey();
    }
    
    /**
     * The class is non-static, so run reads host, port, count, content and timeout from the
     * enclosing UdpDetect when the thread executes.
     */
    private class AsyncTask extends Object implements Runnable {
        private LocalTaskParam _rawData;
        private String _uuid;
        private VmpCallback _customCallback;
        /**
         * Stays SUCCESS unless the response is null or an exception is thrown.
         */
        private int _resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam localTaskParam ,String taskUuid, VmpCallback callback) {
            _rawData = localTaskParam;
            _uuid = taskUuid;
            _customCallback = callback;
        }

        @Override
        public void run() {
            JSONObject resRoot = new JSONObject();
            JSONObject resContent = new JSONObject();
            JSONObject resData = new JSONObject();
            String reason = "";
            long beginTime = System.currentTimeMillis();
            try{
                // refresh net status first
                TransceiverManager.getInstance().refreshNetworkInfo();
                // If name resolution fails, it throws; the catch below records
                // ERROR_TASK_FAIL_UNKNOWN with the exception text as the message.
                InetAddress ia = InetAddress.getByName(host);

                ArrayList<String> arrayRet = NetUtil.sendUDPClient(ia.getHostAddress(),String.valueOf(port), count, content, timeout);
                // On a null result, data stays an empty object and the code becomes
                // ERROR_HTTP_RESP_NULL.
                if (arrayRet == null){
                    LogUtil.e(ConfigConsts.LOG_TAG,"remote server response:null");
                    _resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    reason = "no response from remote svr";
                }else{
                    // count the result
                    float min = 0, max = 0, avg = 0, sum = 0;
                    int rece_pkg = 0;
                    for ( String value : arrayRet){
                        int len = value.length();
                        // Empty entries and "0" count as lost packets. Any other entry is parsed
                        // as an RTT, and a non-numeric one throws into the catch.
                        if (len >= 1 && value.compareToIgnoreCase("0") != 0){
                            float curVal = Float.parseFloat(value);
                            rece_pkg++;
                            // min starts at 0 and 0 means not yet set; for example, entries 12, 0
                            // and 8 give min 8, max 12, sum 20, rece_pkg 2 and avg 10.
                            if(min > curVal || min == 0){
                                min = curVal;
                            }
                            if(max < curVal){
                                max = curVal;
                            }
                            sum = sum + curVal; 
                        }
                    }
                    if (rece_pkg != 0){
                        avg = sum / rece_pkg;
                    }
                    // get lose
                    int lose = count == 0 ? 0 : (((count - rece_pkg) *100)/count);
                    
                    // get raw data
                    String rawData = "";
                    // Joins every entry, lost ones included, each followed by a semicolon, giving
                    // "12;0;8;".
                    for (String value : arrayRet){
                        rawData = String.format("%s%s;", rawData, value);
                    }

                    resData.put("ip", ia.getHostAddress());
                    resData.put("raw_info", rawData);
                    resData.put("min_rtt", String.valueOf(min));
                    resData.put("max_rtt", String.valueOf(max));
                    resData.put("avg_rtt", String.valueOf(avg));
                    resData.put("pkg_loss_rate", String.valueOf(lose));
                    resData.put("send_pkg", String.valueOf(count));
                    resData.put("rece_pkg", String.valueOf(rece_pkg));

                    LogUtil.i(ConfigConsts.LOG_TAG,String.format("remote server response:%s",arrayRet));
                }
            }catch(Exception ex){
                _resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                reason = ex.toString();
                LogUtil.e(ConfigConsts.LOG_TAG,String.format("Exception:%s", ex.toString()));
            }finally{
                // Runs on success, on a null response and on an exception, so the callback and the
                // report always happen, with an empty data object on failure. Errors here are only
                // logged so they never escape the thread.
                try{
                    resContent.put("code", _resCode);
                    resContent.put("msg", reason);
                    resContent.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    resContent.put("data", resData);
                    resContent.put("cmd", _rawData.cmd);
                    resRoot.put("localTaskApi", resContent);

                    if (_customCallback != null){
                        _customCallback.notifySystemInfo(resRoot.toString());
                    }

                    // do report
                    long invokeTime = System.currentTimeMillis() - beginTime;
                    HashMap<String,String> reportParam = new HashMap<String,String>();
                    reportParam.put("type",_rawData.type);
                    reportParam.put("cmd",_rawData.cmd);
                    reportParam.put("name",_rawData.name);
                    reportParam.put("param",LocalTaskParam.generateJsonStr(_rawData));
                    reportParam.put("taskUuid",_uuid);
                    reportParam.put("invokeCode","");
                    // The task outcome travels in executeCode, while invokeCode is left empty.
                    reportParam.put("executeCode",String.valueOf(_resCode));
                    reportParam.put("executeTime",String.valueOf(invokeTime));
                    reportParam.put("executeResult",resData.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi",reportParam);
                }catch(Exception ex){
                    LogUtil.e(ConfigConsts.LOG_TAG,String.format("Exception:%s", ex.toString()));
                    ex.printStackTrace();
                }
            }
        }
    }
    
}
