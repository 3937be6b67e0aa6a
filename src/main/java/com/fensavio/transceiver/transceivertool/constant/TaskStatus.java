/*
 * Task states with integer keys 0 to 6. TransferFileTask compares these keys, not the constants,
 * with its int status field.
 */
package com.fensavio.transceiver.transceivertool.constant;

/**
 * 任务状态机
 */
public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    DONE(3),
    FAILED(4),
    DISCARD(5),
    UPLOAD(6);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
