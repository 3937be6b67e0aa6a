/*
 * Error codes for tasks and APIs, stored as integer keys. SUCCESS is 0, and the others fall in
 * four bands: 1001–1010, 2001–2002, 3001–3004 and 4001–4003. TransferFileTask stores the key in
 * errorCode and sends it as event_code.
 */
package com.fensavio.transceiver.transceivertool.constant;

/**
 * 任务和接口的错误码，SUCCESS 为 0
 */
public enum ErrorCode {
    SUCCESS(0),
    ERROR_DATA_INIT_INVALID(1001),
    ERROR_DATA_INIT_PARSE(1002),
    ERROR_PARAM_REQ_INVALID(1003),
    ERROR_PARAM_TASK_INVALID(1004),
    ERROR_CONFIG_FUNC_CLOSE(1005),
    ERROR_OSVERSION_UNSUPPORT(1006),
    ERROR_NETSTACK_UNSUPPORT(1007),
    ERROR_STATUS_UNSUPPORT(1008),
    ERROR_TASK_OVER_MAXIMUM(1009),
    ERROR_TASK_FAIL_UNKNOWN(1010),
    ERROR_HTTP_RESP_NULL(2001),
    ERROR_AUTH_DECRYPT(2002),
    ERROR_PROCESS_NO_CMD(3001),
    ERROR_PROCESS_EXECUTE_READ(3002),
    ERROR_PROCESS_EXECUTE_TIMEOUT(3003),
    ERROR_SYSTEM_IO(3004),
    ERROR_REPORTER_UNAVAIL(4001),
    ERROR_REPORTER_EXE_FAIL(4002),
    ERROR_REPORTER_METHOD_UNSUPPORT(4003);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * Gives the key in decimal, for example "3004" for ERROR_SYSTEM_IO.
     */
    public String getKeyStr() {
        return String.valueOf(key);
    }
}
