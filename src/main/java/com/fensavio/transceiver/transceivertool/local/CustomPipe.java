/*
 * Runs a custom pass-through local task by validating its parameters and then posting them to a
 * remote endpoint on a new thread. exceuteLocalTask returns as soon as that thread starts, so its
 * SUCCESS code only means the request was launched; the real outcome arrives later. The background
 * AsyncTask builds the request body and posts it with the timeouts from ConfigConsts. On every way
 * out of the request step, it wraps code, msg, param, data and cmd under "localTaskApi" for the
 * callback, then reports the same outcome with the elapsed time through ReportBase.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.CustomPipeReq;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * desc   : 自定义透传任务：将任务参数提交到远端，并通过回调和上报返回执行结果。
 */
public class CustomPipe implements ILocalTask{

    public CustomPipe() {
    }

    @Override
    public int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback customPipeCallback) {
        // Validation runs before any thread starts, so bad input returns its error code
        // synchronously and the callback is never called.
        int ret = checkParam(param.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }

        String urlPath = String.format("https://%s/%s",
                TransceiverManager.getInstance().BASE_URL, ConfigConsts.CUSTOMPIPE_LOCATION);

        AsyncTask task = new AsyncTask(urlPath, param, uuid, customPipeCallback);
        // No handle to the thread is kept, so the result reaches the caller only through the
        // callback and the report.
        new Thread(task).start();

        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> params) {
        // The app context must already be set on the manager, otherwise the task is refused.
        if (null == TransceiverManager.getInstance().getAppContext()) {
            LogUtil.e(ConfigConsts.LOG_TAG, "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // A missing cmdId or one shorter than two characters is rejected, so "7" fails and "07"
        // passes.
        if (params.get("cmdId") == null || params.get("cmdId").length() < 2) {
            LogUtil.e(ConfigConsts.LOG_TAG, "no cmdId");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Holds everything a single request needs so that run() can build both the callback payload
     * and the report without outside state.
     */
    private static class AsyncTask implements Runnable {
        private String _urlPath;
        private LocalTaskParam _rawData;
        private String _uuid;
        private VmpCallback _customPipeCallback;

        AsyncTask(String urlPath, LocalTaskParam rawData, String uuid, VmpCallback customPipeCallback) {
            _urlPath = urlPath;
            _rawData = rawData;
            _uuid = uuid;
            _customPipeCallback = customPipeCallback;
        }

        @Override
        public void run() {
            JSONObject transObj = new JSONObject();
            JSONObject resultObj = new JSONObject();
            // These defaults are read by the finally block, and each branch below overwrites them
            // before it is reached.
            int result = ErrorCode.SUCCESS.getKey();
            long startTime = System.currentTimeMillis();
            String msg = "";
            String data = null;
            try {
                // 刷新网络信息
                TransceiverManager.getInstance().refreshNetworkInfo();

                String requestData = new CustomPipeReq(_rawData.param).generatePostParam();
                if (null == requestData) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "generate requestData failed");
                    result = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    msg = "generate requestData failed";
                    // Returning here still runs the finally block, so this failure is passed to
                    // the callback and reported with data left null.
                    return;
                }

                HttpUtil httpUtil = new HttpUtil();
                httpUtil.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
                httpUtil.setmReadTimeout(ConfigConsts.MAX_HTTPTIME);

                data = httpUtil.post(_urlPath, requestData);
                // A null body from post is treated as no response and gets its own code, distinct
                // from a thrown exception.
                if (null == data) {
                    result = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    LogUtil.i(ConfigConsts.LOG_TAG, "response:null");
                    msg = "no response from remote svr";
                } else {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("response:%s", data));
                    msg = "";
                }
            } catch (Exception e) {
                // Any exception during refresh, request building or posting collapses into the
                // unknown-failure code, with the exception text as msg.
                result = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
            } finally {
                try {
                    resultObj.put("code", result);
                    resultObj.put("msg", msg);
                    resultObj.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    // When data is null, org.json's put leaves no "data" key in the payload.
                    resultObj.put("data", data);
                    resultObj.put("cmd", _rawData.cmd);
                    transObj.put("localTaskApi", resultObj);

                    if (_customPipeCallback != null)
                        _customPipeCallback.notifySystemInfo(transObj.toString());

                    // The elapsed time covers the network refresh, the post and the callback
                    // delivery.
                    long timeConsume = System.currentTimeMillis() - startTime;

                    HashMap<String,String> reportParam = new HashMap<>();
                    reportParam.put("type", _rawData.type);
                    reportParam.put("cmd", _rawData.cmd);
                    reportParam.put("name", _rawData.name);
                    reportParam.put("param", LocalTaskParam.generateJsonStr(_rawData));
                    reportParam.put("taskUuid", _uuid);
                    reportParam.put("invokeCode", "");
                    reportParam.put("executeCode", String.valueOf(result));
                    reportParam.put("executeTime", String.valueOf(timeConsume));
                    // 没有响应时上报空串
                    reportParam.put("executeResult", data == null ? "" : data);

                    ReportBase.getInstance().report2Tdm("localTaskApi",reportParam);

                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
