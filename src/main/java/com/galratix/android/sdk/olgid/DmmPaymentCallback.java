package com.galratix.android.sdk.olgid;

public interface DmmPaymentCallback {
    void onError(String orderId, ErrorCode errorCode);
    void onCancel(String orderId);
    void onClose(String orderId);

    public enum ErrorCode {
        NOT_LOGIN(510),             // Not login status in WebView
        NOT_MEMBER(11001),          // Account lock
        NOT_INSTALL(11007),         // Deauthorize SNS's friends
        ORDER_INFORMATION(100),     // Invitation code ・ Closed Order ・ Server error
        FATAL(-1);                  // Fatal

        private int errorCode;

        ErrorCode(int code) {
            errorCode = code;
        }

        /**
         * Shadows the enum's valueOf(String) with an int overload; an unknown code, e.g. 404, maps
         * to FATAL.
         */
        public static ErrorCode valueOf(int errorCode) {
            for (ErrorCode code : values()) {
                if (code.errorCode == errorCode) {
                    return code;
                }
            }

            return FATAL;
        }
    }

}
