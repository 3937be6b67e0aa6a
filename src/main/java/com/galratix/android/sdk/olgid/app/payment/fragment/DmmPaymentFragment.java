/*
 * Loads the payment transaction URL in the base WebView and turns the page's close and error
 * commands into calls on the app's payment callback. onCreateView copies the transaction URL and
 * payment id out of the arguments set by the hosting activity before the base class builds the
 * view; getUrl hands that URL to the base class. Each command takes the callback and clears it
 * under a lock on the DmmOlgId singleton, so the activity's own cancel reports find nothing
 * afterwards. A not-logged-in error gets one retry: a new internal session is published, cookies
 * are set again and the same page is reloaded, with the callback put back so the reloaded page can
 * still report.
 */
package com.galratix.android.sdk.olgid.app.payment.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.galratix.android.sdk.olgid.DmmPaymentCallback;
import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.app.fragment.DmmOlgIdBaseWebViewFragment;
import com.galratix.android.sdk.olgid.app.payment.DmmPaymentActivity;

import java.util.Map;

/**
 * 標準の決済画面用Fragment
 *
 * @see com.galratix.android.sdk.olgid.app.payment.DmmPaymentActivity
 */
public class DmmPaymentFragment extends DmmOlgIdBaseWebViewFragment {

    private String mPaymentId;
    private String mTransactionUrl;
    /**
     * Counts session reissues for NOT_LOGIN. With LOGIN_RETRY_MAX at 1, the first NOT_LOGIN
     * retries and a second one reports the error. The count lives on the fragment instance, so a
     * newly created fragment starts again at 0.
     */
    private int loginRetryCount = 0;
    private static final int LOGIN_RETRY_MAX = 1;
    private static final String ERROR_CODE_KEY = "error_code";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The activity adds this fragment only after checking that its extras are non-null, and
        // this unguarded read relies on that.
        final Bundle bundle = getArguments();

        final Object transactionUrl = bundle.get(DmmPaymentActivity.BundleKey.Transaction);
        if (transactionUrl != null) {
            mTransactionUrl = transactionUrl.toString();
        }

        final Object payment = bundle.get(DmmPaymentActivity.BundleKey.Payment);
        if (payment != null) {
            mPaymentId = payment.toString();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getUrl() {
        return mTransactionUrl;
    }

    @Override
    protected Map<String, Object> getPostData() {
        // Returns null, so no post data is supplied for the page load.
        return null;
    }

    @Override
    protected void onCloseCommand(final String command, final Map<String, Object> data) {

        // Taking the callback before finish makes the activity's onDestroy find null, so the app
        // receives onClose and no extra onCancel.
        DmmPaymentCallback callback;
        synchronized (DmmOlgId.getInstance()) {
            callback = DmmOlgId.getInstance().getPaymentCallback();
            DmmOlgId.getInstance().setPaymentCallback(null);
        }

        if (callback != null) {
            callback.onClose(mPaymentId);
        }

        getActivity().finish();
    }

    @Override
    protected void onErrorCommand(final String command, final Map<String, Object> data) {

        DmmPaymentCallback callback;
        synchronized (DmmOlgId.getInstance()) {
            callback = DmmOlgId.getInstance().getPaymentCallback();
            DmmOlgId.getInstance().setPaymentCallback(null);
        }

        // A missing error_code becomes -1, which is then parsed the same way as a code the page
        // did send.
        Object errorCodeObject = -1;
        if (data != null && data.containsKey(ERROR_CODE_KEY)) {
            errorCodeObject = data.get(ERROR_CODE_KEY);
        }
        DmmPaymentCallback.ErrorCode errorCode;
        try {
            // toString followed by parseInt accepts the code as either a number or a string, so
            // "401" and 401 both give 401. A non-integer value such as "abc" or 1.5 ("1.5") throws
            // and becomes FATAL.
            errorCode = DmmPaymentCallback.ErrorCode.valueOf(Integer.parseInt(errorCodeObject.toString()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            errorCode = DmmPaymentCallback.ErrorCode.FATAL;
        }

        // 未ログインの場合はセッションを再発行してページを読み直す
        if (errorCode == DmmPaymentCallback.ErrorCode.NOT_LOGIN) {
            // A second NOT_LOGIN after the one retry is reported, and the screen closes.
            if (loginRetryCount >= LOGIN_RETRY_MAX) {
                if (callback != null) {
                    callback.onError(mPaymentId, errorCode);
                }
                getActivity().finish();
            } else {
                loginRetryCount += 1;
                // The callback was already cleared from the singleton above. This listener holds
                // it locally until the session outcome is known.
                final DmmOlgIdAccessTokenCallback dmmOlgIdAccessTokenCallback = new DmmOlgIdAccessTokenCallback() {
                    @Override
                    public void onSuccess(DmmOlgId instance, Kind kind) {
                        // The session cookies are written before the reload so that the reloaded
                        // page sees the new login.
                        setCookieAuthInfo();
                        // The view and activity are checked because the fragment may have been
                        // torn down while the session request was in flight. In that case the
                        // error is reported instead of reloading.
                        View view = getView();
                        WebView webview = null;
                        if (view != null) {
                            webview = (WebView) view.findViewById(R.id.dmm_olgid_sdk_webview);
                        }
                        if (webview != null) {
                            // The reloaded page reports its outcome later, so the callback is
                            // handed back for it.
                            DmmOlgId.getInstance().setPaymentCallback(callback);
                            loadUrl(webview);
                        } else {
                            if (callback != null) {
                                callback.onError(mPaymentId, DmmPaymentCallback.ErrorCode.NOT_LOGIN);
                            }
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }

                    @Override
                    public void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorCode, String errorMessage) {
                        // Both failure paths report NOT_LOGIN whatever the API error code or
                        // failure kind, because the retry was started by a login error.
                        if (callback != null) {
                            callback.onError(mPaymentId, DmmPaymentCallback.ErrorCode.NOT_LOGIN);
                        }
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onFailure(DmmOlgId instance, Kind kind, ErrorKind errorKind) {
                        if (callback != null) {
                            callback.onError(mPaymentId, DmmPaymentCallback.ErrorCode.NOT_LOGIN);
                        }
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                };
                // Nothing is reported at this point; the outcome arrives through the listener
                // above.
                DmmOlgId.getInstance().publishInternalSession(dmmOlgIdAccessTokenCallback);
            }
        } else {
            // Any other code, including FATAL from a failed parse, is passed on unchanged and the
            // screen closes.
            if (callback != null) {
                callback.onError(mPaymentId, errorCode);
            }
            getActivity().finish();
        }
    }
}
