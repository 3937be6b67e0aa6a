/*
 * Storage-manager callback whose onObbStateChange sets changed and notifies lock, which wakes a
 * thread blocked in InitOBBMount, then logs the reported state under a Main or Patch label taken
 * from the file name.
 */
package com.tencent.baiye;

import android.os.storage.OnObbStateChangeListener;
import android.util.Log;

public class OBBStateHandler extends OnObbStateChangeListener
{
    public final Object lock = new Object();
    /**
     * Read and written only under lock; once true it stays true, so each handler serves one
     * request.
     */
    public boolean changed;

    public interface OBBStateListener
    {
        void OnBeginMount();
        void OnFinishMount();
        void OnMountError(String info);
    }

    @Override
    public void onObbStateChange(String path, int state)
    {
        synchronized (lock)
        {
            changed = true;
            lock.notifyAll();
        }
        String obbType = "";
        if(path.contains("main."))
            obbType = "Main";
        else if (path.contains("patch."))
            obbType = "Patch";
        // ERROR_ALREADY_MOUNTED is logged as a success, the same as MOUNTED.
        if(path != null && (state == MOUNTED || state == ERROR_ALREADY_MOUNTED))
            Log.i("h3d", String.format("%s OBB mounted successfully: path-%s state-%s", obbType, path, state));
        else if(state == UNMOUNTED)
            Log.i("h3d", String.format("%s OBB unmounted successfully: path-%s state-%s", obbType, path, state));
        else
            Log.e("h3d", String.format("%s OBB mounted/unmounted unsuccessfully: path-%s state-%s", obbType, path, state));
    }
}
