/*
 * A shared singleton that keeps the Context given to init and, on start, initializes and starts
 * TransceiverManager with both codes. init must come first, or a null Context is passed.
 */
package com.mivinex.gcloud.tasksystem;

import android.content.Context;

import com.fensavio.transceiver.TransceiverManager;

public class TaskSystem {
    public static TaskSystem Instance = new TaskSystem();

    private Context mContext = null;

    public void init(Context activity) {
        mContext = activity;
    }

    public void start(String _appCode, String _gameCode) {
        TransceiverManager.getInstance().init(_appCode, _gameCode, mContext);
        TransceiverManager.getInstance().start();
    }
}
