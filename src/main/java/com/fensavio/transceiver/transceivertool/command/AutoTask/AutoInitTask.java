package com.fensavio.transceiver.transceivertool.command.AutoTask;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.DetectNet.BoceTask;
import com.fensavio.transceiver.transceivertool.command.DetectNet.HttpBoceTask;
import com.fensavio.transceiver.transceivertool.command.DetectNet.PingTask;
import com.fensavio.transceiver.transceivertool.command.DetectNet.TracertTask;
import com.fensavio.transceiver.transceivertool.command.Pipeline.SignalPipeTask;
import com.fensavio.transceiver.transceivertool.command.SysLog.SysLogTask;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.command.TransferFile.TransferFileTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.json.TaskConfig;
import com.fensavio.transceiver.transceivertool.json.TaskConfigSub;
import com.fensavio.transceiver.transceivertool.json.TaskReq;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Queries the cloud task service for the current scene and queues each returned sub-task as its
 * concrete task type.
 */
public class AutoInitTask extends TNetCommandTask {

    /**
     * Copies msg into a new map, so later changes to the caller's map do not reach this task. A
     * null msg throws here.
     */
    public AutoInitTask(String name, long id_, String type, HashMap<String, String> msg,String scene) {
        this.name = name;
        this.taskScene =scene;
        taskID = id_;
        this.type = type;
        this.data = new HashMap<>();
        this.data.putAll(msg);
        this.result = new HashMap<>();
        this.result.put("response_code", "");
        this.result.put("taskScene", scene);
    }

    @Override
    public boolean checkParamValid() {
        return true;
    }

    @Override
    public void executeTask() {
        executeCount ++;
        if(executeCount > ConfigConsts.MAX_EXECUTE_COUNT){
            LogUtil.e(TAG, String.format(Locale.getDefault(), "Taskid=%d Discard: it has run %d times",taskID,executeCount));
            status = TaskStatus.DISCARD.getKey();
            errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
            return;
        }

        //开始执行
        long startTime = System.currentTimeMillis();
        long ldnsTime = 0;
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status != TaskStatus.DOING.getKey() && status != TaskStatus.REDO.getKey()) {
            LogUtil.e(TAG, String.format(Locale.getDefault(), "Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        } else {
            status = TaskStatus.REDO.getKey();
        }
        LogUtil.i(TAG, String.format(Locale.getDefault(), "taskid=%d status=%d type=%s msg=%s",taskID,status, type, data.toString()));
        //检查参数的合法性
        if (!checkParamValid()) {
            errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
            return;
        }

        //刷新网络信息
        TransceiverManager.getInstance().refreshNetworkInfo();

        //构造云端任务查询的url和请求参数
        TaskReq taskReq = new TaskReq(taskScene);
        String url = String.format("https://%s/%s", TransceiverManager.getInstance().BASE_URL, ConfigConsts.TASK_LOCATION);
        String request_info_str = taskReq.generatePostParam();
        if (request_info_str == null) {
            LogUtil.e(TAG, String.format(Locale.getDefault(), "Taskid=%d Failed,generate request info failed ", taskID));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        } else {
            LogUtil.i(TAG, String.format(Locale.getDefault(), "Taskid=%d  request_info:%s ", taskID, request_info_str));
            // Only a null HTTP response leaves the task in REDO for another attempt. A parse
            // failure is final.
            if (queryTaskFromCloud(url, request_info_str)) {
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            } else {
                // Relies on queryTaskFromCloud setting errorCode before it returns false.
                if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                    status = TaskStatus.REDO.getKey();
                    LogUtil.e(TAG, String.format(Locale.getDefault(), "Taskid=%d Failed,response info is null ", taskID));
                } else {
                    status = TaskStatus.FAILED.getKey();
                    LogUtil.e(TAG, String.format(Locale.getDefault(), "Taskid=%d Failed,parse response info failed ", taskID));
                }
            }
        }
        // The result fields below are written whether the query succeeded or failed, so a failed
        // run still reports its timing and errorCode.
        long cost_time = (System.currentTimeMillis() - startTime);
        LogUtil.i(TAG, String.format(Locale.getDefault(), "process done,cost %dms,errorCode=%d",cost_time, errorCode));

        //调整为TDM格式相同的数据结构
        result.put("task_num", String.valueOf(TransceiverManager.getInstance().getTaskListSize()));
        result.put("ldns_time", String.valueOf(ldnsTime));
        // ldnsTime is always 0 here, so http_time always equals event_total_time.
        result.put("http_time", String.valueOf(cost_time - ldnsTime));
        result.put("event_code", String.valueOf(errorCode));
        result.put("event_total_time", String.valueOf(cost_time));

        //设置最近一次的云端查询任务时间
        TransceiverManager.getInstance().lastQueryTaskCloudTime = System.currentTimeMillis();
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);

        // Reports only from a terminal state (DONE, FAILED, DISCARD). It then moves to UPLOAD so
        // the same result is never sent twice.
        if ((status != TaskStatus.UPLOAD.getKey()) &&
                status != TaskStatus.REDO.getKey() &&
                status != TaskStatus.DOING.getKey() &&
                status != TaskStatus.TODO.getKey()) {
            //使用TDM上报
            ReportBase.getInstance().report2Tdm(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }

    /**
     * Returns true only when a response arrived and parsed without an exception. On false,
     * errorCode says which of the two failed.
     */
    private boolean queryTaskFromCloud(String url, String request_info) {
        TaskConfig task = new TaskConfig();
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
        httpUtil.setmReadTimeout(ConfigConsts.MAX_HTTPSTIME);
        String response = httpUtil.post(url, request_info);

        //解析taskSvr响应
        LogUtil.i(TAG, String.format("taskSvr response:%s", response));
        if (response != null) {
            try {
                task.parseJson(new JSONObject(response));
                // response_code and localIp4 are set before the sub-task loop, so they keep these
                // values even if a later sub-task throws.
                result.put("response_code", String.valueOf(task.code));
                TransceiverManager.getInstance().localIp4 = task.ip;
                // Caps the number of queued sub-tasks at MAX_TASK_NUM. For example, 12 returned
                // with a cap of 10 queues only the first 10. A null task list throws and is
                // treated as a parse failure.
                int maxTask = Math.min(task.task.size(),ConfigConsts.MAX_TASK_NUM);
                for (TaskConfigSub subTask : task.task.subList(0,maxTask)) {
                    //按任务名称构造对应任务，加入任务列表
                    if (subTask.name.compareToIgnoreCase("log") == 0) {
                        TransceiverManager.getInstance().addTaskList(-1, new TransferFileTask(subTask.name, subTask.taskID, "log", subTask.msg, taskScene));
                    } else if (subTask.name.compareToIgnoreCase("signal") == 0) {
                        TransceiverManager.getInstance().addTaskList(-1, new SignalPipeTask(subTask.name, subTask.taskID, "signal", subTask.msg, taskScene));
                    } else if (subTask.name.compareToIgnoreCase("syslog") == 0) {
                        TransceiverManager.getInstance().addTaskList(-1, new SysLogTask(subTask.name, subTask.taskID, "syslog", subTask.msg, taskScene));
                    } else if (subTask.name.compareToIgnoreCase("ping") == 0) {
                        TransceiverManager.getInstance().addTaskList(-1, new PingTask(subTask.name, subTask.taskID, "ping", subTask.msg, taskScene));
                    } else if (subTask.name.compareToIgnoreCase("boce") == 0) {
                        TransceiverManager.getInstance().addTaskList(-1, new BoceTask(subTask.name, subTask.taskID, "boce", subTask.msg, taskScene));
                    } else if (subTask.name.compareToIgnoreCase("httpboce") == 0) {
                        TransceiverManager.getInstance().addTaskList(-1, new HttpBoceTask(subTask.name, subTask.taskID, "httpboce", subTask.msg, taskScene));
                    } else if (subTask.name.compareToIgnoreCase("tracert") == 0) {
                        TransceiverManager.getInstance().addTaskList(-1, new TracertTask(subTask.name, subTask.taskID, "tracert", subTask.msg, taskScene));
                    } else {
                        LogUtil.i(TAG, String.format("unsupport task type %s", subTask.name));
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Parse Remote response Fail!");
                e.printStackTrace();
                errorCode = ErrorCode.ERROR_DATA_INIT_PARSE.getKey();
                return false;
            }
        } else {
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            return false;
        }

        return true;
    }
}
