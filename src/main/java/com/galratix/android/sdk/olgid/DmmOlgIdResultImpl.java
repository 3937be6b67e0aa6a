package com.galratix.android.sdk.olgid;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各種関数で結果を返すためのオブジェクトです.
 *
 * {@link #toString()} はJSONで詳細を返します.<br>
 * <p>
 * <strong>JSONの形式</strong><br>
 * 基本形<br>
 * <pre>{@code
 * {
 *     "result": "{Success, NetworkError, HttpStatusError, Unknown, ..}",
 *     "detail": {...}
 * }
 * }</pre>
 * detailには結果RESULT毎の詳細を記載しています。<br>
 * <p>
 * 正常に終了した場合は、取得したGameIDが含まれます。<br>
 * CheckUserErrorの場合はエラーコードが含まれます。<br>
 * {@code result}が NetworkErrorか Unknownの場合はexceptionの内容が含まれます。
 * 異常系では取得状態を返します。<br>
 * <pre>{@code
 *  "progress": "{CheckingProfileRegistered, RegisterProfile, CheckingValidity, GettingOlgId, ScreenChangeForTermError}",
 * }
 * </pre>
 * <p>
 * <strong>共通</strong><br>
 * <pre>{@code
 * "result": "Success" or "{NetworkError, HttpStatusError, Unknown}"
 * }
 * </pre>
 * <strong>正常終了の場合</strong><br>
 * <pre>{@code
 * "result": "Success",
 * "detail": {
 *     "olgid": "{olgid}",
 *     "callback": {
 *         "http_status": "{http status code}",
 *         "body": "{json body, when could not parse response body, store raw string}"
 *     }
 * }
 * }</pre>
 * <p>
 * <strong>NG終了の場合</strong><br>
 * <pre>{@code
 * "result": "{NetworkError, HttpStatusError, Unknown}",
 * "detail": {
 *     "http_status": "{http status code}",
 *     "cause": "{raw exception string}"
 * }
 * }</pre>
 * <p>
 * <strong>想定状態</strong><br>
 * formatがJSONの場合に出力される値が何の状態か簡単に記載しておきます.<br>
 * <p>
 * <strong>通信エラー(NetworkError)</strong><br>
 * 以下の3つが主なネットワーク例外で発生する想定です。<br>
 * CheckingValidity状態でNetworkErrorが発生した場合、Callbackが400系を返したのか、
 * 通信エラーが起きたのかは判別できないようにしています.
 * レスポンスボディから確認して下さい。(例外はthrowされません)<br>
 * <ul>
 * <li>通信基板に問題が発生して通信できない状態である</li>
 * <li>通信はできるが、タイムアウトしてしまった</li>
 * <li>SSLの例外が発生</li>
 * </ul>
 * <p>
 * <strong>ネットワーク状況障害（HttpStatusError）</strong><br>
 * 以下の4つはネットワークの状態が不安定か悪いと発生する想定です。<br>
 * HttpStatusErrorはCheckUserWithProfileやGettingOlgIdでステータスコードが200でない場合に起こります。<br>
 * <pre>
 * errorCode = 502 (Bad Gateway)
 * errorCode = 503 (Service Unavailable)
 * errorCode = 504 (Gateway Time-out)
 * errorCode = 400 (Bad Request)
 * </pre>
 * <strong>共通</strong><br>
 * <pre>{@code
 * "result": "HttpStatusError",
 * "detail": {
 *     "http_status": "502 or 503 or 504"
 *     "cause": "{raw exception string}",
 * }
 * }</pre>
 * <p>
 * <strong>これ以外で起きるエラー（Unknown)</strong><br>
 * <pre>{@code
 * "result": "Unknown",
 * "detail": {
 *     "cause": "{raw exception string}"
 * }
 * }</pre>
 */
class DmmOlgIdResultImpl implements DmmOlgIdResult {

    /**
     * Defaults describe a success with no OLG ID; each constructor overwrites only the fields it
     * takes.
     */
    private DmmOlgIdResult.ErrorKind mErrorKind = ErrorKind.Success;
    private int mErrorCode = 0;
    private String mOlgId = null;
    private Object mCallbackBody;
    private int mCallbackStatusCode = 200;
    private Throwable mCause;
    private DmmGetOlgIdProgress mProgress = DmmGetOlgIdProgress.CheckingProfileRegistered;

    /**
     * Instantiates a new Dmm olg id result impl.
     *
     * @param errorKind          the error kind
     * @param errorCode          the error code
     * @param callbackStatusCode the callback status code
     * @param callbackBody       the callback body
     */
    public DmmOlgIdResultImpl(DmmOlgIdResult.ErrorKind errorKind, int errorCode, int callbackStatusCode, Object callbackBody) {
        mErrorKind = errorKind;
        mErrorCode = errorCode;
        mCallbackStatusCode = callbackStatusCode;
        mCallbackBody = callbackBody;
        // Callback-based results are always tagged CheckingValidity regardless of where the caller
        // was.
        mProgress = DmmGetOlgIdProgress.CheckingValidity;
    }

    /**
     * Instantiates a new Dmm olg id result impl.
     *
     * @param errorKind the error kind
     * @param errorCode the error code
     * @param progress  the progress
     */
    public DmmOlgIdResultImpl(ErrorKind errorKind, int errorCode, DmmGetOlgIdProgress progress) {
        mErrorKind = errorKind;
        mErrorCode = errorCode;
        mProgress = progress;
    }

    /**
     * Instantiates a new Dmm olg id result impl.
     *
     * @param errorKind the error kind
     * @param errorCode the error code
     * @param cause     the cause
     */
    public DmmOlgIdResultImpl(ErrorKind errorKind, int errorCode, Throwable cause) {
        mErrorKind = errorKind;
        mErrorCode = errorCode;
        mCause = cause;
    }

    /**
     * Instantiates a new Dmm olg id result impl.
     *
     * @param errorKind the error kind
     * @param cause     the cause
     */
    public DmmOlgIdResultImpl(ErrorKind errorKind, Throwable cause) {
        mErrorKind = errorKind;
        mCause = cause;
    }

    /**
     * Instantiates a new Dmm olg id result impl.
     *
     * @param olgId              the olg id
     * @param callbackStatusCode the callback status code
     * @param callbackBody       the callback body
     */
    public DmmOlgIdResultImpl(String olgId, int callbackStatusCode, Object callbackBody) {
        // Leaves mErrorKind at Success, so this constructor alone yields isSuccess true.
        mOlgId = olgId;
        mCallbackStatusCode = callbackStatusCode;
        mCallbackBody = callbackBody;
    }

    /**
     * Reuses the cause constructor, then replaces the default progress of
     * CheckingProfileRegistered.
     */
    public DmmOlgIdResultImpl(ErrorKind errorKind, int errorCode, Throwable cause, DmmGetOlgIdProgress progress) {
        this(errorKind, errorCode, cause);
        mProgress = progress;

    }

    public DmmOlgIdResultImpl(ErrorKind errorKind, Throwable cause, DmmGetOlgIdProgress progress) {
        this(errorKind, cause);
        mProgress = progress;
    }

    @Override
    public boolean isSuccess() {
        return mErrorKind == ErrorKind.Success;
    }

    @Override
    public String getOlgId() {
        return mOlgId;
    }

    @Override
    public ErrorKind getErrorKind() {
        return mErrorKind;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public int getCallbackStatusCode() {
        return mCallbackStatusCode;
    }

    @Override
    public Object getCallbackResponseBody() {
        return mCallbackBody;
    }

    @Override
    public Throwable getCause() {
        return mCause;
    }

    @Override
    public String toString() {

        // Stays null when building JSON throws, so toString can return null.
        String detail = null;

        try {

            JSONObject root = new JSONObject();
            root.put("result", mErrorKind.name());

            JSONObject contents = new JSONObject();

            // Progress is reported only for failures, since a success has no failed stage.
            if (!isSuccess()) {
                root.put("progress", mProgress.name());
            }

            // Fall-through is deliberate: Success adds olgid then the callback block;
            // HttpStatusError adds the status then the cause.
            switch (mErrorKind) {
                case Success:
                    contents.put("olgid", mOlgId);
                    // falls through: success also reports the callback result
                case OlgIdValidityError:
                    JSONObject callback = new JSONObject();
                    callback.put("http_status", mCallbackStatusCode);
                    callback.put("body", mCallbackBody);
                    contents.put("callback", callback);
                    break;
                case HttpStatusError:
                    contents.put("http_status", mErrorCode);
                    // falls through: also report the cause
                case NetworkError:
                case Unknown:
                    // The cause is written as a full stack trace, so the detail string can be
                    // long.
                    if (mCause != null) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        mCause.printStackTrace(pw);
                        pw.flush();
                        sw.flush();
                        contents.put("cause", sw.toString());
                    }
                    break;
                case CheckUserError:
                    contents.put("error_code", mErrorCode);
                    break;
                default:
                    // Unlisted error kinds get no detail object, leaving only result and progress.
                    contents = null;
                    break;
            }

            if (contents != null) {
                root.put("detail", contents);
            }

            detail = root.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return detail;
    }
}
