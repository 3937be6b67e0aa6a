/*
 * Hosts the payment WebView fragment and makes sure the app's payment callback hears a cancel when
 * the user leaves before the page reports an outcome. On each resume it reads the payment id from
 * the launch intent's extras and adds the fragment at most once, passing it those same extras. The
 * cancel button, back press and destruction each take the callback out of the shared DmmOlgId
 * singleton and clear it under a lock on that singleton. Whichever of these, or the fragment's
 * close or error handling, runs first does the reporting; the later ones find null and stay
 * silent.
 */
package com.galratix.android.sdk.olgid.app.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmPaymentCallback;
import com.galratix.android.sdk.olgid.R;
import com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity;
import com.galratix.android.sdk.olgid.app.payment.fragment.DmmPaymentFragment;

/**
 * デフォルトの決済用画面
 *
 * @see com.galratix.android.sdk.olgid.app.payment.fragment.DmmPaymentFragment
 */
public class DmmPaymentActivity extends DmmOlgIdBaseFragmentActivity {

    /**
     * Extra keys are prefixed with this class's name so they cannot collide with other extras. The
     * fragment reads Transaction and Payment from the same bundle.
     */
    public interface BundleKey {

        String Callback = DmmPaymentActivity.class.getName() + "#Callback";
        String Transaction = DmmPaymentActivity.class.getName() + "#Transaction";
        String Payment = DmmPaymentActivity.class.getName() + "#Payment";
    }

    /**
     * Payment id passed back to each callback. It stays null if the extras lack BundleKey.Payment,
     * and the callbacks then receive null.
     */
    private String mPaymentId;

    @Override
    protected void onResume() {
        super.onResume();

        final Intent intent = getIntent();
        // Without an intent or extras there is no transaction to show, so the screen closes at
        // once. onDestroy still reports a cancel if a callback is registered.
        if (intent == null) {
            finish();
            return;
        }

        final Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        // Any extra type is accepted and turned into its string form; for example, a Long 42
        // becomes "42".
        final Object payment = bundle.get(BundleKey.Payment);
        if (payment != null) {
            mPaymentId = payment.toString();
        }

        showPaymentWebViewFragment();
    }

    @Override
    protected View.OnClickListener getCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DmmPaymentCallback callback;
                // Reading and clearing inside one lock on the singleton means two paths racing
                // here cannot both get the same callback.
                synchronized (DmmOlgId.getInstance()) {
                    callback = DmmOlgId.getInstance().getPaymentCallback();
                    DmmOlgId.getInstance().setPaymentCallback(null);
                }

                if (callback != null) {
                    callback.onCancel(mPaymentId);
                }

                finish();
            }
        };
    }

    /**
     * 画面タイトル
     *
     * @see com.galratix.android.sdk.olgid.app.DmmOlgIdBaseFragmentActivity#getActivityTitle()
     */
    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.dmm_olgid_sdk_activity_title_payment_confirm);
    }

    /**
     * 決済画面描画
     *
     * @see com.galratix.android.sdk.olgid.app.fragment.DmmOlgIdBaseWebViewFragment
     */
    private void showPaymentWebViewFragment() {
        final DmmPaymentFragment fragment = new DmmPaymentFragment();
        fragment.setParent(this);
        final Bundle bundle = getIntent().getExtras();
        fragment.setArguments(bundle);

        final FragmentManager manager = getSupportFragmentManager();

        final String tag = DmmPaymentFragment.class.getName();
        // onResume runs on every return to the screen. The tag lookup stops a second fragment from
        // being stacked on the first, and the instance built above is then simply dropped.
        if (manager.findFragmentByTag(tag) != null) {
            return;
        }

        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.dmm_olgid_sdk_fragment_base, fragment, DmmPaymentFragment.class.getName());
        transaction.show(fragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clearing the callback here means a later onDestroy finds null and does not report a
        // second cancel.
        DmmPaymentCallback callback;
        synchronized (DmmOlgId.getInstance()) {
            callback = DmmOlgId.getInstance().getPaymentCallback();
            DmmOlgId.getInstance().setPaymentCallback(null);
        }

        if (callback != null) {
            callback.onCancel(mPaymentId);
        }
    }

    @Override
    protected void onDestroy() {
        // This is the last point at which a cancel can be reported. If the fragment, the cancel
        // button or back press already took the callback, this finds null.
        DmmPaymentCallback callback;
        synchronized (DmmOlgId.getInstance()) {
            callback = DmmOlgId.getInstance().getPaymentCallback();
            DmmOlgId.getInstance().setPaymentCallback(null);
        }

        if (callback != null) {
            callback.onCancel(mPaymentId);
        }

        super.onDestroy();
    }
}
