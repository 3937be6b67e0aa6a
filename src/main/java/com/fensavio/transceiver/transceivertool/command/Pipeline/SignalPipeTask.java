/*
 * Runs one signal-pipe command task: it checks the task status, the control-config switch, the
 * parameters and the OS level, then either turns the SDK's own debug log mode on or off, or
 * forwards the signal text as JSON to the registered game callback. The constructor pre-fills the
 * result map, executeTask fills in timing, return codes and network details, and reportResult
 * sends the map once the task has left its pending states. Both methods share status and
 * errorCode, so executeTask must run before reportResult for the report to hold real values.
 */
package com.fensavio.transceiver.transceivertool.command.Pipeline;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 信号通道功能
public class SignalPipeTask extends TNetCommandTask {
    private String TAG = ConfigConsts.LOG_TAG;

    /**
     * The task data is copied into a fresh map, so the sensitiveInfo default added by
     * checkParamValid does not touch the caller's map. Every result key is seeded with an empty
     * string, so a report always has the same fields, and event_id is a new UUID for each task
     * object.
     */
    public SignalPipeTask(String taskName, long taskId, String taskType, Map<String, String> taskData, String taskScene) {
        name = taskName;

        this.taskScene = taskScene;
        taskID = taskId;
        type = taskType;

        result = new HashMap<>();
        data = new HashMap<>();
        data.putAll(taskData);

        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskId));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("signal_name", "");
        result.put("signal_time", "");
        result.put("signal_result", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        // Returns before the try block skip the finally clause, so for those paths event_code and
        // event_total_time keep their empty placeholders.
        long beginTime = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status == TaskStatus.REDO.getKey()) {
        } else {
            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }

        // signal pipe function disabled by control config
        if (!TransceiverManager.getInstance().getControlConfig().getSignalpipeAvailable()) {
            LogUtil.d(TAG, "[SignalPipeTask.executeTask] failed,callback func is closed");
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            return;
        }

        LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", taskID, status));
        LogUtil.i(TAG, String.format("Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, data.toString()));
        String strSignalCtx = "";
        try {
            // The counter rises before the check, so with a limit of 3 the fourth call is
            // discarded. The discard and the failed checks below return inside the try, so the
            // finally clause still records their error codes.
            ++executeCount;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }

            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: CheckParamValid fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            if (!checkOSVerion()) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: CheckOSVerion fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
                return;
            }

            // 获取网络相关信息
            TransceiverManager.getInstance().refreshNetworkInfo();

            // This reads the value checkParamValid has already required to be non-null and 1 to
            // 1024 characters long.
            strSignalCtx = data.get("signal");
            if (strSignalCtx == null) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: CheckContext fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                return;
            }

            // The match ignores case, so any casing of the open-log or close-log constant takes
            // the built-in branches. Those branches never reach the game callback.
            if (strSignalCtx.compareToIgnoreCase(ConfigConsts.SDK_OPEN_LOG) == 0) {
                LogUtil.i(TAG, String.format("Taskid=%d signalName=%s:sdk openSDKLogMode execute begin ", taskID, strSignalCtx));
                long beginCfgCbTime = System.currentTimeMillis();

                int openLogRet = openSDKLogMode();

                long elapseTime = System.currentTimeMillis() - beginCfgCbTime;
                result.put("signal_time", String.valueOf(elapseTime));
                LogUtil.i(TAG, String.format("Taskid=%d signalName=%s:sdk openSDKLogMode execute end ", taskID, strSignalCtx));
                // The helper's own error code goes only into signal_result; errorCode is still
                // SUCCESS and the task still ends DONE, even if, for example, opening the log hit
                // an I/O error.
                result.put("signal_result", String.valueOf(openLogRet));
                errorCode = ErrorCode.SUCCESS.getKey();
            } else if (strSignalCtx.compareToIgnoreCase(ConfigConsts.SDK_CLOSE_LOG) == 0) {
                LogUtil.i(TAG, String.format("Taskid=%d signalName=%s:sdk closeSDKLogMode execute begin ", taskID, strSignalCtx));
                long beginCfgCbTime = System.currentTimeMillis();

                int closeLogRet = closeSDKLogMode();

                long elapseTime = System.currentTimeMillis() - beginCfgCbTime;
                result.put("signal_time", String.valueOf(elapseTime));
                LogUtil.i(TAG, String.format("Taskid=%d signalName=%s:sdk closeSDKLogMode execute end ", taskID, strSignalCtx));
                result.put("signal_result", String.valueOf(closeLogRet));
                errorCode = ErrorCode.SUCCESS.getKey();
            } else {
                // With no callback registered, ERROR_PROCESS_NO_CMD goes into both signal_result
                // and event_code, but the status below still becomes DONE.
                if (TransceiverManager.getInstance().signalPipeCallback == null) {
                    LogUtil.i(TAG, String.format("Taskid=%d Fail:game callback unregisted ", taskID));
                    result.put("signal_time", "0");
                    result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());
                    errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
                } else {
                    LogUtil.i(TAG, String.format("Taskid=%d signalCtx=%s:game callback execute begin ", taskID, strSignalCtx));
                    long beginCfgCbTime = System.currentTimeMillis();

                    // The callback receives {"signalpipe": <signal text>}, and its int return
                    // value is stored as signal_result. An exception thrown by the JSON build or
                    // by the callback goes to the catch below.
                    JSONObject json = new JSONObject();
                    json.put("signalpipe", strSignalCtx);
                    int ret = TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(json.toString());

                    long elapseTime = System.currentTimeMillis() - beginCfgCbTime;
                    result.put("signal_time", String.valueOf(elapseTime));
                    LogUtil.i(TAG, String.format("Taskid=%d signalCtx=%s:game callback execute end ", taskID, strSignalCtx));
                    result.put("signal_result", String.valueOf(ret));
                    errorCode = ErrorCode.SUCCESS.getKey();
                }
            }

            // These fields are filled only on the success path, after refreshNetworkInfo, so a
            // failed task reports them empty.
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("signal_name", strSignalCtx);

            status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            // Any unexpected exception turns the task FAILED with an unknown-failure code; the
            // finally clause still records it.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(TAG, String.format("Taskid=%d Fail:%s ", taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("Taskid=%d End ", taskID));
            // This runs for every path that entered the try, so event_code holds whichever
            // errorCode was set last.
            result.put("event_code", String.valueOf(errorCode));
            long endTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(endTime - beginTime));
        }
    }

    @Override
    public boolean checkParamValid() {
        if (null == data) {
            return false;
        }

        if (!data.containsKey("type")) {
            return false;
        }

        if (!data.containsKey("signal") || data.get("signal") == null) {
            return false;
        } else {
            String signalCtxStr = data.get("signal");
            if (signalCtxStr.length() < 1 || signalCtxStr.length() > 1024) {
                return false;
            }
        }

        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }

        return true;
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        if (status == TaskStatus.UPLOAD.getKey()) {
        } else if (status == TaskStatus.REDO.getKey()
                || status == TaskStatus.DOING.getKey() || status == TaskStatus.TODO.getKey()) {
        } else {
            ReportBase.getInstance().report2Tdm(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }


    private boolean checkOSVerion() {
        return Build.VERSION.SDK_INT >= ConfigConsts.MIN_OSVERSON;
    }


    // 打开SDK日志模式, 创建日志文件
    private int openSDKLogMode() {
        // Without an application context no path can be built, so the method returns
        // ERROR_DATA_INIT_INVALID and creates nothing.
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try {
            String logDirPath = FileUtil.getExFileDir(context);
            // The log file path is <external files dir>/ENQSDK/<DEBUG_LOG_FILE>. The directory is
            // created before the file so that the file can be created inside it.
            String logfilePath = String.format("%s/ENQSDK/%s", logDirPath, ConfigConsts.DEBUG_LOG_FILE);

            String sdkDirPath = String.format("%s/ENQSDK/", logDirPath);
            FileUtil.createDirs(sdkDirPath);
            FileUtil.createFile(logfilePath);

            // The level is raised to VERBOSE only when LogUtil accepts the file. Otherwise the
            // method still reports SUCCESS without changing the level.
            if (LogUtil.checkDebugLogFile(logfilePath)) {
                LogUtil.d(TAG, "found log file. logfile path: " + logfilePath);
                LogUtil.setLevel(Log.VERBOSE);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }

        LogUtil.i(TAG, "开启SDK日志模式成功");
        return ErrorCode.SUCCESS.getKey();
    }

    // 关闭SDK日志模式, 删除日志文件
    private int closeSDKLogMode() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null) {
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        try {
            // This builds the same path as openSDKLogMode, so closing removes the file that
            // opening created.
            String filePath = String.format("%s/ENQSDK/%s", FileUtil.getExFileDir(context), ConfigConsts.DEBUG_LOG_FILE);

            File file = new File(filePath);
            if (file.exists()) {
                // The boolean returned by delete is ignored, so a file that cannot be deleted
                // still leads to SUCCESS.
                file.delete();
            }

            // LogUtil's log modes are closed whether or not a log file existed.
            LogUtil.closeAllLogMode();
            Log.i(TAG, "关闭SDK日志模式成功");
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

}
