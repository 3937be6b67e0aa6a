/*
 * Holds the settings the rest of the program reads directly as public static fields. None is
 * declared final, so none is inlined at compile time: code that reads a field gets whatever value
 * it holds at that moment. The groups below cover release identifiers, the control and report
 * protocols, task limits and defaults, and logging and file limits.
 */
package com.fensavio.transceiver.transceivertool.constant;

import android.os.Build;

public class ConfigConsts {

    //---------所有和 release version 有关的放此处，请不要修改！！！
    public static String VERSION = "1.0.9.1";
    public static int VERSIONCODE = 9;

    public static int TDM_SRCID = 20014;
    public static String SDK_OPEN_LOG = "D00QPGxYAdSXy67zRwv";
    public static String SDK_CLOSE_LOG = "D99QmaNDQhsfTUJMkWj";
    public static int NATIVE_TRACERT_METHOD = 6;
    //----------end 请不要修改！！！

    //----------产品表参数--------------

    //控制协议参数
    public static String TASK_LOCATION = "enq/probe_server";
    public static int MIN_QUERY_TASKCLOUD_INTERVAL = 10*1000; //10s，禁止设置为0

    //上报协议参数
    public static String CUSTOMPIPE_LOCATION = "enq/custompipe";
    public static int MAX_EXECUTE_COUNT = 3;
    public static int MAX_HTTPTIME = 1000;
    public static int MAX_HTTPSTIME = 3000;
    public static int MAX_SOCKTIME = 1500;
    public static int MAX_SLEEPTIME = 2000;
    public static int MAX_RANGE_SIZE = 200;
    public static String PROBE_HOST_V4 = "1.1.1.1";
    public static int PROBE_UDP_PORT = 6666;
    public static String PROBE_HOST_V6 = "[2001:DB8:0:23:8:800:200C:417A]";

    //COS配置上传参数
    public static String COS_DEFAULT_BUCKET = "transceivertool";

    public static int MAX_TASK_NUM = 5; //运行的最大专项任务数
    public static int MAX_TASKLIST_SIZE = 100; //专项任务队列的最大 size

    //Task相关默认配置值
    public static int DEFAULT_PING_COUNT = 3;
    public static int DEFAULT_PING_SIZE = 16;
    public static int DEFAULT_PING_DURATION = 20;

    public static int DEFAULT_TRACERT_METHOD = 1;
    public static int DEFAULT_TRACERT_MAX_HOP = 30;

    //----------end 产品表参数----------

    //----------工具箱集成表参数----------
    public static String LOG_TAG = "ENQSDK";
    public static String DEBUG_LOG_FILE = "enq.log";
    /**
     * 100*1024*1024 evaluates to 104,857,600, well under Integer.MAX_VALUE, so the int product
     * does not overflow.
     */
    public static int FILE_DEFAUT_MAXSIZE = 100*1024*1024;
    public static int FILE_DEFAUT_MAXNUM = 10;
    /**
     * 10*1024*1024 evaluates to 10,485,760; it is one tenth of FILE_DEFAUT_MAXSIZE.
     */
    public static int FILE_COMPRESS_MAXSIZE = 10*1024*1024;
    /**
     * LOLLIPOP is Android API level 21, so this holds 21.
     */
    public static int MIN_OSVERSON = Build.VERSION_CODES.LOLLIPOP;
    //------------end-----------------

}
