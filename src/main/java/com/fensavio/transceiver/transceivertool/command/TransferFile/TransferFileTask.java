package com.fensavio.transceiver.transceivertool.command.TransferFile;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.DateUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * 日志文件上传任务：把任务参数 logPath 指定的文件（绝对路径，或相对于 SDK 的外部文件目录）
 * 压缩后通过上报 SDK 上传为 destName，并上报执行结果
 */
public class TransferFileTask extends TNetCommandTask {
    /**
     * Per-task archives go under this path inside the external files directory, with one
     * subdirectory per taskID.
     */
    private static final String transferDir = "/ENQSDK/transfer/";

    /**
     * The message map is copied into a new data map, so checkParamValid can add a default method
     * without changing the caller's map.
     */
    public TransferFileTask(String name, long taskID, String type, HashMap<String, String> msg, String scene) {
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.taskScene = scene;
        this.data = new HashMap<>();
        this.data.putAll(msg);
        // Every report key exists from the start with an empty value, so a report sent after an
        // early failure still has the full key set. event_id is a new random UUID for each task
        // object.
        this.result = new HashMap<>();
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("network_type", "");
        result.put("client_addr", "");
        result.put("filename", "");
        result.put("filesize", "");
        result.put("client_path", "");
        result.put("server_path", "");
        result.put("upload_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        long timeStart = System.currentTimeMillis();
        if (TaskStatus.TODO.getKey() == status) {
            status = TaskStatus.DOING.getKey();
        } else if (TaskStatus.DOING.getKey() == status || TaskStatus.REDO.getKey() == status) {
            status = TaskStatus.REDO.getKey();
        } else {
            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        try {
            // The count is raised before the limit check, so if MAX_EXECUTE_COUNT were 3, the
            // fourth call would be discarded. This return is inside the try, so the finally block
            // still records the code and the time.
            executeCount++;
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
            TransceiverManager.getInstance().refreshNetworkInfo();
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_addr", TransceiverManager.getInstance().localIp4);

            String baseDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());
            // An absolute logPath is used as is, while a relative one such as logs/a.log is
            // resolved against the external files directory.
            File logFile = new File(data.get("logPath"));
            if (!logFile.isAbsolute()) {
                logFile = new File(baseDir, data.get("logPath"));
            }
            String zipDir = baseDir + transferDir + taskID + "/";
            File zipFile = new File(zipDir, data.get("destName"));
            // The canonical-path check keeps the archive inside its task directory. With taskID 7
            // and destName ../a.zip, the archive resolves to transfer/a.zip, which does not start
            // with transfer/7/, so the task fails with ERROR_SYSTEM_IO. getCanonicalPath can throw
            // IOException, which the catch below maps to the same code.
            if (!logFile.isFile() || !FileUtil.createDirs(zipDir)
                    || !zipFile.getCanonicalPath().startsWith(new File(zipDir).getCanonicalPath() + File.separator)) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: log file [%s] can not be read or packed", taskID, logFile));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            if (!FileUtil.compress(logFile.getPath(), zipFile.getPath())) {
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                return;
            }
            // The size is taken from the compressed archive, not the source file, and it is read
            // before the upload.
            long zipSize = FileUtil.getFileSize(zipFile.getPath());
            // errorCode is the key that upload2Tdm returns, so a failed upload keeps that key
            // rather than a code chosen here.
            errorCode = ReportBase.getInstance().upload2Tdm(zipFile.getPath(), data.get("destName"),
                    data.get("url"), data.get("authCode"), data.get("method"));
            if (errorCode == ErrorCode.SUCCESS.getKey()) {
                status = TaskStatus.DONE.getKey();
                // filename reports logPath as given, not the resolved path, while client_path is
                // the archive's local path.
                result.put("filename", data.get("logPath"));
                result.put("filesize", String.valueOf(zipSize));
                result.put("client_path", zipFile.getPath());
                result.put("server_path", data.get("destName"));
                result.put("upload_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
            } else {
                status = TaskStatus.FAILED.getKey();
            }
        } catch (IOException e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
        } catch (Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(TAG, String.format("Taskid=%d Fail:\n%s", taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("Taskid=%d End ", taskID));
            // Runs on every path that entered the try, including the discard and the early failure
            // returns, so the report carries the final code and the elapsed milliseconds.
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - timeStart));
        }
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        // Only DONE, FAILED and DISCARD are sent. Switching to UPLOAD afterwards makes a repeated
        // call send nothing.
        if (status != TaskStatus.UPLOAD.getKey() && status != TaskStatus.REDO.getKey()
                && status != TaskStatus.DOING.getKey() && status != TaskStatus.TODO.getKey()) {
            ReportBase.getInstance().report2Tdm(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }

    @Override
    public boolean checkParamValid() {
        if (null == data) {
            return false;
        }
        for (String key : new String[]{"logPath", "authCode", "url", "destName"}) {
            if (data.get(key) == null || data.get(key).length() < 1) {
                return false;
            }
        }
        // A missing or empty method defaults to tdm-binary, written back into data so that
        // upload2Tdm receives it.
        if (data.get("method") == null || data.get("method").length() < 1) {
            data.put("method", "tdm-binary");
        }
        return true;
    }
}
