package com.tencent.baiye;

import android.util.Log;

/**
 * Logs an uncaught exception with the game's log tag, then hands it on to the handler that was the
 * default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private final Thread.UncaughtExceptionHandler mPrevious;

    public CrashHandler(Thread.UncaughtExceptionHandler previous)
    {
        mPrevious = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        Log.e("h3d", String.format("Uncaught exception in thread %s", thread.getName()), ex);
        // Handing on keeps the earlier handler's behaviour. With no earlier handler, only the log
        // line remains.
        if(mPrevious != null)
            mPrevious.uncaughtException(thread, ex);
    }
}
