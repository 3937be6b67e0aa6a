/*
 * Stages of getting an OLG-ID, passed to failure callbacks to show where the process stopped.
 */
package com.galratix.android.sdk.olgid;

/**
 * OLG-ID取得の段階（失敗した段階の通知に使う）。
 */
public enum DmmGetOlgIdProgress {
    Configuration,
    CheckingProfileRegistered,
    CheckingValidity,
}
