/*
 * Gathers app identity from TransceiverManager and device facts, then sends event maps and zipped
 * files through a reporting SDK that is reached only by reflection. init must run before
 * report2Tdm, because it fills the cached event fields and also probes for the SDK. The static
 * availability flag and method handles set by that probe are shared by both send paths. When the
 * SDK class is missing or its UID check fails, events are logged and dropped, and uploads return
 * an error code.
 */
package com.fensavio.transceiver.transceivertool.report;

import android.os.Build;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.util.DeviceInfoUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Eagerly created singleton. The instance fields are the common event attributes that init fills.
 */
public class ReportBase {
    private static String TAG = ConfigConsts.LOG_TAG;
    private String appid;
    private String open_id;
    private String mobile_type;
    private String xid;
    private String os_type;
    private String model;
    private String os_version;
    private String manufacturer;
    private String sdk_version;
    private String is_root;
    private String executeScene;
    /**
     * Set to true only when the SDK probe finds a usable UID. It stays false if any reflective
     * step throws.
     */
    private static boolean mIsTdmAvailable = false;
    /**
     * The SDK's singleton, obtained by reflection. It stays null until its getInstance call
     * succeeds.
     */
    private static Object sTDMInstance;
    private static Method sMethodReportDataToTDMBin;
    private static Method sMethodReportDataToTDMMap;

    private static final ReportBase ourInstance = new ReportBase();

    public static ReportBase getInstance() {
        return ourInstance;
    }

    private ReportBase() {
    }

    /**
     * Looks up the SDK class by name, then fetches its singleton and both send methods. A UID that
     * is null or three characters or fewer counts as not ready. Every failure, including a missing
     * class, is caught here. Handles set before a failure therefore remain, but the flag stays
     * false, and the senders check the flag first.
     */
    private static void checkReportSdk() {
        try {
            Class<?> tdmClass = Class.forName("com.tdatamaster.tdm.TDataMaster");

            Method getInstanceMethod = tdmClass.getMethod("getInstance");
            sTDMInstance = getInstanceMethod.invoke(null);
            sMethodReportDataToTDMMap = tdmClass.getMethod("reportEvent", int.class, String.class, Map.class);
            sMethodReportDataToTDMBin = tdmClass.getMethod("reportBinary", int.class, String.class, byte[].class, int.class);

            Method getUidMethod = tdmClass.getMethod("getTDMUID");
            String tdmUid = (String)getUidMethod.invoke(sTDMInstance);
            LogUtil.d(TAG, "tdmUid is " + tdmUid);

            if (tdmUid == null || tdmUid.length() <= 3) {
                LogUtil.d(TAG, "tdm is not available.");
            } else {
                LogUtil.d(TAG, "tdm is avaiable.");
                mIsTdmAvailable = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.e(TAG, "check tdm exception. ");
        }
    }

    /**
     * Values are copied from TransceiverManager once, here, so later changes to those fields are
     * not seen by report2Tdm. mobile_type and is_root hold the text "true" or "false".
     */
    public void init() {
        this.appid = TransceiverManager.getInstance().appid;
        this.open_id = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
        this.executeScene = TransceiverManager.getInstance().scene;
        this.mobile_type = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        this.os_type = "android";
        this.model = Build.MODEL;
        this.os_version = Build.VERSION.RELEASE;
        this.manufacturer = Build.MANUFACTURER;
        this.sdk_version = ConfigConsts.VERSION;
        this.is_root = String.valueOf(DeviceInfoUtil.isRooted());
        LogUtil.i(TAG, "ENQ transceivertool version is " + ConfigConsts.VERSION);
        checkReportSdk();
    }


    /**
     * Fixed keys go in first and the caller's params last, so a param such as appid replaces the
     * cached value. The two network types are read fresh on each call, unlike the fields cached by
     * init.
     */
    public void report2Tdm(String eventName, HashMap<String, String> params) {
        Map<String, String> map = new HashMap<>();
        // Local time as fourteen digits, year through second.
        String mReportTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        map.put("report_time", mReportTime);
        map.put("sdk_version", this.sdk_version);
        map.put("appid", this.appid);
        map.put("manufacturer", this.manufacturer);
        map.put("model", this.model);
        map.put("mobile_type", this.mobile_type);
        map.put("open_id", this.open_id);
        map.put("xid", this.xid);
        map.put("executeScene", executeScene);
        map.put("os_type", this.os_type);
        map.put("os_version", this.os_version);
        map.put("is_root", this.is_root);
        map.put("netprottype", TransceiverManager.getInstance().netprottype);
        map.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        // A null params map makes putAll throw before anything is sent.
        map.putAll(params);
        LogUtil.d(TAG, map.toString());

        if (mIsTdmAvailable && sTDMInstance != null && sMethodReportDataToTDMMap != null) {
            try {
                // The event name gets the ENQ_ prefix, so login is sent as ENQ_login. Invoke
                // errors are only logged.
                sMethodReportDataToTDMMap.invoke(sTDMInstance, ConfigConsts.TDM_SRCID, "ENQ_" + eventName, map);
                LogUtil.i("ENQSDK", String.format("[tdm]%s", map.toString()));
            } catch (Exception e) {
                LogUtil.d(TAG, "ReportBase:report2Tdm: exception.");
            }
        } else {
            LogUtil.d(TAG, "tdm reportEvent is not Available");
        }
    }

    /**
     * Only the method name tdm-binary, matched ignoring case, is handled. Any other value returns
     * the unsupported code and leaves the file untouched.
     */
    public int upload2Tdm(String zipFile, String driverName, String picName, String appid, String filemethod){
        if (filemethod.compareToIgnoreCase("tdm-binary") == 0) {
            if (mIsTdmAvailable && sTDMInstance != null && sMethodReportDataToTDMBin != null) {
                try {
                    // The whole zip is read into memory and its length is passed with it. The file
                    // is deleted only after the send call returns, so a failed read or send leaves
                    // it on disk.
                    byte[] mData = FileUtil.file2ByteArray(zipFile);
                    sMethodReportDataToTDMBin.invoke(sTDMInstance, ConfigConsts.TDM_SRCID, driverName, mData, mData.length);
                    LogUtil.d(TAG, "upload file by tdm, ok ");
                    FileUtil.deleteFile(zipFile);
                    return ErrorCode.SUCCESS.getKey();
                } catch (Exception e) {
                    LogUtil.e(TAG, String.format("upload file by tdm, exception:%s", e.toString()));
                    return ErrorCode.ERROR_REPORTER_EXE_FAIL.getKey();
                }
            } else {
                LogUtil.d(TAG, "upload file by tdm, reporter unavail ");
                return ErrorCode.ERROR_REPORTER_UNAVAIL.getKey();
            }
        } else {
            LogUtil.e(TAG,String.format("unsupport uploadmethod:%s", filemethod));
            return ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey();
        }
    }

}
