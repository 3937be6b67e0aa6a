/*
 * Base screen for the SDK's fragment activities: a full-screen window with no title bar, a shared
 * layout with a title text, a progress bar that starts hidden, and a cancel button. Subclasses
 * supply the title text and the cancel listener. Because both are read during onCreate, they must
 * be ready before a subclass's own onCreate code runs. Calling finish applies the theme's close
 * animations.
 */
package com.galratix.android.sdk.olgid.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galratix.android.sdk.olgid.R;

public abstract class DmmOlgIdBaseFragmentActivity extends FragmentActivity {

  private ProgressBar mProgressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The no-title feature has to be requested before setContentView; the platform rejects a
    // feature request once content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.dmm_olgid_sdk_activity_fragment_base);
    ((TextView) findViewById(R.id.dmm_olgid_sdk_fragment_activity_title)).setText(getActivityTitle());

    mProgressBar = findViewById(R.id.dmm_olgid_sdk_title_progress);
    // The bar starts hidden; subclasses reach it through getProgressBar when they want to show it.
    mProgressBar.setVisibility(View.GONE);

    findViewById(R.id.dmm_olgid_sdk_fragment_activity_cancel).setOnClickListener(getCancelClickListener());

  }

  protected abstract View.OnClickListener getCancelClickListener();

  protected abstract String getActivityTitle();

  @Override
  public void finish()
  {
    super.finish();

    // First reads which animation style the theme uses; getResourceId yields 0 if the theme
    // defines none.
    TypedArray themeTypedArray = getTheme().obtainStyledAttributes(
            new int[] { android.R.attr.windowAnimationStyle });
    int animationStyleResid = themeTypedArray.getResourceId(0, 0);
    themeTypedArray.recycle();

    // Then reads the close enter and exit animations from that style. Either one falls back to 0
    // when it is missing, and 0 passed to overridePendingTransition means no animation.
    TypedArray thisThemeTypedArray = getTheme().obtainStyledAttributes(
            animationStyleResid, new int[] {
                    android.R.attr.activityCloseEnterAnimation,
                    android.R.attr.activityCloseExitAnimation
            });
    int enterAnimationResid = thisThemeTypedArray.getResourceId(0, 0);
    int exitAnimationResid = thisThemeTypedArray.getResourceId(1, 0);
    thisThemeTypedArray.recycle();

    overridePendingTransition(enterAnimationResid, exitAnimationResid);
  }

  public ProgressBar getProgressBar() {
    return mProgressBar;
  }

  /**
   * Lets a subclass push a changed getActivityTitle value to the title view after onCreate has
   * run.
   */
  public void resetActivityTitle() {
    ((TextView) findViewById(R.id.dmm_olgid_sdk_fragment_activity_title)).setText(getActivityTitle());
  }

}
