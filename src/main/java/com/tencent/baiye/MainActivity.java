/*
 * Activity that, when created, lets the window draw into display cutouts, installs a CrashHandler
 * that wraps the previous default handler, and passes new intents, permission results and activity
 * results on to InternationalSdk. InitOBBMount mounts the main expansion OBB through
 * StorageManager. For each mount it blocks the calling thread on an OBBStateHandler lock until the
 * mount callback fires, then reads the mounted AssetDataInfo file, which decides whether a patch
 * OBB is mounted the same way. If the main OBB cannot be read, it requests READ_EXTERNAL_STORAGE
 * and waits on mOBBPermissionLock, which the permission and settings callbacks release through
 * UnlockOBBPermissionLock. Once a mount has fully succeeded, onDestroy submits unmount requests
 * for both OBB paths.
 */
package com.tencent.baiye;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.ObbInfo;
import android.content.res.ObbScanner;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.h3d.base.MainActivityBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class MainActivity extends MainActivityBase implements
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks
{
    /**
     * Loads the three native libraries in the listed order, logging before and after; an Exception
     * thrown inside the block is printed rather than rethrown.
     */
    @Override
    protected void MsdkLoadPlugin()
    {
        try
        {
            Log.i("h3d", "start load intl-sdk");
            System.loadLibrary("INTLFoundation");
            System.loadLibrary("INTLCore");
            System.loadLibrary("INTLUnityAdapter");
            Log.i("h3d", "loaded intl-sdk");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // layoutInDisplayCutoutMode exists only from API 28, so older devices keep the default
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            Window window = getWindow();
            if(window != null)
            {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Short-edges mode lets the window extend into a cutout on the short edges of the
                // screen in both orientations.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        }


        // 注册自定义的崩溃拦截
        CrashHandler crashHandler = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        InternationalSdk.MyCreate(this);
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onPause()
    {
        super.onPause();
    }
    @Override
    public void onStop()
    {
        super.onStop();
    }
    @Override
    public void onDestroy()
    {
        // Unmount requests are sent while the activity context is still alive; UnmountOBB does
        // nothing unless InitOBBMount completed successfully.
        UnmountOBB();
        Instance = null;
        super.onDestroy();
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
    }
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        InternationalSdk.MyNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 权限请求结果，并传递给EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // The result goes to EasyPermissions first, which drives the OBB permission callbacks
        // below, and is then handed to InternationalSdk as well.
        InternationalSdk.MyRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Obtained in InitOBBMount and reused by UnmountOBB, which only runs after mUseGoogleOBB is
     * true and so after this field is set.
     */
    private StorageManager mStorageManager = null;
    /**
     * Becomes true only as the last step of a successful InitOBBMount and gates UnmountOBB.
     */
    private boolean mUseGoogleOBB = false;
    /**
     * Filesystem path where the mounted OBB contents can be read; null until the mount succeeds,
     * and used to build the AssetDataInfo path.
     */
    private String mMainOBBMountPath = null;
    private String mPatchOBBMountPath = null;
    /**
     * Set to true only when the main OBB's AssetDataInfo begins with PatchOBBIsExist; nothing in
     * this class resets it.
     */
    private boolean mHasPatchOBB = false;
    /**
     * Non-null only while InitOBBMount waits for the storage-permission outcome; unlock calls that
     * find it null do nothing.
     */
    private Object mOBBPermissionLock = null;
    /**
     * Each mount handler is created for one request and cleared after its wait; the unmount
     * handlers are never waited on.
     */
    private OBBStateHandler mMountMainOBBStateHandler = null;
    private OBBStateHandler mMountPatchOBBStateHandler = null;
    private OBBStateHandler mUnmountMainOBBStateHandler = null;
    private OBBStateHandler mUnmountPatchOBBStateHandler = null;
    /**
     * Returns true only when the main OBB, and the patch OBB if flagged, are mounted and their
     * AssetDataInfo checks pass. It blocks on wait() calls, so it must not run on the thread that
     * delivers permission callbacks, or the permission wait could never be released. Most failures
     * go through NotifyError, but a permission left denied returns false without calling
     * OnMountError.
     */
    public boolean InitOBBMount(OBBStateHandler.OBBStateListener outListener)
    {
        mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        if(mStorageManager == null)
        {
            NotifyError("mStorageManager is null!", outListener);
            return false;
        }
        String mainOBBRawPath = GetOBBRawPath(true);
        if(mainOBBRawPath == null || mainOBBRawPath.isEmpty())
        {
            NotifyError("Main OBB's path is empty or not exist", outListener);
            return false;
        }

        {
            ObbInfo mainOBBInfo = null;
            try
            {
                // The info is only logged, so a null result after a recovered error still leads on
                // to mounting. The catches treat IllegalArgumentException as a missing file and
                // IOException or SecurityException as a read failure.
                mainOBBInfo = ObbScanner.getObbInfo(mainOBBRawPath);
            } catch (IllegalArgumentException e) {
                NotifyError(String.format("Main OBB's file not exist, need handle downloading. - %s", e.getMessage()), outListener);
                if(!HandleOBBManualDownload())
                    return false;
            } catch (IOException | SecurityException e) {
                Log.w("h3d", String.format("OBB's read has some errors, maybe caused as OBB file damaged or read authority denied. Try authorizing to solve: %s", e.getMessage()));
                String[] mainOBBPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                // If the permission is already held, asking again cannot help, so the read failure
                // is final.
                if(EasyPermissions.hasPermissions(this, mainOBBPermissions))
                {
                    NotifyError(String.format("Already authorized, but still failed. - %s", e.getMessage()), outListener);
                    return false;
                }
                else
                {
                    // requestPermissions returns at once; the outcome arrives later through
                    // onPermissionsGranted, onPermissionsDenied or, after the settings screen,
                    // onActivityResult.
                    EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, RC_OBB_EXTERNAL_STORAGE, mainOBBPermissions).
                            setRationale(GetStringByIdName(this, "rationale_read_external_storage")).
                            setPositiveButtonText(GetStringByIdName(this, "rationale_ask_ok")).
                            setNegativeButtonText(GetStringByIdName(this, "rationale_ask_cancel")).
                            build());
                    mOBBPermissionLock = new Object();
                    synchronized (mOBBPermissionLock)
                    {
                        try
                        {
                            // There is no flag or loop here, so the first notifyAll from any
                            // unlock path ends the wait; the permission is re-checked below rather
                            // than assumed.
                            mOBBPermissionLock.wait();
                        }
                        catch (InterruptedException ie)
                        {
                            NotifyError(String.format("Throw exception when waiting for READ_EXTERNAL_STORAGE authorizing to OBB. - %s", ie.getMessage()), outListener);
                            return false;
                        }
                    }
                    mOBBPermissionLock = null;

                    boolean hasPermission = EasyPermissions.hasPermissions(this, mainOBBPermissions);
                    Log.i("h3d", String.format("User completed READ_EXTERNAL_STORAGE authorizing to OBB with the result %s", hasPermission));
                    if(!hasPermission)
                        return false;
                }
            }
            if(mainOBBInfo != null)
                Log.i("h3d", String.format("Main OBB's file info is %s.", mainOBBInfo));
            else
                Log.w("h3d", "Main OBB's file info read error, need check!");
        }

        // A file that is already mounted skips the mount request and goes straight to the path
        // lookup.
        if(!mStorageManager.isObbMounted(mainOBBRawPath))
        {
            // OnBeginMount fires only when a mount request is actually submitted.
            if(outListener != null)
                outListener.OnBeginMount();

            mMountMainOBBStateHandler = new OBBStateHandler();
            // A null key mounts the OBB without decryption; false means StorageManager did not
            // accept the request.
            if(!mStorageManager.mountObb(mainOBBRawPath, null, mMountMainOBBStateHandler))
            {
                NotifyError(String.format("Main OBB's mounting request submit failed! Path - %s", mainOBBRawPath), outListener);
                return false;
            }

            // The handler sets changed and calls notifyAll inside its own lock, so a state change
            // delivered before this wait starts is not lost.
            synchronized (mMountMainOBBStateHandler.lock)
            {
                try
                {
                    while (!mMountMainOBBStateHandler.changed)
                        mMountMainOBBStateHandler.lock.wait();
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    NotifyError(String.format("Throw exception when waiting for Main OBB's mounting process. - %s", e.getMessage()), outListener);
                    return false;
                }
            }
            // The handler is dropped without reading the state it received, so success is decided
            // by getMountedObbPath below rather than by the callback.
            mMountMainOBBStateHandler = null;
        }

        try
        {
            // A mount that did not take effect leaves no mounted path, and the check turns that
            // into the catch block's failure report.
            mMainOBBMountPath = mStorageManager.getMountedObbPath(mainOBBRawPath);
            if(mMainOBBMountPath == null || mMainOBBMountPath == "")
                throw new IllegalArgumentException("Get Main OBB's access path failed as mounting failed.");

            Log.i("h3d", String.format("Main OBB mounted successfully with the path: %s", mMainOBBMountPath));
        }
        catch (Exception e)
        {
            NotifyError(String.format("Main OBB's mounting status has some errors, need check: %s", e.getMessage()), outListener);
            return false;
        }

        // This must follow setting mMainOBBMountPath, because it builds the file path from it, and
        // it is what sets mHasPatchOBB for the branch below.
        if(!CheckOBBAssetDataInfo(true, outListener))
            return false;

        if(mHasPatchOBB)
        {
            String patchOBBRawPath = GetOBBRawPath(false);
            if(patchOBBRawPath == null || patchOBBRawPath.isEmpty())
            {
                NotifyError("Patch OBB's path is empty or null.", outListener);
                return false;
            }

            {
                ObbInfo patchOBBInfo = null;
                try
                {
                    patchOBBInfo = ObbScanner.getObbInfo(patchOBBRawPath);
                } catch (IllegalArgumentException | IOException e) {
                    NotifyError(String.format("Patch OBB's file not exist, need handle downloading. - %s", e.getMessage()), outListener);
                    if(!HandleOBBManualDownload())
                        return false;
                }
                if(patchOBBInfo != null)
                    Log.i("h3d", String.format("Patch OBB's file info is %s.", patchOBBInfo));
                else
                    Log.w("h3d", "Patch OBB's file info read error, need check!");
            }

            if(!mStorageManager.isObbMounted(patchOBBRawPath))
            {
                if(outListener != null)
                    outListener.OnBeginMount();

                mMountPatchOBBStateHandler = new OBBStateHandler();
                if(!mStorageManager.mountObb(patchOBBRawPath, null, mMountPatchOBBStateHandler))
                {
                    NotifyError(String.format("Patch OBB's mounting request submit failed! Path - %s", patchOBBRawPath), outListener);
                    return false;
                }

                synchronized (mMountPatchOBBStateHandler.lock)
                {
                    try
                    {
                        while (!mMountPatchOBBStateHandler.changed)
                            mMountPatchOBBStateHandler.lock.wait();
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        NotifyError(String.format("Throw exception when waiting for Patch OBB's mounting process. - %s", e.getMessage()), outListener);
                        return false;
                    }
                }
                mMountPatchOBBStateHandler = null;
            }

            try
            {
                mPatchOBBMountPath = mStorageManager.getMountedObbPath(patchOBBRawPath);
                if(mPatchOBBMountPath == null || mPatchOBBMountPath == "")
                    throw new IllegalArgumentException("Get Patch OBB's access path failed as mounting failed.");

                Log.i("h3d", String.format("Patch OBB mounted successfully with the path: %s", mPatchOBBMountPath));
            }
            catch (Exception e)
            {
                NotifyError(String.format("Patch OBB's mounting status has some errors, need check: %s", e.getMessage()), outListener);
                return false;
            }

            // With mHasPatchOBB already true, this only checks that the patch file's first line
            // has two colon-separated fields.
            if(!CheckOBBAssetDataInfo(false, outListener))
                return false;
        }

        if(outListener != null)
            outListener.OnFinishMount();

        // Set last so that UnmountOBB only acts after every mount and check has passed.
        mUseGoogleOBB = true;

        return true;
    }

    /**
     * Returns null before mounting, and returns null for the patch when there is no patch OBB.
     */
    public String GetOBBAccessPath(boolean isMain)
    {
        return isMain ? mMainOBBMountPath : mPatchOBBMountPath;
    }

    public boolean HasPatchOBB()
    {
        return mHasPatchOBB;
    }

    /**
     * force=true asks for the unmount even if files are open. The requests are only submitted, not
     * awaited, and the patch path is sent whatever mHasPatchOBB holds; the handlers just log the
     * outcome.
     */
    public void UnmountOBB()
    {
        if(mUseGoogleOBB)
        {
            String mainOBBRawPath = GetOBBRawPath(true);
            mUnmountMainOBBStateHandler = new OBBStateHandler();
            if(mainOBBRawPath != null && mStorageManager.unmountObb(mainOBBRawPath, true, mUnmountMainOBBStateHandler))
                Log.i("h3d", "Submit Main OBB's unmounting request successfully.");
            else
                Log.e("h3d", "Submit Main OBB's unmounting request failed!");

            String patchOBBRawPath = GetOBBRawPath(false);
            mUnmountPatchOBBStateHandler = new OBBStateHandler();
            if(patchOBBRawPath != null && mStorageManager.unmountObb(patchOBBRawPath, true, mUnmountPatchOBBStateHandler))
                Log.i("h3d", "Submit Patch OBB's unmounting request successfully.");
            else
                Log.e("h3d", "Submit Patch OBB's unmounting request failed!");
        }
    }

    /**
     * Ties the storage-permission request to the callbacks below; the settings dialog uses its own
     * request code, which onActivityResult handles.
     */
    private final int RC_OBB_EXTERNAL_STORAGE = 100;
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        switch (requestCode)
        {
            case RC_OBB_EXTERNAL_STORAGE:
                UnlockOBBPermissionLock();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        switch (requestCode)
        {
            case RC_OBB_EXTERNAL_STORAGE:
                // 检查权限是否被关闭，如果关闭弹出弹窗确认
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
                {
                    new AppSettingsDialog.Builder(this).
                            setRationale(GetStringByIdName(this, "rationale_ask_again")).
                            setTitle(GetStringByIdName(this, "title_settings_dialog")).
                            build().
                            show();
                }
                else
                    UnlockOBBPermissionLock();
                break;
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode)
    {
        // Only logs; the waiting thread is released by the grant or deny callback that follows.
        Log.i("h3d", "等待用户在接下来的权限申请中做出选择。");
    }

    @Override
    public void onRationaleDenied(int requestCode)
    {
        // Only logs; it does not release mOBBPermissionLock.
        Log.i("h3d", "用户拒绝再次弹出授权提示。");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        InternationalSdk.MyActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            // Coming back from the settings screen wakes InitOBBMount, which then re-checks the
            // permission itself.
            case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE:
                UnlockOBBPermissionLock();
                break;
        }
    }

    /**
     * Builds the OBB file name from the prefix, the version code and the package name. For
     * example, versionCode 42 and package com.tencent.baiye give main.42.com.tencent.baiye.obb
     * under getObbDir() on API 19+, or under external storage Android/obb/<package> on older
     * devices. Any exception returns null, which every caller checks.
     */
    private String GetOBBRawPath(boolean isMain)
    {
        try
        {
            String obbFileName = (isMain ? "main." : "patch.") +
                    mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode +
                    "." + mContext.getPackageName() + ".obb";
            String pathSave = File.separator + obbFileName;
            //Context.getObbDir()实现的目录：
            //$EXTERNAL_STORAGE是地址根目录(可通过Environment.getExternalStorageDirectory()获取)，$PACKAGENAME是当前APP包名
            //路径：$EXTERNAL_STORAGE/Android/obb/$PACKAGENAME/
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                    mContext.getObbDir().toString() + pathSave :
                    Environment.getExternalStorageDirectory().toString() + File.separator +
                            "Android" + File.separator +
                            "obb" + File.separator +
                            mContext.getPackageName() + pathSave;
        }
        catch (Exception e)
        {
            Log.e("h3d", String.format("OBBPath fetch failed: %s \n%s", e.getMessage(), e.getStackTrace()));
            return null;
        }
    }

    /**
     * Every failure is logged, and it is also reported to the listener when there is one.
     */
    private void NotifyError(String errorInfo, OBBStateHandler.OBBStateListener outListener)
    {
        Log.e("h3d", errorInfo);
        if(outListener != null)
            outListener.OnMountError(errorInfo);
    }

    /**
     * Reads only the first line, which must split on ':' into exactly two fields.
     * "PatchOBBIsExist:1" in the main file flags a patch, while "Other:1" passes without one.
     * "a:b:c" gives three fields and "a:" gives one, because trailing empty strings are dropped,
     * so both fail. An empty file makes readLine return null, and the resulting exception is
     * caught and reported.
     */
    private boolean CheckOBBAssetDataInfo(boolean isMain, OBBStateHandler.OBBStateListener outListener)
    {
        String path = (isMain ? mMainOBBMountPath : mPatchOBBMountPath) + File.separator + "AssetDataInfo";
        try (FileInputStream stream = new FileInputStream(path);
             InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
             BufferedReader bufferedReader = new BufferedReader(reader))
        {
            String info = bufferedReader.readLine();
            String[] infos = info.split(":");
            if(infos.length != 2)
                throw new IllegalArgumentException(String.format("AssetDataInfo's format has some errors: %s", info));
            if(isMain && infos[0].equals("PatchOBBIsExist"))
                mHasPatchOBB = true;
            if(!isMain && !mHasPatchOBB)
                throw new IllegalStateException("Logic Error: AssetDataInfo doesn't contain Patch OBB's info.");
        }
        catch (Exception e)
        {
            NotifyError(String.format("%s OBB's AssetDataInfo has some errors, need check: %s", isMain ? "Main" : "Patch", e.getMessage()), outListener);
            return false;
        }
        return true;
    }

    /**
     * Resolves a string resource by name at runtime; a name with no resource gives id 0, and
     * getString then throws Resources.NotFoundException.
     */
    private String GetStringByIdName(Context context, String name)
    {
        Resources resources = context.getResources();
        return resources.getString(resources.getIdentifier(name, "string", context.getPackageName()));
    }

    /**
     * Wakes a pending permission wait in InitOBBMount; when no wait is pending there is no lock
     * and nothing happens.
     */
    private void UnlockOBBPermissionLock()
    {
        if(mOBBPermissionLock != null)
        {
            synchronized (mOBBPermissionLock)
            {
                mOBBPermissionLock.notifyAll();
            }
        }
    }

    /**
     * Returns false, so a missing OBB file makes InitOBBMount return false.
     */
    private boolean HandleOBBManualDownload()
    {
        return false;
    }

    private void GCloudSDKRequestDynamicPermissions()
    {
        // 定义所需的权限列表
        List<String> permissionsNeeded = new ArrayList<>();
    }
}
