/*
 * Abstract Unity-based game Activity. onCreate stores the static Instance and reads the
 * "msdk_status" meta-data into the static mMsdkStatus. It then calls the subclass's MsdkLoadPlugin
 * and only after that sets mContext. The lifecycle overrides just call super and log. The class
 * also provides helpers for requesting ungranted permissions, loading native libraries with a
 * fallback, reading free internal storage and unpacking a zip from assets. It notifies one
 * registered ConfigurationChangedHandler with the real display size whenever the configuration
 * changes.
 */
package com.h3d.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//游戏Activity的基类，子类需实现MsdkLoadPlugin
public abstract class MainActivityBase extends UnityPlayerActivity {
    public static final String LOG_TAG = "h3d";  //log的统一TAG
    /**
     * Assigned in each onCreate, so it refers to the most recently created instance.
     */
    public static MainActivityBase Instance; //类实例
    protected Context mContext = null; //主Context
    /**
     * The permission results for requests made by RequestPermission_impl arrive in
     * onRequestPermissionsResult with this request code, 100.
     */
    private final int PermissionRequestCode = 100;

    public MainActivityBase()
    {
        super();
    }

    //MSDK状态
    protected static int mMsdkStatus = 1;
    /**
     * mMsdkStatus starts at 1 (MS_Inland) and is overwritten in onCreate. If the meta-data key is
     * absent, Bundle.getInt yields 0, which equals MS_None.
     */
    protected static final int MS_None = 0;
    protected static final int MS_Inland = 1; //国内
    protected static final int MS_International = 2; //国际

    //抽象接口
    protected abstract void MsdkLoadPlugin();  //由子类实现

    /**
     * The check uses mContext, so it works only after onCreate has finished. Null entries and
     * already-granted permissions are dropped. For example, [CAMERA, null, RECORD_AUDIO] with
     * CAMERA already granted requests only RECORD_AUDIO.
     */
    protected void RequestPermission_impl(Activity activity, List<String> permissions) {
        if (activity == null || permissions == null) return;

        List<String> permissionList = new ArrayList<String>();
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            if (permission == null) continue;
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }

        }
        // No system dialog is shown when nothing is left to ask for.
        if (permissionList.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), PermissionRequestCode);
        }

    }


    //加载别的DLL
    public static void loadPluginByReflection(String dllName) {
        // Tries PluginUtils.loadLibrary by reflection first. A missing class or method, or a
        // failure inside the invoked call, falls through to System.loadLibrary with the same name.
        try
        {
            Class reflect = Class.forName("com.mivinex.gcloud.plugin.PluginUtils");
            @SuppressWarnings("unchecked")
            Method method = reflect.getDeclaredMethod("loadLibrary", String.class);
            method.invoke(reflect, dllName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            //加载不成功
            try
            {
                System.loadLibrary(dllName); //尝试加载游戏的其他库
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    //重要：Android的子类生命周期函数，一定要注意调用super.方法名
    //生命周期
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MsdkLoadPlugin runs before mContext is assigned, so code reached from it sees mContext
        // as null.
        Instance = this;

        //从Manifest读取msdk_status
        readMetaDataFromActivity();

        Log.v(LOG_TAG, "MainActivity onCreate");

        //加载别的DLL
        MsdkLoadPlugin();

        mContext = this;
    }

    //生命周期
    @Override
    public void onStart()
    {
        super.onStart();
        Log.v(LOG_TAG, "onStart");
    }

    //生命周期
    @Override
    public void onResume()
    {
        super.onResume();
        Log.v(LOG_TAG, "onResume");
    }

    //生命周期
    @Override
    public void onPause()
    {
        super.onPause();
        Log.v(LOG_TAG, "onPause");
    }

    //生命周期
    @Override
    public void onStop()
    {
        super.onStop();
        Log.v(LOG_TAG, "onStop");
    }

    //生命周期
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v(LOG_TAG, "onDestroy");
    }

    //生命周期
    @Override
    public void onRestart()
    {
        super.onRestart();
        Log.v(LOG_TAG, "onRestart");
    }

    //生命周期
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(LOG_TAG, "onNewIntent");
    }

    //生命周期
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(LOG_TAG, "onActivityResult,"+requestCode +","+ resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v(LOG_TAG, "onRequestPermissionsResult");
    }

    //公共函数
    //取磁盘剩余空间（字节）
    public static long GetFreeDiskSpace()
    {
        // Measures the filesystem holding Environment.getDataDirectory(). Any Throwable here leads
        // to the 1024-byte fallback below.
        try {
            //空闲磁盘空间（内部存储）
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());

            // Below API 18 only the int block methods exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getAvailableBytes();
            } else {
                // Older APIs report sizes in blocks, so the result is blocks times block size. For
                // example, 1000 available blocks of 4096 bytes give 4,096,000 bytes.
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                return availableBlocks * blockSize;
            }
        }catch (Throwable ex1) {
            //取不到时返回默认值
        }

        return 1024L;
    }

    //将assets下的一个zip文件解压到指定目录
    public boolean UnZipFile(String ZipPath, String UncompressPath)
    {
        // mAssetManager is inherited, because it is not declared in this class. If it is null, the
        // method returns false before checking its arguments.
        if (mAssetManager == null)
        {
            Log.v(LOG_TAG, "AssetManager Is Null");
            return false;
        }

        // Null arguments and a missing target directory throw rather than return false, because
        // these checks run outside the try block.
        if (ZipPath == null || UncompressPath == null)
            throw new NullPointerException("UnZipFile:参数为空");

        File DESFile = new File(UncompressPath);
        if (!DESFile.exists())
            throw new NullPointerException("UnZipFile:目标目录不存在");

        try
        {
            //取得一个输入流（压缩包）
            InputStream ins = mAssetManager.open(ZipPath);
            if (ins == null) {
                return false;
            }

            ZipInputStream zin = new ZipInputStream (ins);

            ZipEntry ze;
            byte[] buf = new byte[1024];
            //解压后的文件输出流
            OutputStream fout = null;
            while ((ze = zin.getNextEntry()) != null)
            {
                // The entry name is appended with no separator, so UncompressPath must end with
                // one. For example, "/data/out/" plus "a/b.bin" gives "/data/out/a/b.bin".
                String path = (UncompressPath + ze.getName());
                if (ze.isDirectory())
                {
                    // The path's characters are encoded as ISO-8859-1 bytes and those bytes are
                    // decoded as GB2312, so the name created on disk is that reinterpretation of
                    // the entry name.
                    String name = new String(path.getBytes("8859_1"), "GB2312");
                    File folder = new File(name);
                    if (!folder.exists())
                        folder.mkdirs();
                    zin.closeEntry();
                }
                else
                {
                    String name = new String(path.getBytes("8859_1"), "GB2312");
                    File file = new File(name);
                    // Files that already exist are left untouched. Their entry is just closed and
                    // skipped, so a second unzip into the same directory does not overwrite
                    // anything.
                    if (!file.exists())
                    {
                        File parent = file.getParentFile();
                        if (!parent.exists())
                            parent.mkdirs();

                        file.createNewFile();

                        fout = new BufferedOutputStream(new FileOutputStream(name));

                        int len;
                        // Copies the current entry in 1024-byte chunks, since read returns -1 at
                        // the end of each entry and not at the end of the archive.
                        while ((len = zin.read(buf, 0, buf.length)) != -1)
                            fout.write(buf, 0, len);

                        zin.closeEntry();
                        fout.close();
                    }
                    else
                        zin.closeEntry();
                }
            }
            zin.close ();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        // True means every entry was processed. Any exception while reading or writing returns
        // false, and files already extracted stay on disk.
        return true;
    }

    public int GetMsdkStatus() {
        return MainActivityBase.mMsdkStatus;
    }

    //指定接口，读取自己的msdk_status 类型：int
    private void readMetaDataFromActivity() {
        //mMsdkStatus 是 静态
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // The value is stored in the static field, so all instances share the status of the
            // latest onCreate.
            mMsdkStatus = activityInfo.metaData.getInt("msdk_status");
            Log.v(LOG_TAG, "readMetaDataFromActivity, mMsdkStatus=" + mMsdkStatus);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //横竖屏切换回调
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Without a registered listener, the change is only passed to super.
        if (mlistener != null)
        {
            //取屏幕分辨率
            Point size = new Point();
            // getRealSize includes the system decoration areas, so the listener receives the full
            // display size and not just the app window.
            getWindowManager().getDefaultDisplay().getRealSize(size);
            mlistener.ResolutionChanged(size.x, size.y);
        }
    }

    // ------------ 用于实现横竖屏切换后回调 ------------

    private ConfigurationChangedHandler mlistener;

    /**
     * 游戏初始化时，提供一个callback
     *
     * @param listener listener
     */
    public void InitConfigurationChangedCallBack(ConfigurationChangedHandler listener) {

        // Only one listener is kept, and each call replaces the previous one.
        mlistener = listener;
    }

}
