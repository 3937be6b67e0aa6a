package com.fensavio.transceiver.transceivertool.command;

import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;

import java.util.HashMap;

/**
 * Base of every queued command task. Subclasses own the status state machine, the result map that
 * reportResult sends, and the per-task execution count.
 */
public abstract class TNetCommandTask {
    public String TAG = ConfigConsts.LOG_TAG;

    public int status = TaskStatus.TODO.getKey();//状态机
    public long taskID = 0;                   //task  id
    public String name = "";                  //task  name
    public String type = "";                  //task  type
    public HashMap<String, String> data = null;  //任务参数  key value 对
    public HashMap<String, String> result = null;  //执行结果  key value 对
    /**
     * Incremented on every executeTask call, including retries, so a task left in REDO is
     * discarded once it passes the limit.
     */
    public int executeCount = 0;        //任务执行次数，针对每个任务有最大的执行次数限制
    public int errorCode = ErrorCode.SUCCESS.getKey();  //任务具体的错误码
    public String taskScene ="";//当前任务的场景

    /**
     * 任务执行
     */
    public abstract void executeTask();

    /**
     * 上报任务结果
     */
    public abstract void reportResult();

    /**
     * 检查参数合法性，定制进行任务参数检查
     */
    public abstract boolean checkParamValid();
}
