/*
 * Shows the profile registration page inside the base web view fragment, loading the
 * register-profile URL with no post data. When the page sends its close command, the hosting
 * activity is finished with RESULT_OK. The parent is taken from the hosting activity once that
 * activity is created, and its progress bar is hidden when the fragment is destroyed.
 */
package com.galratix.android.sdk.olgid.app.profile.register.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.galratix.android.sdk.olgid.app.fragment.DmmOlgIdBaseWebViewFragment;
import com.galratix.android.sdk.olgid.app.profile.register.DmmOlgIdProfileRegisterWebViewActivity;
import com.galratix.android.sdk.olgid.net.DmmOlgIdEndpoint;

import java.util.Map;

public class DmmOlgIdProfileRegisterFragment extends DmmOlgIdBaseWebViewFragment {

    public DmmOlgIdProfileRegisterFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The parent is only filled in when still unset, and the host must be a
        // DmmOlgIdProfileRegisterWebViewActivity or the cast throws ClassCastException.
        if (null == mParent) {
            mParent = (DmmOlgIdProfileRegisterWebViewActivity)getActivity();
        }
    }

    @Override
    protected void onCloseCommand(String event, Map<String, Object> result) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    protected String getUrl() {
        return DmmOlgIdEndpoint.getInstance().getRegisterProfileURL();
    }

    @Override
    protected Map<String, Object> getPostData() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the parent's progress bar so it does not stay visible after the page goes away;
        // this relies on mParent having been set once the activity was created.
        mParent.getProgressBar().setVisibility(View.GONE);
    }
}
