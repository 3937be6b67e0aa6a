/*
 * On every resume it clears the stored OAuth token and sends a user-check API request; the
 * callback held in a field routes the response either to the registration WebView fragment or to
 * an error dialog. Dismissing the dialog closes the activity. The result intent carries either the
 * error number or the exception, under a key that names the failure kind. Cancel and back both
 * close with RESULT_CANCELED. The fragment and the dialog are both skipped once the fragment
 * manager has saved its state, and the check simply runs again when the activity resumes.
 */
package com.galratix.android.sdk.olgid.app.profile.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galratix.android.api.mobile.DmmApiRequest;
import com.galratix.android.api.mobile.DmmApiResponse;
import com.galratix.android.api.mobile.DmmMobileApiEndpoint;
import com.galratix.android.api.mobile.user.check.DmmUserCheckRequestCreatedHelper;
import com.galratix.android.api.mobile.user.check.DmmUserCheckResponse;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.android.sdk.olgid.app.profile.register.fragment.DmmOlgIdProfileRegisterFragment;
import com.galratix.android.sdk.olgid.net.volley.DmmOlgIdRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Checks the user through the API first and shows the registration WebView only for error 2000.
 * Every other outcome shows a dialog that closes this activity with RESULT_CODE_REGISTER_PROFILE_NG.
 */
public class DmmOlgIdProfileRegisterWebViewActivity extends DmmOlgIdBaseFragmentActivity {

    /**
     * キャンセル時は RESULT_CANCELED で画面を閉じる
     *
     * @see com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity#getCancelClickListener()
     */
    @Override
    protected View.OnClickListener getCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
    }

    /**
     * 画面タイトル
     */
    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.dmm_olgid_sdk_activity_title_register_profile);
    }

    /**
     * プロファイル登録WebView画面描画
     *
     * @see com.galratix.android.sdk.olgid.app.fragment.DmmOlgIdBaseWebViewFragment
     */
    private void showProfileRegisterFragment() {
        final DmmOlgIdProfileRegisterFragment fragment = new DmmOlgIdProfileRegisterFragment();
        fragment.setParent(this);
        fragment.setArguments(null);

        final FragmentManager manager = getSupportFragmentManager();

        // Once the state is saved nothing is shown; the check sent on the next resume shows it.
        final String tag = DmmOlgIdProfileRegisterFragment.class.getName();
        // Each resume sends a new check, and a 2000 result calls this method again; the tag lookup
        // keeps the fragment from being added twice.
        if (manager.findFragmentByTag(tag) != null || manager.isStateSaved()) {
            return;
        }

        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.dmm_olgid_sdk_fragment_base, fragment, DmmOlgIdProfileRegisterFragment.class.getName());
        transaction.show(fragment);
        transaction.commit();
    }

    /**
     * プロファイル登録エラーダイヤログ
     *
     * @see com.galratix.android.sdk.olgid.app.profile.register.DmmOlgIdProfileRegisterWebViewActivity
     */
    public static class UserCheckErrorAlertFragment extends DialogFragment {
        /**
         * Filled in by the showUserCheckErrorDialog overloads just before show. mKey names the
         * result extra, which holds either mCode or mError, whichever was given.
         */
        private String mTitle;
        private String mBody;
        private String mKey;
        private int mCode;
        private Throwable mError;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The close button has no listener of its own; pressing it just dismisses the dialog,
            // and onDismiss does the rest.
            builder
                    .setTitle(mTitle)
                    .setMessage(mBody)
                    .setPositiveButton(R.string.dmm_olgid_sdk_close, null);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // The activity is captured now because getActivity may return null once the fragment
            // is detached, which can happen before the delayed task runs.
            final FragmentActivity activity = getActivity();
            // The result is set and the activity finished 100 ms after the dismiss, on the looper
            // of the thread that called onDismiss.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Intent intent = new Intent();

                        // The exception takes priority over the code. Otherwise the int is stored:
                        // for example, key "user_check" with 2002, or key "already_register" with
                        // 0.
                        if (mError != null) {
                            intent.putExtra(mKey, mError);
                        } else {
                            intent.putExtra(mKey, mCode);
                        }

                        activity.setResult(DmmOlgId.RESULT_CODE_REGISTER_PROFILE_NG, intent);
                        activity.finish();
                    } catch (Throwable e) {
                        // 失敗時は何もしない
                    }
                }
            }, 100);
        }
    }

    /**
     * Routes the check result. A successful check means a profile already exists, error 2000 opens
     * registration, and anything else becomes a dialog.
     */
    private DmmApiRequest.Callback mUserCheckCallback = new DmmApiRequest.Callback() {
        @Override
        public void onSuccess(DmmApiResponse apiResponse) {
            getProgressBar().setVisibility(View.GONE);

            final DmmUserCheckResponse response;
            if (apiResponse instanceof DmmUserCheckResponse) {
                response = (DmmUserCheckResponse) apiResponse;
            } else {
                response = null;
            }

            // A response of any other type is handled like an unreadable one: the dialog stores
            // code 0 under key "unknown".
            if (response == null) {
                String title = getString(R.string.dmm_olgid_sdk_logical_error_title);
                String body = getString(R.string.dmm_olgid_sdk_user_check_fatal_error);
                showUserCheckErrorDialog(title, body, "unknown", 0);
                return;
            }

            final int errorNo = response.getErrorNo();

            // isSuccess is checked before errorNo. A successful check therefore ends with the
            // already-registered dialog and still closes with RESULT_CODE_REGISTER_PROFILE_NG.
            if (response.isSuccess()) {
                showUserCheckErrorDialog(R.string.dmm_olgid_sdk_already_register_profile);
                return;
            }

            // The error number is prefixed to the message and stored under key "user_check". For
            // example, 2002 shows "2002 : " followed by the withdrawn-user text.
            switch (errorNo) {
                case 1000:
                    showUserCheckErrorDialog(R.string.dmm_olgid_sdk_cannot_get_application_info, errorNo);
                    break;

                case 2002:
                    showUserCheckErrorDialog(R.string.dmm_olgid_sdk_withdrawed_user, errorNo);
                    break;

                case 2001:
                    showUserCheckErrorDialog(R.string.dmm_olgid_sdk_black_status_user, errorNo);
                    break;

                // 2000 is the only case that goes on to the registration page.
                case 2000:
                    showProfileRegisterFragment();
                    break;

                default:
                    showUserCheckErrorDialog(R.string.dmm_olgid_sdk_user_check_fatal_error, errorNo);
                    break;
            }
        }

        @Override
        public void onVolleyError(VolleyError volleyError) {
            final NetworkResponse networkResponse = volleyError.networkResponse;
            if (networkResponse != null) {
                int statusCode = networkResponse.statusCode;

                // Integer division keeps only the hundreds digit. 404 / 100 is 4, so the dialog
                // shows "404 : " plus the status text and stores 404 under "http_status". A 2xx
                // status such as 204 gives 2 and is shown as a plain network error carrying the
                // exception.
                if (statusCode / 100 != 2) {
                    showNetworkErrorDialogWithHttpStatus(R.string.dmm_olgid_sdk_network_status_error, statusCode);
                } else {
                    showNetworkErrorDialog(R.string.dmm_olgid_sdk_network_error_body, volleyError);
                }

                return;
            }

            // When no HTTP response came back at all, the VolleyError itself is stored under key
            // "network".
            showNetworkErrorDialog(R.string.dmm_olgid_sdk_network_error_body, volleyError);
        }

        @Override
        public void onParserError(Throwable throwable) {
            String title = getString(R.string.dmm_olgid_sdk_logical_error_title);
            String body = getString(R.string.dmm_olgid_sdk_user_check_fatal_error);
            // The parse failure is stored as the result extra under key "fatal_error".
            showUserCheckErrorDialog(title, body, "fatal_error", throwable);
        }
    };

    private void showUserCheckErrorDialog(final String title, final String body, final String key, final int code) {
        // Both base overloads post their work to the UI thread, so they can be called from the
        // request callback whatever thread it runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FragmentManager manager = getSupportFragmentManager();
                // Once the state is saved the dialog waits for the check sent on the next resume.
                if (manager.isStateSaved()) {
                    return;
                }

                final UserCheckErrorAlertFragment fragment = new UserCheckErrorAlertFragment();

                fragment.mTitle = title;
                fragment.mBody = body;
                fragment.mKey = key;
                fragment.mCode = code;

                // The tag is the class name, matching the one the other overload uses.
                fragment.show(manager, fragment.getClass().getName());
            }
        });
    }

    private void showUserCheckErrorDialog(final String title, final String body, final String key, final Throwable e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FragmentManager manager = getSupportFragmentManager();
                // Once the state is saved the dialog waits for the check sent on the next resume.
                if (manager.isStateSaved()) {
                    return;
                }

                final UserCheckErrorAlertFragment fragment = new UserCheckErrorAlertFragment();

                fragment.mTitle = title;
                fragment.mBody = body;
                fragment.mKey = key;
                fragment.mError = e;

                fragment.show(manager, fragment.getClass().getName());
            }
        });
    }

    private void showNetworkErrorDialog(String message, Throwable volleyError) {
        showUserCheckErrorDialog(getString(R.string.dmm_olgid_sdk_network_error_title), message, "network", volleyError);
    }

    private void showNetworkErrorDialog(String message, int errorNo) {
        showUserCheckErrorDialog(getString(R.string.dmm_olgid_sdk_network_error_title), message, "http_status", errorNo);
    }

    private void showNetworkErrorDialogWithHttpStatus(int messageId, int errorNo) {
        // Builds "<status> : <message>", for example "503 : " plus the text, then passes it on to
        // the int variant, whose key is "http_status".
        showNetworkErrorDialog((Integer.toString(errorNo) + " : " + getString(messageId)), errorNo);
    }

    private void showNetworkErrorDialog(int messageId, Throwable volleyError) {
        showNetworkErrorDialog(getString(messageId), volleyError);
    }

    private void showUserCheckErrorDialog(String message, int errorNo) {
        showUserCheckErrorDialog(getString(R.string.dmm_olgid_sdk_user_check_error_title), message, "user_check", errorNo);
    }

    private void showUserCheckErrorDialog(int messageId, int errorNo) {
        // For example, 1000 becomes "1000 : " followed by the application-info text, stored under
        // "user_check".
        showUserCheckErrorDialog((Integer.toString(errorNo) + " : " + getString(messageId)), errorNo);
    }

    private void showUserCheckErrorDialog(int messageId) {
        // Used only for the already-registered case; code 0 stands in for the missing error
        // number.
        showUserCheckErrorDialog(getString(R.string.dmm_olgid_sdk_user_check_error_title), getString(messageId), "already_register", 0);
    }

    private void checkUser() {
        final DmmOlgId dmmOlgId = DmmOlgId.getInstance();

        // 進捗バー表示開始
        getProgressBar().setVisibility(View.VISIBLE);

        final String endpoint = DmmMobileApiEndpoint.getInstance().getUserCheckEndpoint();

        // The request is built from the endpoint, the emulator flag and the unique id.
        // mUserCheckCallback receives its outcome.
        final DmmUserCheckRequestCreatedHelper helper = new DmmUserCheckRequestCreatedHelper(endpoint, dmmOlgId.isEmulator());
        helper.setUniqueID(dmmOlgId.getUniqueID());

        final DmmApiRequest apiRequest = new DmmApiRequest(helper, mUserCheckCallback);
        apiRequest.setRetryPolicy(new DmmOlgIdRetryPolicy());

        // APIチェック前にアクセストークンはクリアしておく
        DmmOAuthRequestQueue.clearOAuthToken();

        // api リクエスト キューに追加
        DmmOAuthRequestQueue.getInstance().add(apiRequest.getRequest());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs on every resume, including after the dialog or another screen covered
        // this one. This is how a fragment or dialog skipped while the state was saved gets
        // produced later.
        checkUser();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super because a result set after the activity finishes would
        // not reach the caller.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
