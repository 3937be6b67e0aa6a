package com.fensavio.transceiver;

/**
 * 这个类用来作为 注册TGPA的callback
 */

public interface LocalTGPACallback {

    /**
     * TGPA回调函数
     * @param content   回调数据
     */
     int notifyTGPAInfo(long[] content);
}
