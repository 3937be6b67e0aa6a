/*
 * Filters Android log output by a level held in a volatile static. The level is INFO by default,
 * so v and d are dropped until setLevel lowers it. Once checkDebugLogFile accepts a file, every
 * message that passes the filter is also appended to it.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK 日志：低于当前级别的日志不输出；找到调试日志文件后同时写入该文件
 */
public class LogUtil {
    private static final int DEFAULT_LEVEL = Log.INFO;
    private static volatile int sLevel = DEFAULT_LEVEL;
    private static volatile String sLogFile = null;

    public static void setLevel(int level) {
        sLevel = level;
    }

    /**
     * @return 调试日志文件存在时为 true，此后日志也写入该文件
     */
    public static boolean checkDebugLogFile(String path) {
        // A path that is null, or not an existing regular file, leaves any file chosen earlier in
        // place.
        if (path != null && new File(path).isFile()) {
            sLogFile = path;
            return true;
        }
        return false;
    }

    /**
     * Restores the INFO level and stops writing to the file.
     */
    public static void closeAllLogMode() {
        sLevel = DEFAULT_LEVEL;
        sLogFile = null;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void log(int priority, String tag, String msg) {
        if (priority < sLevel) {
            return;
        }
        Log.println(priority, tag, msg);
        // The file path is read once into a local, so a concurrent closeAllLogMode cannot set it
        // to null between the check and the write.
        String file = sLogFile;
        if (file != null) {
            // Holding the class lock stops lines from different threads from mixing in the file. A
            // failed write is ignored, since the logcat line has already been written.
            synchronized (LogUtil.class) {
                try (FileWriter writer = new FileWriter(file, true)) {
                    // The level letter is chosen by priority minus VERBOSE: ERROR is 6 and VERBOSE
                    // is 2, so index 4 gives E.
                    writer.write(String.format("%s %s/%s: %s\n",
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date()),
                            "VDIWE".charAt(Math.max(0, priority - Log.VERBOSE)), tag, msg));
                } catch (IOException ignored) {
                }
            }
        }
    }
}
