/*
 * Runs DmmSerialTask objects one at a time and in dispatch order on a dedicated HandlerThread.
 * dispatch() lazily creates the thread and queue, appends the task, and posts it only if none is
 * running. The next task starts only when the current one calls onTaskEnd, which reaches
 * dispatchNext. stop() quits the thread and clears the queue, and the next dispatch() rebuilds
 * both.
 */
package com.fenvitix.dmm.task;

import android.os.Handler;
import android.os.HandlerThread;

import com.fenvitix.foundation.INTLLog;

import java.util.ArrayList;

public final class DmmTaskDispatcher {

    private static class SingletonHolder {
        static final DmmTaskDispatcher mInstance = new DmmTaskDispatcher();
    }

    public static DmmTaskDispatcher getInstance() {
        return SingletonHolder.mInstance;
    }

    private DmmTaskDispatcher() {
    }

    /**
     * True from posting a task until dispatchNext finds the queue empty.
     */
    private volatile boolean taskRunning = false;


    private HandlerThread thread;

    private Handler workingHandler;

    private volatile ArrayList<DmmSerialTask> taskQueue;

    private volatile boolean stop = true;

    private void init() {
        INTLLog.i("Dmm task manager initialized.");
        stop = false;
        taskQueue = new ArrayList<>();
        thread = new HandlerThread("Dmm working thread");
        thread.start();
        workingHandler = new Handler(thread.getLooper());
    }

    public synchronized void dispatch(DmmSerialTask task) {
        if (stop) {
            init();
        }
        taskQueue.add(task);
        if (!taskRunning) {
            runTask();
        }
    }

    synchronized void dispatchNext() {
        runTask();
    }

    /**
     * Called only under the dispatcher lock.
     */
    private void runTask() {
        if (taskQueue.size() == 0) {
            taskRunning = false;
            return;
        }

        taskRunning = true;
        workingHandler.post(new Runnable() {
            @Override
            public void run() {
                // A task posted before stop() is skipped.
                if (stop) {
                    return;
                }
                // The removal takes the lock that dispatch() holds while adding.
                DmmSerialTask task;
                synchronized (DmmTaskDispatcher.this) {
                    task = taskQueue.remove(0);
                }
                task.doTask();
            }
        });
    }

    public synchronized void stop() {
        stop = true;
        // Quitting drops pending posts without running them.
        thread.getLooper().quit();
        taskRunning = false;
        taskQueue.clear();
        workingHandler = null;
    }

}
