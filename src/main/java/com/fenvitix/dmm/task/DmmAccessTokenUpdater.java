/*
 * Keeps a DMM access token refreshed from a background HandlerThread. start() builds the thread
 * and handler, then schedules an UpdateTask ten minutes out. Each run either asks DmmOlgId to
 * update the token or reschedules itself. Success, failure and API failure all repost the same
 * task through postTask, so the cycle runs until stop() clears the handler and quits the thread.
 * The volatile hasStop flag is shared: it lets start() initialize only from the stopped state, and
 * the task reads it before doing any work.
 */
package com.fenvitix.dmm.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.dmm.DmmUtil;
import com.fenvitix.foundation.INTLLog;

public class DmmAccessTokenUpdater {

    /**
     * Holder idiom: the instance is created when getInstance first loads this class.
     */
    private static class SingletonHolder {
        private static final DmmAccessTokenUpdater mInstance = new DmmAccessTokenUpdater();
    }

    private static class UpdateTask implements Runnable {

        @Override
        public void run() {
            INTLLog.i("start Dmm access token update task.");
            // The flag is checked only when the task starts. A refresh callback that arrives after
            // stop() calls postTask, which then posts nothing.
            if (DmmAccessTokenUpdater.getInstance().hasStop) {
                return;
            }
            long lastUpdateTime = DmmUtil.getAccessTokenExpiredMillis();
            // Updates when the stored time is at most 24 hours in the past or in the future: a
            // value one hour ago gives 86400000 - 3600000 >= 0 and updates, while 25 hours ago
            // gives a negative result and only reschedules.
            if (TWENTY_FOURS_HOUR_OF_MILLIS - (System.currentTimeMillis() - lastUpdateTime) >= 0) {
                // need update
                DmmOlgIdAccessTokenCallback apiCallback = new DmmOlgIdAccessTokenCallback() {
                    @Override
                    public void onSuccess(DmmOlgId dmmOlgId, Kind kind) {
                        // After a successful refresh, auto login runs before the next ten-minute
                        // check is queued.
                        INTLSDK.Auth.autoLogin();
                        DmmAccessTokenUpdater.getInstance().postTask(UpdateTask.this, UPDATE_CHECK_INTERVAL);
                        INTLLog.i("Dmm access token update successfully.");
                    }

                    @Override
                    public void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind) {
                        DmmAccessTokenUpdater.getInstance().postTask(UpdateTask.this, UPDATE_CHECK_INTERVAL);
                    }

                    @Override
                    public void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorCode, String errorMessage) {
                        DmmAccessTokenUpdater.getInstance().postTask(UpdateTask.this, UPDATE_CHECK_INTERVAL);

                    }
                };
                // The next run is scheduled only from the callbacks, so the cycle depends on
                // updateAccessToken eventually invoking one of them.
                DmmOlgId.getInstance().updateAccessToken(apiCallback);
            } else {
                // Outside the 24-hour window no request is made and the same task checks again
                // after the interval.
                DmmAccessTokenUpdater.getInstance().postTask(this, UPDATE_CHECK_INTERVAL);
            }


        }

    }

    public static DmmAccessTokenUpdater getInstance() {
        return DmmAccessTokenUpdater.SingletonHolder.mInstance;
    }

    /**
     * Ten minutes between checks.
     */
    private final static long UPDATE_CHECK_INTERVAL = 600000;

    /**
     * Twenty-four hours.
     */
    private final static long TWENTY_FOURS_HOUR_OF_MILLIS = 86400000;

    private Handler updateHandler;

    private HandlerThread handlerThread;
    /**
     * Starts true so the first start() initializes; volatile because it is written by the caller
     * of start or stop and read on the update thread.
     */
    private volatile boolean hasStop = true;

    private DmmAccessTokenUpdater() {
    }

    private void init() {
        INTLLog.i("DmmAccessTokenUpdater initialized");
        handlerThread = new HandlerThread("Dmm_access_token_update_thread");
        handlerThread.start();
        updateHandler = new Handler(handlerThread.getLooper());
        hasStop = false;
    }

    /**
     * Does nothing while already running, so repeated calls do not create extra threads.
     */
    public void start() {
        if (hasStop) {
            init();
            postTask(new UpdateTask(), UPDATE_CHECK_INTERVAL);
            INTLLog.i("DmmAccessTokenUpdater started");
        }
    }

    /**
     * The handler is nulled before the looper quits, so any callback arriving later finds no
     * handler in postTask and stops the cycle.
     */
    public void stop() {
        updateHandler.removeCallbacksAndMessages(null);
        updateHandler = null;
        hasStop = true;
        handlerThread.getLooper().quit();
        handlerThread = null;
        INTLLog.i("DmmAccessTokenUpdater has stopped");

    }

    private void postTask(Runnable runnable, long delayMillis) {
        // Clearing the queue first keeps at most one update task pending, so overlapping callbacks
        // cannot multiply the cycle. After stop() there is no handler and nothing is posted.
        Handler handler = updateHandler;
        if (handler == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        // Scheduling against uptimeMillis means time spent in deep sleep does not count toward the
        // delay.
        handler.postAtTime(runnable, SystemClock.uptimeMillis() + delayMillis);
    }

}
