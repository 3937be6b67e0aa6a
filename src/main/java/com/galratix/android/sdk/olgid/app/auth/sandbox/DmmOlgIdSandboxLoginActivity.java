/*
 * Hosts the sandbox login screen. On every resume it adds a DmmOlgIdSandboxLoginFragment to the
 * base container unless the fragment manager already holds a fragment. It also supplies the cancel
 * handler and the screen title that the base activity asks for.
 */
package com.galratix.android.sdk.olgid.app.auth.sandbox;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.android.sdk.olgid.app.auth.sandbox.fragment.DmmOlgIdSandboxLoginFragment;

import java.util.List;

public class DmmOlgIdSandboxLoginActivity extends DmmOlgIdBaseFragmentActivity{

    @Override
    protected void onResume() {
        super.onResume();

        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            return;
        }
        List<Fragment> fragmentList = fm.getFragments();
        // Returning when any fragment is already attached stops later resumes from stacking a
        // second login form over the first.
        if (fragmentList != null && fragmentList.size() != 0) {
            return;
        }

        // The fragment gets no arguments. It reads its prefill values from its own preferences.
        Fragment fragment = new DmmOlgIdSandboxLoginFragment();

        fragment.setArguments(null);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.dmm_olgid_sdk_fragment_base, fragment);
        transaction.show(fragment);
        transaction.commit();
    }

    @Override
    protected View.OnClickListener getCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The soft keyboard tied to the clicked view's window is hidden before the
                // activity closes.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // RESULT_CANCELED tells the caller the login was abandoned. The fragment sets
                // RESULT_OK only after a successful non-guest login.
                setResult(RESULT_CANCELED);
                finish();
            }
        };
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.dmm_olgid_sdk_sandbox_login_activity_title);
    }
}
