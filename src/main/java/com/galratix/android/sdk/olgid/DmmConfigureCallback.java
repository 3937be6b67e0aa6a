/*
 * Reports the outcome of configure; a failure also carries the stage that failed and the result.
 */
package com.galratix.android.sdk.olgid;

/**
 * configureの結果通知。
 */
public interface DmmConfigureCallback {

    void onSuccess(DmmOlgId instance, DmmOlgIdResult result);

    void onFailure(DmmOlgId instance, DmmGetOlgIdProgress progress, DmmOlgIdResult result);

    void onCancel(DmmOlgId instance);
}
