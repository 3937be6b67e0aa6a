/*
 * Shows an SDK web page in a WebView and connects it to native code. onCreateView enables
 * JavaScript, registers the close and error commands, shows the parent activity's progress bar
 * while a page loads, sets the secure ID cookie and then loads the page. Subclasses supply the
 * URL, optional POST data and the close handling; unless overridden, the error handling finishes
 * the activity. setParent must be called before the view is created for the progress bar to show.
 */
package com.galratix.android.sdk.olgid.app.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.galratix.android.js.DmmJavascriptInterface;
import com.galratix.android.js.DmmJavascriptInterfaceCommand;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtil;
import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtilHelper;

import java.util.Map;

/**
 * SDKのWebページを表示するFragmentの基底クラス。
 * ページの close / error コマンドは DmmJavascriptInterface を通じて onCloseCommand / onErrorCommand に届く。
 */
public abstract class DmmOlgIdBaseWebViewFragment extends Fragment {

    public static final String JAVASCRIPT_INTERFACE_NAME = "DmmJavascriptInterface";
    public static final String COMMAND_CLOSE = "close";
    public static final String COMMAND_ERROR = "error";

    protected DmmOlgIdBaseFragmentActivity mParent;

    private final DmmJavascriptInterface mJavascriptInterface = new DmmJavascriptInterface();

    public void setParent(DmmOlgIdBaseFragmentActivity parent) {
        mParent = parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dmm_olgid_sdk_fragment_webview, container, false);
        WebView webView = (WebView) view.findViewById(R.id.dmm_olgid_sdk_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Both commands are registered before the page is loaded, so a call made at load time
        // finds its handler.
        Map<String, DmmJavascriptInterfaceCommand> commands = mJavascriptInterface.getCommandMap();
        commands.put(COMMAND_CLOSE, onMainThread(true));
        commands.put(COMMAND_ERROR, onMainThread(false));
        // Pages reach the commands under the name DmmJavascriptInterface.
        webView.addJavascriptInterface(mJavascriptInterface, JAVASCRIPT_INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgress(View.GONE);
            }
        });
        // The cookie is set before loading, so the first request already carries the secure ID.
        setCookieAuthInfo();
        loadUrl(webView);
        return view;
    }

    /**
     * Javascriptからの呼び出しはUIスレッド外で届くため、UIスレッドで処理する。
     */
    private DmmJavascriptInterfaceCommand onMainThread(final boolean close) {
        return new DmmJavascriptInterfaceCommand() {
            @Override
            public void execute(final String command, final Map<String, Object> params) {
                // Posting to the main looper runs the handler on the UI thread after execute has
                // returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (close) {
                            onCloseCommand(command, params);
                        } else {
                            onErrorCommand(command, params);
                        }
                    }
                });
            }
        };
    }

    private void showProgress(int visibility) {
        // Does nothing if setParent was never called or if the parent has no progress bar.
        if (mParent != null && mParent.getProgressBar() != null) {
            mParent.getProgressBar().setVisibility(visibility);
        }
    }

    protected abstract String getUrl();

    protected abstract Map<String, Object> getPostData();

    protected abstract void onCloseCommand(String command, Map<String, Object> params);

    /**
     * By default this closes the host activity. getActivity is null once the fragment is detached,
     * and then nothing happens.
     */
    protected void onErrorCommand(String command, Map<String, Object> params) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * ログイン中のユーザーのセキュアIDをWebView用のCookieに設定する。
     */
    protected void setCookieAuthInfo() {
        String secureId = DmmOlgId.getInstance().getSecureID();
        // No cookie is written when there is no logged-in secure ID or when the fragment is
        // detached.
        if (secureId != null && getActivity() != null) {
            DmmOlgIdCookieUtilHelper.setCookieSecure(getActivity(), DmmOlgIdCookieUtil.SECURE_ID_NAME, secureId);
        }
    }

    protected void loadUrl(WebView webView) {
        Map<String, Object> postData = getPostData();
        // A null or empty map loads the URL with GET; a map with any entries turns the load into a
        // POST.
        if (postData == null || postData.isEmpty()) {
            webView.loadUrl(getUrl());
            return;
        }
        // Entries are form-encoded in map iteration order, each value passed through
        // String.valueOf. A map giving a=1 then b="x y" becomes a=1&b=x%20y, and a null value
        // becomes the text null.
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, Object> entry : postData.entrySet()) {
            form.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        webView.postUrl(getUrl(), form.build().getEncodedQuery().getBytes());
    }
}
