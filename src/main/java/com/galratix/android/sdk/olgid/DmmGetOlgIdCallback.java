/*
 * Reports the outcome of getOlgId with the same three cases; a failure names the stage that
 * failed.
 */
package com.galratix.android.sdk.olgid;

/**
 * getOlgIdの結果通知。
 */
public interface DmmGetOlgIdCallback {

    void onSuccess(DmmOlgId instance, DmmOlgIdResult result);

    void onFailure(DmmOlgId instance, DmmGetOlgIdProgress progress, DmmOlgIdResult result);

    void onCancel(DmmOlgId instance);
}
