package com.fensavio.transceiver;

/**
 * 游戏注册的回调：信号任务和本地任务的结果以 JSON 字符串通知给游戏
 */
public interface VmpCallback {
    /**
     * @param json 通知内容
     * @return 游戏处理的结果
     */
    int notifySystemInfo(String json);
}
