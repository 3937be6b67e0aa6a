/*
 * Runs the DMM sign-in flow as a chain of serial tasks handed to DmmTaskDispatcher. DmmConfigTask
 * configures the DMM SDK at startup. DmmLoginTask shows the DMM login, or skips it if a session
 * already exists, and then queues DmmPublishSessionTask. That task publishes the session, fetches
 * the OlgId and a server validate code through getOlgId, and queues LoginToINTLServerTask, which
 * reports the token and its expiry to DmmAuth. Each task finishes by calling onTaskEnd from inside
 * the SDK callbacks rather than when doTask returns. Failures are reported through
 * DmmAuth.handleAuthError as a pair of SDK error and third-party error.
 */
package com.fenvitix.dmm;

import android.app.Activity;
import android.content.Intent;

import com.galratix.android.sdk.olgid.DmmConfigureCallback;
import com.galratix.android.sdk.olgid.DmmGetOlgIdCallback;
import com.galratix.android.sdk.olgid.DmmGetOlgIdProgress;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.galratix.android.sdk.olgid.DmmOlgIdResult;
import com.fenvitix.DmmLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.auth.DmmAuth;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.dmm.task.DmmAccessTokenUpdater;
import com.fenvitix.dmm.task.DmmSerialTask;
import com.fenvitix.dmm.task.DmmTaskDispatcher;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.apkchannel.v2.Pair;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class DmmTaskManager {

    private DmmTaskManager() {}

    /**
     * The instance is built by SingletonHolder's static initializer on first call, so creation is
     * lazy and the JVM's class-initialization locking makes it happen once.
     */
    public static DmmTaskManager getInstance() {
        return SingletonHolder.instance;
    }

    public void dispatchDmmConfigTask() {
        dispatchNewTask(new DmmConfigTask());
    }

    public void dispatchDmmLoginTask(INTLBaseParams loginParams) {
        dispatchNewTask(new DmmLoginTask(loginParams));
    }

    public void dispatchLoginToINTLServerTask(String userid, String validateCode, INTLBaseParams
            loginParams) {
        dispatchNewTask(new LoginToINTLServerTask(userid, validateCode, loginParams));
    }

    public void dispatchPublishSessionTask(INTLBaseParams loginParams) {
        dispatchNewTask(new DmmPublishSessionTask(loginParams));
    }

    /**
     * Stops both the access token updater and the task dispatcher, so a later flow must be
     * dispatched again from the start.
     */
    public void stopTask() {
        DmmAccessTokenUpdater.getInstance().stop();
        DmmTaskDispatcher.getInstance().stop();
    }

    /**
     * Null tasks are dropped silently; all others go to the shared dispatcher in call order.
     */
    private void dispatchNewTask(DmmSerialTask newTask) {
        if (newTask != null) {
            DmmTaskDispatcher.getInstance().dispatch(newTask);
        }
    }

    /**
     * Success, failure and cancel all only log and end the task, so a failed configure is not
     * reported to DmmAuth and the queue moves on regardless.
     */
    private static class DmmConfigTask extends DmmSerialTask {

        @Override
        public void doTask() {
            INTLLog.i("dmm configure started");
            DmmOlgId.getInstance().configure(new DmmConfigureCallback() {
                @Override
                public void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult dmmOlgIdResult) {
                    INTLLog.i("Dmm plugin config success");
                    onTaskEnd();
                }

                @Override
                public void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress dmmGetOlgIdProgress, DmmOlgIdResult dmmOlgIdResult) {
                    INTLLog.i("Dmm plugin config failed");
                    onTaskEnd();
                }

                @Override
                public void onCancel(DmmOlgId dmmOlgId) {
                    INTLLog.i("Dmm plugin config cancel");
                    onTaskEnd();
                }
            });
        }
    }

    /**
     * Publishes the internal DMM session, then obtains OlgId and validate code; the success path
     * queues LoginToINTLServerTask with the same loginParams.
     */
    private static class DmmPublishSessionTask extends DmmSerialTask {

        INTLBaseParams loginParams;

        public DmmPublishSessionTask(INTLBaseParams loginParams) {
            this.loginParams = loginParams;
        }

        @Override
        public void doTask() {
            INTLLog.i("dmm publish session begin.");
            DmmOlgId.getInstance().publishInternalSession(new DmmOlgIdAccessTokenCallback() {
                @Override
                public void onSuccess(DmmOlgId id, Kind kind) {
                    INTLLog.i("dmm publish session successfully.");
                    continuedToLogin();
                }

                // Shared by onSuccess and the NO_NEED_UPDATE failure kind, since both mean the
                // session is usable and getOlgId can proceed.
                private void continuedToLogin() {
                    getOlgId(new OnGetOlgIdListener() {
                        @Override
                        public void onSuccess(String userid, String validateCode) {
                            // The next task is queued before this one ends, carrying userid and
                            // validate code forward together with the original loginParams.
                            DmmTaskManager.getInstance().dispatchLoginToINTLServerTask(userid, validateCode, loginParams);
                            onTaskEnd();
                        }

                        @Override
                        public void onFailed(final int errorCode, final String errorMessage, final int thirdErrorCode, final String thirdErrorMessage) {
                            // The error pair comes from getOlgId's mapping, e.g. a network failure
                            // arrives as 4 "Network error" plus the SDK's code and stack-trace
                            // text.
                            DmmAuth.handleAuthError(loginParams, 101,
                                    errorCode, //error
                                    errorMessage, //error msg
                                    thirdErrorCode, thirdErrorMessage); //3rd error
                            onTaskEnd();
                        }
                    });
                }

                @Override
                public void onApiFailure(DmmOlgId id, Kind kind, String code, String message) {
                    // A non-numeric code keeps -1; e.g. "401" gives 401, "abc" gives -1 with the
                    // stack trace printed.
                    int errorCode = -1;
                    try {
                        errorCode = Integer.parseInt(code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    DmmAuth.handleAuthError(loginParams, 101,
                            9999, //error
                            "DMM publish session error", //error msg
                            errorCode, message); //3rd error
                    onTaskEnd();
                }

                @Override
                public void onFailure(DmmOlgId id, Kind kind, ErrorKind errorKind) {
                    // Kinds not listed in the switch keep 9999 and "Unknown error"; REQUIRE_LOGIN
                    // changes only the message, and ACCESS_TOKEN_EXPIRED sets 1002.
                    int errorCode = 9999;
                    String errorMsg = "Unknown error";
                    switch (errorKind) {

                        case NO_NEED_UPDATE:
                            continuedToLogin();
                            return;
                        case ACCESS_TOKEN_EXPIRED:
                            errorCode = 1002;
                            errorMsg = "access_token_is_expired";
                            break;
                        case REQUIRE_LOGIN:
                            errorMsg = "NEED_LOGIN";
                            break;
                    }
                    // The three parts are joined with no separator, e.g. an expired token gives
                    // kind.name() + "access_token_is_expired" + "ACCESS_TOKEN_EXPIRED".
                    String thirdErrorMsg = kind.name() + errorMsg + errorKind.name();
                    DmmAuth.handleAuthError(loginParams, 101,
                            errorCode, //error
                            "DMM publish session error", //error msg
                            -1, thirdErrorMsg); //3rd error
                    onTaskEnd();
                    return;
                }
            });
        }
    }

    /**
     * Starts the DMM login activity and waits on activity events to learn the outcome; the task
     * ends only when one of those events settles it.
     */
    private static class DmmLoginTask extends DmmSerialTask {

        private final INTLBaseParams loginParams;

        DmmLoginTask(INTLBaseParams loginParams) {
            this.loginParams = loginParams;
        }

        @Override
        public void doTask() {
            // With an existing DMM session the login UI is skipped and the flow goes straight to
            // publishing the session.
            if (!DmmUtil.isLoggedIn()) {
                Activity activity = INTLSDK.getActivity();
                if (activity != null) {
                    // The handler is registered under the login callback key before login() starts,
                    // so it is in place when the login activity returns.
                    DmmLifeCycleObserver.mActivityMessageQueue.put(
                            DmmLifeCycleObserver.DMM_LOGIN_CALLBACK_KEY,
                            new IActivityEventHandler() {
                                @Override
                                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                    // If the user turns out to be logged in here, nothing is done
                                    // and the handler stays registered, leaving success to
                                    // onResume.
                                    if (!DmmUtil.isLoggedIn()) {
                                        // A cancelled login is reported as 2 "Cancelled" for both
                                        // the SDK error and the third-party error.
                                        if (resultCode == Activity.RESULT_CANCELED) {
                                            DmmAuth.handleAuthError(loginParams, 101
                                                    , 2, "Cancelled",
                                                    2, "Cancelled");
                                        } else {
                                            // The intent extras override the defaults only when
                                            // usable: an unparsable "error_code" keeps 9999, and a
                                            // blank "error_message" keeps "DMM login failed".
                                            int errorCode = 9999;
                                            String errorMsg = "DMM login failed";
                                            if (data != null) {
                                                if (data.hasExtra("error_code")) {
                                                    try {
                                                        errorCode = Integer.parseInt(data.getStringExtra("error_code"));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                if (data.hasExtra("error_message")) {
                                                    String temp = data.getStringExtra("error_message");
                                                    if (temp != null && temp.trim().length() > 0) {
                                                        errorMsg = temp;
                                                    }
                                                }
                                            }

                                            // The outer error is always 9999 "login failed"; the
                                            // values read from the intent become the third-party
                                            // error.
                                            DmmAuth.handleAuthError(loginParams, 101,
                                                    9999, //error
                                                    "login failed", //error msg
                                                    errorCode, errorMsg); //3rd error
                                        }
                                        onTaskEnd();
                                        // The handler is removed after reporting, so a later
                                        // resume cannot also dispatch a publish-session task for
                                        // this login.
                                        DmmLifeCycleObserver.mActivityMessageQueue.delete(DmmLifeCycleObserver.DMM_LOGIN_CALLBACK_KEY);
                                    }
                                }

                                @Override
                                public void onResume() {
                                    // Success is detected on resume by checking the SDK's login
                                    // state, not from the activity result.
                                    if (DmmUtil.isLoggedIn()) {
                                        INTLLog.i("dmm plugin login successfully.");
                                        DmmTaskManager.getInstance().dispatchPublishSessionTask(loginParams);
                                        DmmLifeCycleObserver.mActivityMessageQueue.delete(DmmLifeCycleObserver.DMM_LOGIN_CALLBACK_KEY);
                                        onTaskEnd();
                                    }
                                }
                            });
                    DmmOlgId.getInstance().login(activity);
                } else {
                    //if not INTLSDK.initialize()
                    INTLLog.w("Dmm login action must execute INTLSDK.initialize() first !!!");
                    // Without an activity the login cannot be shown, so the error is reported as
                    // code 17 with no third-party code (-1) or message.
                    DmmAuth.handleAuthError(loginParams, 101, 17,
                            "Dmm login action must execute INTLSDK.initialize() first !!!",
                            -1, "");
                    onTaskEnd();
                }
            } else {
                DmmTaskManager.getInstance().dispatchPublishSessionTask(loginParams);
                onTaskEnd();
            }
        }
    }

    private static class LoginToINTLServerTask extends DmmSerialTask {

        private String mValidateCode = null;
        private String userid = null;
        private INTLBaseParams loginParams = null;

        public LoginToINTLServerTask(String userid, String validateCode, INTLBaseParams loginParams) {
            this.mValidateCode = validateCode;
            this.userid = userid;
            this.loginParams = loginParams;
        }

        @Override
        public void doTask() {
            // Seconds remaining until expiry, truncated by integer division; e.g. an expiry
            // 3,600,500 ms from now gives 3600, and a past expiry gives a negative value.
            long expiresIn = (DmmOlgId.getInstance().getAccessTokenExpirationDate().getTime()
                    - System.currentTimeMillis()) / 1000;
            String token = DmmUtil.getDmmOlgIdAuthAgent().getAccessToken();
            // A null or blank token is replaced by "sandbox" before it is passed to DmmAuth.
            if (token == null || token.trim().length() == 0) {
                token = "sandbox";
            }
            DmmAuth.handleAuthSuccess(loginParams, userid, token, expiresIn, mValidateCode);
            onTaskEnd();
        }
    }

    private static final class SingletonHolder {
        private final static DmmTaskManager instance = new DmmTaskManager();
    }

    /**
     * Lets getOlgId report to the publish-session task either the userid with its validate code,
     * or an SDK/third-party error pair.
     */
    private interface OnGetOlgIdListener {
        void onSuccess(String userid, String validateCode);

        void onFailed(final int errorCode, final String errorMessage, final int thirdErrorCode, final String thirdErrorMessage);
    }

    //send user id to server, to get userid and validate code
    private static void getOlgId(final OnGetOlgIdListener listener) {
        INTLLog.d("start getOlgId.");
        DmmOlgId.getInstance().getOlgId(new DmmGetOlgIdCallback() {
            @Override
            public void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult dmmOlgIdResult) {
                // The callback response body is the INTL server's reply, parsed by
                // ServerValidateInfo to extract the validate code.
                String userId = dmmOlgIdResult.getOlgId();
                String callbackResponseBody = dmmOlgIdResult.getCallbackResponseBody().toString();
                ServerValidateInfo serverValidateInfo = new ServerValidateInfo(callbackResponseBody);

                if (listener != null) {
                    // A malformed body leaves ServerValidateInfo's retCode at 5, so unparsable,
                    // non-zero or code-less replies all fail here with 5 and the full body in the
                    // message.
                    if (serverValidateInfo.getRetCode() != 0 || serverValidateInfo.getValidateCode() == null) {
                        String errorMsg = "get validate code failed, response: " + callbackResponseBody;
                        listener.onFailed(5, errorMsg,
                                5 //3rd error
                                , errorMsg);
                    } else {
                        listener.onSuccess(userId, serverValidateInfo.getValidateCode());
                    }
                }

                INTLLog.i("getOlgId successfully, user id: " + userId
                        + ", INTL server response: " + dmmOlgIdResult.getCallbackResponseBody());
            }

            @Override
            public void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress progress, DmmOlgIdResult dmmOlgIdResult) {
                if (listener != null) {

                    int thirdErrorCode = -1;
                    String thirdErrorMessage = "";

                    // The third-party pair is only filled from a non-null result; otherwise it
                    // stays -1 and "".
                    if (dmmOlgIdResult != null) {
                        Pair<Integer, String> result = getThirdErrorFromResult(dmmOlgIdResult);
                        thirdErrorCode = result.first;
                        thirdErrorMessage = result.second;
                    }

                    // Called even when the result is null; in that case it returns the default
                    // 9999 "DMM getOlgId error".
                    Pair<Integer, String> result = getErrorFromResult(dmmOlgIdResult);
                    listener.onFailed(result.first,
                            result.second, //error msg
                            thirdErrorCode, thirdErrorMessage);
                    INTLLog.i("getOlgId failed, errorCode: " + result.first + ", thirdMsg: " + thirdErrorMessage);
                }
            }

            // Maps the SDK error kind to this SDK's code: NetworkError gives 4 "Network error",
            // HttpStatusError gives 5 with the default message, and anything else gives 9999.
            private Pair<Integer, String> getErrorFromResult(DmmOlgIdResult dmmOlgIdResult) {

                int errorCode = 9999;
                String message = "DMM getOlgId error";
                if (dmmOlgIdResult != null) {
                    DmmOlgIdResult.ErrorKind errorKind = dmmOlgIdResult.getErrorKind();
                    if (errorKind != null) {
                        switch (errorKind) {
                            case NetworkError:
                                errorCode = 4;
                                message = "Network error";
                                break;
                            case HttpStatusError:
                                errorCode = 5;
                                break;
                        }
                    }
                }

                return new Pair<>(errorCode, message);
            }

            // Builds the third-party pair from the SDK's own error code and a message prefixed
            // with "Error Kind: <name> " that depends on the kind.
            private Pair<Integer, String> getThirdErrorFromResult(DmmOlgIdResult dmmOlgIdResult) {
                int errorCode = dmmOlgIdResult.getErrorCode();
                String errorMessage;

                DmmOlgIdResult.ErrorKind errorKind = dmmOlgIdResult.getErrorKind();

                String detailMsg = "Error Kind: " + errorKind.name() + " ";
                String thirdErrorMessage = detailMsg;
                Throwable cause;

                switch (errorKind) {
                    case CheckUserError:
                        errorMessage = detailMsg + "Check user error Code: " + dmmOlgIdResult.getErrorCode();
                        break;

                    case OlgIdValidityError:
                        errorMessage = detailMsg + "Callback Http Status Code: " + dmmOlgIdResult.getCallbackStatusCode()
                                + ", and Callback Response Body" + dmmOlgIdResult.getCallbackResponseBody();
                        break;

                    case HttpStatusError:
                        // For HTTP status errors the status code is appended first, then the case
                        // continues into the stack-trace handling below.
                        thirdErrorMessage += "Http Status Code: " + dmmOlgIdResult.getErrorCode();
                        // falls through: the stack trace of the cause is appended as well
                    case NetworkError:
                    case Unknown:
                        cause = dmmOlgIdResult.getCause();

                        // The cause's stack trace is rendered into a string for the error message
                        // and is also printed to standard error.
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter);
                        cause.printStackTrace(printWriter);
                        printWriter.flush();
                        cause.printStackTrace();

                        errorMessage = thirdErrorMessage + stringWriter.toString();
                        break;
                    case NotConfigure:
                        errorMessage = detailMsg + "call Config interface failed";
                        break;

                    default:
                        errorMessage = detailMsg + "DMM getOlgId error";
                        break;
                }

                return new Pair<>(errorCode, errorMessage);
            }

            @Override
            public void onCancel(DmmOlgId dmmOlgId) {
                if (listener != null) {
                    // A cancel is reported as 2 with an empty message and "user canceled" as the
                    // third-party message.
                    listener.onFailed(2,
                            "",
                            2, "user canceled");
                    INTLLog.i("getOlgId canceled");
                }
            }
        }, DmmUtil.mGetValidateCodePath);
    }
}
