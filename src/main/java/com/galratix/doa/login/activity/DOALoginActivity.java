/*
 * Hosts the login screen: onCreate sets a bare FrameLayout with a generated id as the content and
 * adds a LoginFragment bound to this activity. Errors reported through SdkErrorListener are only
 * logged, and onEvent turns the reported state into the activity result.
 */
package com.galratix.doa.login.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.galratix.doa.common.DOADefine;
import com.galratix.doa.listener.SdkErrorListener;
import com.galratix.doa.login.fragment.LoginFragment;
import com.galratix.doa.login.parts.LoginEventListener;

/**
 * 全画面のログイン画面。DOAAgent が requestCode 357 で起動し、結果を返す。
 */
public class DOALoginActivity extends FragmentActivity implements LoginEventListener, SdkErrorListener {

	private static final String TAG = DOALoginActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout base = new FrameLayout(this);
		base.setId(View.generateViewId());
		setContentView(base);
		// On restore the fragment manager re-creates the saved fragment without setParentActivity,
		// and LoginFragment then falls back to getActivity().
		if (savedInstanceState == null) {
			LoginFragment fragment = new LoginFragment();
			fragment.setParentActivity(this);
			getSupportFragmentManager().beginTransaction().add(base.getId(), fragment).commit();
		}
	}

	@Override
	public void onEvent(String state, Intent errorInfo) {
		// OK only sets the result and leaves the activity open; any other state, such as NG,
		// cancels and finishes at once.
		if (DOADefine.RESPONSE_OK.equals(state)) {
			setResult(RESULT_OK, errorInfo);
		} else {
			setResult(RESULT_CANCELED, errorInfo);
			finish();
		}
	}

	@Override
	public void onReceivedError(String errorCode, String description, String failingUrl) {
		Log.e(TAG, errorCode + ":" + description + " " + failingUrl);
	}
}
