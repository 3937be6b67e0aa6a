/*
 * Web view client for the registration screens that intercepts two kinds of navigation and mirrors
 * page loading in an optional progress dialog. Mail links and URLs matching the login pattern from
 * DMMRegisterConfig go to the CustomEventListener and are kept from loading; every other URL gets
 * the default handling. A page start shows the dialog, and a page finish or a load error dismisses
 * it, with errors also forwarded to the listener. Set the listener with setCustomEventListener
 * before a mail or login URL can arrive, because those two branches call it without a null check.
 */
package com.galratix.doa.register.parts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galratix.doa.util.StringUtils;

public final class RegisterWebViewClient extends WebViewClient {
    
    private static final String TAG = "DMM RegisterWebViewClient";

    /**
     * Used only to check isFinishing before the dialog is touched.
     */
    private Activity activity;

    private CustomEventListener customEventListener;

    /**
     * Optional; while null, no progress is shown or dismissed.
     */
    private ProgressDialog progressBar = null;

    public RegisterWebViewClient(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Blank URLs skip both checks and get the default result.
        if (StringUtils.isBlank(url)) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        if (MailTo.isMailTo(url)) {
            customEventListener.onReceivedMailScheme(url);
            // Returning true stops the WebView from loading the URL itself, leaving the listener
            // to act on it.
            return true;
        }
        
        if (isToLoginScreen(url)) {
            customEventListener.onReceivedLoginScreen(url);
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // Shown before delegating so the dialog covers each new page; showProgress does nothing if
        // the dialog is already showing.
        showProgress();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        dismissProgress();
        super.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(final WebView view, final String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        // Dismissed first so a failed load does not leave the dialog up; the numeric code is
        // passed on as a string.
        dismissProgress();
        if (customEventListener != null) {
            customEventListener.onReceivedError(String.valueOf(errorCode), description, failingUrl);
        }
    }
    
    /**
     * リスナセット。
     */
    public void setCustomEventListener(final CustomEventListener l) {
        customEventListener = l;
    }

    /**
     * プログレスダイアログセット。
     */
    public void setProgress(final ProgressDialog progressBar) {
        this.progressBar = progressBar;
    }

    private void dismissProgress() {
        // Skipped while the activity is finishing, so a dialog whose window is going away is not
        // touched.
        if (progressBar != null && progressBar.isShowing() && !activity.isFinishing()) {
            progressBar.dismiss();
        }
    }

    private void showProgress() {
        if (progressBar != null && !progressBar.isShowing() && !activity.isFinishing()) {
            progressBar.show();
        }
    }

    /**
     * 画面遷移先がログイン画面URLかどうかの判定。
     * @param url 遷移先URL
     */
    private boolean isToLoginScreen(final String url) {
        // String.matches requires the whole URL to fit the pattern, not just a part of it.
        return !StringUtils.isBlank(url) && url.matches(DMMRegisterConfig.MATCH_URL_LOGIN);
    }

}
