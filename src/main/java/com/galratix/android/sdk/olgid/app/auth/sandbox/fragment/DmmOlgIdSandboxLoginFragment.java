/*
 * Shows a sandbox login form and sends the entered ID, password and application ID as a sandbox
 * login request on the shared OAuth request queue. A click first shows a progress dialog, which
 * also blocks a second submission while a request is pending. Each callback dismisses that dialog
 * on the UI thread while the activity is attached. A successful non-guest login stores the IDs in
 * the sandbox auth agent and builds a DmmAuthData instance. It then records the remember choice,
 * and the credentials when chosen, in private preferences and finishes the host with RESULT_OK.
 * The same preferences prefill the form when the view is created.
 */
package com.galratix.android.sdk.olgid.app.auth.sandbox.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiRequest;
import com.galratix.android.api.mobile.sandbox.connection.DmmSandboxApiResponse;
import com.galratix.android.api.mobile.sandbox.login.DmmSandboxLoginRequestCreatedHelper;
import com.galratix.android.api.mobile.sandbox.login.DmmSandboxLoginResponse;
import com.galratix.android.auth.DmmAuthData;
import com.galratix.android.net.volley.oauth.DmmOAuthRequestQueue;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.auth.sandbox.DmmOlgIdSandboxAuthAgent;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class DmmOlgIdSandboxLoginFragment extends Fragment {
    /**
     * The first line carries the numeric error code after its label and the second the server
     * message. Because of %d, getErrorCode must return an integer type or format throws.
     */
    private static final String ERROR_MESSAGE_FORMAT = "エラーコード：%d\n%s";
    /**
     * A grade equal to this value marks a guest account, and guests are refused login.
     */
    private static final String GRADE_GUEST = "1";

    private TextView mAnnounce;
    private EditText mUserId;
    private EditText mPassword;
    private CheckBox mIsSaveLoginInfo;

    /**
     * Created lazily by showProgressDialog and reset to null by dismissProgressDialog, so each
     * submission builds a fresh dialog for the current activity.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dmm_olgid_sdk_fragment_sandbox_login, container, false);

        View loginButton = view.findViewById(R.id.dmm_olgid_sdk_sandbox_login_button);
        mAnnounce = (TextView) view.findViewById(R.id.dmm_olgid_sdk_sandbox_login_announce);
        mUserId = (EditText) view.findViewById(R.id.dmm_olgid_sdk_sandbox_login_id);
        mPassword = (EditText) view.findViewById(R.id.dmm_olgid_sdk_sandbox_login_password);
        mIsSaveLoginInfo = (CheckBox) view.findViewById(R.id.dmm_olgid_sdk_sandbox_login_checkbox_save_id);
        // The checkbox mirrors the stored remember flag, and the fields are prefilled only when
        // that flag is true.
        boolean isSaved = isSavedLoginInfo();
        mIsSaveLoginInfo.setChecked(isSaved);
        if (isSaved) {
            Map<String, String> loginInfos = getLoginInfo();
            String userId = loginInfos.get(Preference.Key.USER_ID);
            // getLoginInfo returns an empty map when the fragment is detached, so get yields null
            // here. The field then falls back to empty text.
            if (userId == null) {
                userId = "";
            }
            String password = loginInfos.get(Preference.Key.PASSWORD);
            if (password == null) {
                password = "";
            }
            mUserId.setText(userId);
            mPassword.setText(password);
        }

        loginButton.setOnClickListener(mOnClickListener);

        return view;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A true result means the dialog was already showing, so a request is pending and this
            // click is dropped.
            if (showProgressDialog()) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Captured as finals because the callbacks run later and must use the values that were
            // actually sent, not whatever the fields hold by then.
            final String userId = mUserId.getText().toString();
            final String password = mPassword.getText().toString();
            final boolean isSaveLoginInfo = mIsSaveLoginInfo.isChecked();
            String applicationID = DmmOlgId.getInstance().getApplicationID();

            RequestQueue requestQueue = DmmOAuthRequestQueue.getInstance();

            DmmSandboxLoginRequestCreatedHelper helper = new DmmSandboxLoginRequestCreatedHelper(userId, password, applicationID);
            // The Volley request returned by getRequest is what the queue runs, and this callback
            // receives its outcome.
            requestQueue.add(new DmmSandboxApiRequest(helper, new DmmSandboxApiRequest.Callback() {
                @Override
                public void onSuccess(DmmSandboxApiResponse response) {
                    if(response.isSuccess()) {
                        // A success response that is not a DmmSandboxLoginResponse does nothing
                        // here apart from the dialog dismissal further down.
                        if(response instanceof DmmSandboxLoginResponse) {
                            DmmSandboxLoginResponse loginResponse = (DmmSandboxLoginResponse)response;
                            String grade = loginResponse.getGrade();
                            // A guest account gets a toast and stays on the screen, and nothing is
                            // stored.
                            if (isGuestSandboxUser(grade)) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    Toast.makeText(activity, R.string.dmm_olgid_sdk_sandbox_login_grade_error, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // The unique and secure IDs go both into the agent's storage and
                                // into a new DmmAuthData instance.
                                DmmOlgIdSandboxAuthAgent agent = DmmOlgIdSandboxAuthAgent.getInstance(null);
                                agent.saveUserId(userId);
                                agent.saveUniqueId(loginResponse.getUniqueId());
                                agent.saveSecureId(loginResponse.getSecureId());
                                DmmAuthData.createInstance(loginResponse.getUniqueId(), loginResponse.getSecureId());

                                // Runs before finish, while the activity is still reachable,
                                // because saveLoginInfo does nothing once getActivity returns
                                // null.
                                saveLoginInfo(isSaveLoginInfo, userId, password);

                                FragmentActivity activity = getActivity();
                                if(activity != null) {
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            }
                        }
                    }else {
                        // On failure the server code and message replace the announce text in red.
                        // For example, code 1001 with message "denied" shows the label and 1001,
                        // then "denied" on the next line.
                        DmmSandboxApiResponse.Error error = response.getError();
                        String message = String.format(ERROR_MESSAGE_FORMAT, error.getErrorCode(), error.getErrorMessage());

                        mAnnounce.setText(message);
                        mAnnounce.setTextColor(Color.RED);
                    }

                    // Reached after every success-callback branch, including guest refusal and
                    // server errors, so the dialog is released whenever the activity is still
                    // attached.
                    final FragmentActivity activity = getActivity();
                    if(activity != null)
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }
                }
                /**
                 * Volleyエラー時のコールバック
                 * @param error VolleyError
                 */
                @Override
                public void onVolleyError(VolleyError error) {
                    error.printStackTrace();

                    // A transport failure shows the connection-failed toast, while a parse failure
                    // below shows the parse-failed toast. Both release the dialog the same way.
                    FragmentActivity activity = getActivity();
                    if(activity != null)
                    {
                        Toast.makeText(activity, R.string.dmm_olgid_sdk_sandbox_login_connection_failed, Toast.LENGTH_LONG).show();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }
                }

                @Override
                public void onParserError(Throwable e) {
                    e.printStackTrace();

                    FragmentActivity activity = getActivity();
                    if(activity != null)
                    {
                        Toast.makeText(activity, R.string.dmm_olgid_sdk_sandbox_login_parse_failed, Toast.LENGTH_LONG).show();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }
                }
            }).getRequest());
        }
    };

    /**
     * Synchronized with dismissProgressDialog so the check-and-show and the dismiss-and-reset on
     * the shared field cannot interleave. Returns the showing state from before this call, so
     * false means this call opened the dialog.
     */
    private synchronized boolean showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.dmm_olgid_sdk_sandbox_login_connecting));
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        boolean isShowing = mProgressDialog.isShowing();
        if (!isShowing) {
            mProgressDialog.show();
        }
        return isShowing;
    }

    private synchronized void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Clearing the field makes the next showProgressDialog build a new dialog bound to the
        // current activity.
        mProgressDialog = null;
    }

    private boolean isSavedLoginInfo() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        SharedPreferences preferences = activity.getSharedPreferences(Preference.NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(Preference.Key.IS_SAVE_LOGIN_INFO, false);
    }

    private void saveLoginInfo(boolean isSave, String userId, String password) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        SharedPreferences preferences = activity.getSharedPreferences(Preference.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The flag is always written, but the credentials only when isSave is true. After
        // unchecking, earlier stored values remain but are no longer prefilled because the flag is
        // false.
        editor.putBoolean(Preference.Key.IS_SAVE_LOGIN_INFO, isSave);
        if (isSave) {
            editor.putString(Preference.Key.USER_ID, userId);
            editor.putString(Preference.Key.PASSWORD, password);
        }
        // commit writes synchronously, so the values are on disk before the activity finishes.
        editor.commit();
    }

    private Map<String, String> getLoginInfo() {
        // Capacity 2 fits the two keys. When the fragment is detached the map stays empty, and
        // callers must handle missing entries.
        Map<String, String> loginInfo = new HashMap<>(2);

        Activity activity = getActivity();
        if (activity == null) {
            return loginInfo;
        }

        SharedPreferences preferences = activity.getSharedPreferences(Preference.NAME, Context.MODE_PRIVATE);
        loginInfo.put(Preference.Key.USER_ID, preferences.getString(Preference.Key.USER_ID, ""));
        loginInfo.put(Preference.Key.PASSWORD, preferences.getString(Preference.Key.PASSWORD, ""));
        return loginInfo;
    }

    private static boolean isGuestSandboxUser(String grade) {
        // The constant is the receiver of equals, so a null grade counts as non-guest, as does any
        // value other than "1".
        if (!GRADE_GUEST.equals(grade)) {
            return false;
        } else {
            return true;
        }
    }

    private interface Preference {
        /**
         * The file name is derived from the fully qualified class name. Renaming or moving the
         * class therefore points at a new, empty preferences file and loses stored logins.
         */
        String NAME = DmmOlgIdSandboxLoginFragment.class.getName() + ".pref";
        interface Key {
            String USER_ID = "login_user_id";
            String PASSWORD = "login_password";
            String IS_SAVE_LOGIN_INFO = "is_save_login_info";
        }
    }
}
