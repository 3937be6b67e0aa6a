package standin;

import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the device's OBB mounting, which Robolectric does not perform. An OBB here is a zip
 * file: mounting extracts its content into a mount folder and reports the state change to the
 * listener later, from another thread, as the storage service does.
 */
@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
    private static final Map<String, String> mounted = new ConcurrentHashMap<>();
    /** When set, mountObb reports the new state before it returns. */
    public static boolean answerAtOnce;

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener) {
        Runnable mount = () -> {
            int state;
            try {
                Thread.sleep(200);
                File folder = Files.createTempDirectory("obb-mount").toFile();
                extract(new File(rawPath), folder);
                mounted.put(rawPath, folder.getPath());
                state = OnObbStateChangeListener.MOUNTED;
            } catch (IOException | InterruptedException e) {
                state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
            }
            listener.onObbStateChange(rawPath, state);
        };
        // With answerAtOnce set, the listener is called on the caller's thread before mountObb
        // returns, which Android's storage service never does. Otherwise the listener is called
        // from a new thread after about 200 ms.
        if (answerAtOnce)
            mount.run();
        else
            new Thread(mount, "obb-mount").start();
        return true;
    }

    @Implementation
    protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener) {
        if (!mounted.containsKey(rawPath))
            return false;
        new Thread(() -> {
            delete(new File(mounted.remove(rawPath)));
            listener.onObbStateChange(rawPath, OnObbStateChangeListener.UNMOUNTED);
        }, "obb-unmount").start();
        return true;
    }

    @Implementation
    protected boolean isObbMounted(String rawPath) {
        return mounted.containsKey(rawPath);
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mounted.get(rawPath);
    }

    static void extract(File obb, File folder) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(obb))) {
            ZipEntry entry;
            boolean any = false;
            while ((entry = zip.getNextEntry()) != null) {
                any = true;
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream stream = new FileOutputStream(out)) {
                    copy(zip, stream);
                }
            }
            if (!any)
                throw new IOException("not an OBB: " + obb);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
    }
}
