package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * 本地任务（由 localTaskApi 直接发起的检测）
 */
public interface ILocalTask {
    /**
     * @return 错误码，ErrorCode.SUCCESS 表示已发起
     */
    int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback callback);

    /**
     * @return 错误码，ErrorCode.SUCCESS 表示参数有效
     */
    int checkParam(HashMap<String, String> params);
}
