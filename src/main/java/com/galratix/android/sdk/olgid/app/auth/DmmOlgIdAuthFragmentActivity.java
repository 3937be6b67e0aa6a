/*
 * Hosts the library's login or register fragment and acts as the listener for both. Each onResume
 * picks the fragment from the FRAGMENT_TYPE extra, or forces register when the data URI matches
 * the redirect URL. setFragment writes the chosen type back into the intent, so a later resume
 * shows the same screen. Errors reported through onReceivedError are kept in mErrorInfo and merged
 * into the result intent when onEvent ends the flow. The caller gets RESULT_OK, RESULT_CANCELED or
 * DmmOlgId.RESULT_CODE_LOGIN_REGISTER_NG.
 */
package com.galratix.android.sdk.olgid.app.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.android.util.Util;
import com.galratix.doa.DOAAgent;
import com.galratix.doa.listener.SdkErrorListener;
import com.galratix.doa.login.fragment.LoginFragment;
import com.galratix.doa.login.parts.LoginEventListener;
import com.galratix.doa.register.fragment.RegisterFragment;
import com.galratix.doa.register.parts.DMMRegisterExtraEntity;
import com.galratix.doa.register.parts.RegisterEventListener;

import java.util.List;

public class DmmOlgIdAuthFragmentActivity extends DmmOlgIdBaseFragmentActivity implements RegisterEventListener,
    LoginEventListener, SdkErrorListener {
  public static final String FRAGMENT_TYPE = DmmOlgIdAuthFragmentActivity.class.getName() + "#FRAGMENT_TYPE";
  /**
   * The public type codes are the enum ordinals: 0 for login, 1 for register.
   */
  public static final int FRAGMENT_TYPE_LOGIN = FragmentValue.Type.Login.ordinal();
  public static final int FRAGMENT_TYPE_REGISTER = FragmentValue.Type.Register.ordinal();

  /**
   * The title is empty until setTitle runs, so the base onCreate shows an empty title at first.
   */
  private String mActivityTitle = "";
  private Intent mErrorInfo = null;

  @Override
  protected View.OnClickListener getCancelClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    };
  }

  @Override
  protected String getActivityTitle() {
    return mActivityTitle;
  }

  @Override
  protected void onResume() {
    super.onResume();

    Intent intent = getIntent();
    // With no extra, the default is login.
    int fragmentType = intent.getIntExtra(FRAGMENT_TYPE, FRAGMENT_TYPE_LOGIN);
    Uri uri = intent.getData();
    Uri redirectUri = Uri.parse(DOAAgent.getInstance().getRedirectUrl());
    // Only the scheme and host are compared; the path and query are ignored. For example, a data
    // URI whose scheme and host match the redirect URL but whose path differs still selects
    // register.
    if (uri != null && uri.getScheme().equals(redirectUri.getScheme()) && uri.getHost().equals(redirectUri.getHost())) {
      fragmentType = FRAGMENT_TYPE_REGISTER;
    }
    // Any int other than the register code maps to login.
    setFragment(fragmentType == FRAGMENT_TYPE_REGISTER ? FragmentValue.Type.Register : FragmentValue.Type.Login);

  }

  /**
   * Starts the first manifest activity that matches MAIN/LAUNCHER in a new task. If no match is
   * found, or the class cannot be loaded, nothing starts, but finish still runs.
   */
  private void callbackToLauncherActivity() {
    Context context = getApplicationContext();
    Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
    launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    List<String> launcherActivityClassNames = Util.getSpecifiedActivityInManifest(context, launcherIntent);
    if (launcherActivityClassNames.size() > 0) {
      String activityClassName = launcherActivityClassNames.get(0);
      try {
        Class<?> activityClass = Class.forName(activityClassName);
        Intent intent = new Intent(context, activityClass);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }

    finish();
  }

  @Override
  public void onAlreadyMember(String memberId) {
    Context context = getApplicationContext();
    // The member ID is appended directly after the localized message, with no separator.
    Toast.makeText(context, context.getResources().getString(R.string.dmm_olgid_sdk_toast_already_registered) + memberId, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onReceivedAuthorizedFormSuccess() {
    String message = getString(R.string.dmm_olgid_sdk_toast_success_registered);
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    // No setResult is called on this path, so the caller receives the activity's default result.
    callbackToLauncherActivity();
  }

  @Override
  public void onReceivedAuthorizedFormError(String message) {
    // A null message falls back to the generic network error text.
    String text = (message == null ? getString(R.string.error_network_message) : message);
    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    setFragment(FragmentValue.Type.Login);
  }

  @Override
  public void onLoginScreen() {
    setFragment(FragmentValue.Type.Login);
  }

  @Override
  public void onEvent(String state, Intent errorInfo) {
    // A stored error's extras are copied into the event's intent, or into a new one when the event
    // brings none. For example, onReceivedError followed by onEvent("NG", null) gives a result
    // intent carrying error_code, error_message and failing_url.
    Intent errorIntent = this.mErrorInfo;
    Intent info = errorInfo;
    if (errorIntent != null && info == null) {
      info = new Intent();
      info.putExtras(errorIntent.getExtras());
    } else if (errorIntent != null) {
      info.putExtras(errorIntent.getExtras());
    }

    if ("OK".equals(state)) {
      setResult(RESULT_OK, info);
      finish();
    } else if ("RESPONSE_REQUIRED_REGISTER_MEMBER".equals(state)) {
      setFragment(FragmentValue.Type.Register);
      // Only this branch clears the stored error, since the activity keeps running; the other two
      // branches finish.
      this.mErrorInfo = null;
    } else {
      setResult(DmmOlgId.RESULT_CODE_LOGIN_REGISTER_NG, info);
      // Any state other than the two named ones counts as failure: the result is set, the library
      // session is logged out, and the activity closes.
      DOAAgent.getInstance().logout();
      finish();
    }
  }

  @Override
  public void onReceivedWebViewClientError(String errorCode, String description, String failingUrl) {
    // ignored
  }

  @Override
  public void onReceivedError(String errorCode, String description, String failingUrl) {
    // Each call replaces the previous error, so only the latest one reaches onEvent.
    this.mErrorInfo = new Intent();
    this.mErrorInfo.putExtra("error_code", errorCode);
    this.mErrorInfo.putExtra("error_message", description);
    this.mErrorInfo.putExtra("failing_url", failingUrl);
  }

  private DMMRegisterExtraEntity createRegisterExtraEntity() {
    DMMRegisterExtraEntity extraEntity = new DMMRegisterExtraEntity();
    // The general flag is the inverse of the SDK's adult setting.
    extraEntity.setGeneral(!DmmOlgId.getInstance().isAdult());
    return extraEntity;
  }

  private void setFragment(FragmentValue.Type type) {
    Fragment fragment;
    int fragmentType = FRAGMENT_TYPE_LOGIN;

    Bundle bundle = new Bundle();
    // Both fragment types receive the same bundle key holding the register extra entity.
    bundle.putSerializable("DMMRegisterExtraEntity", this.createRegisterExtraEntity());

    if (type == FragmentValue.Type.Login) {
      fragment = new LoginFragment();
      ((LoginFragment)fragment).setParentActivity(this);
      fragment.setArguments(bundle);
      this.setFragment(fragment, FragmentValue.Tag.LOGIN);
    } else if (type == FragmentValue.Type.Register) {
      fragment = new RegisterFragment();
      ((RegisterFragment)fragment).setParentActivity(this);
      fragment.setArguments(bundle);
      this.setFragment(fragment, FragmentValue.Tag.REGISTER);
      fragmentType = FRAGMENT_TYPE_REGISTER;
    }

    // Recording the type in the intent is what lets onResume restore this screen instead of the
    // original extra's choice.
    Intent intent = getIntent();
    if (intent != null) {
      intent.putExtra(FRAGMENT_TYPE, fragmentType);
    }

    this.setTitle(type);
  }

  /**
   * onResume calls this on every resume. The tag check keeps the current fragment in place, and
   * the freshly built one is dropped unused.
   */
  private void setFragment(Fragment fragment, String fragmentNameTag) {
    if (fragment == null) {
      return;
    }

    FragmentManager fm = getSupportFragmentManager();
    if (fm.findFragmentByTag(fragmentNameTag) != null) {
      // 既に表示が完了している場合は処理を行わない
      return;
    }

    // Every existing fragment is removed in the same transaction as the add, so only one fragment
    // stays in the container.
    FragmentTransaction tr = fm.beginTransaction();
    List<Fragment> fragments = fm.getFragments();
    if (fragments != null) {
      for (Fragment f : fragments) {
        tr.remove(f);
      }
    }

    tr.add(R.id.dmm_olgid_sdk_fragment_base, fragment, fragmentNameTag);
    tr.show(fragment);
    tr.commit();
  }

  private void setTitle(FragmentValue.Type type) {
    // Login is the default title; only Register changes it.
    int resId = R.string.dmm_olgid_sdk_login_title;
    if (type == FragmentValue.Type.Register) {
      resId = R.string.dmm_olgid_sdk_register_title;
    }
    this.mActivityTitle = getString(resId);
    resetActivityTitle();
  }

  @Override
  public void onBackPressed() {
    // The result is set before the default back handling, which finishes the activity.
    setResult(RESULT_CANCELED);
    super.onBackPressed();
  }

  private static class FragmentValue {

    public enum Type {
      Login,
      Register
    }

    public static class Tag {
      /**
       * Tags are the class name plus the enum name, which keeps them distinct per type.
       */
      public static final String LOGIN = DmmOlgIdAuthFragmentActivity.class.getName() + "#" + Type.Login.name();
      public static final String REGISTER = DmmOlgIdAuthFragmentActivity.class.getName() + "#" + Type.Register.name();

      private Tag() {
        // ignored
      }
    }

  }

}
