package standin;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Part of the OBB stand-in: gives the app's OBB folder on the emulated external storage, which
 * Robolectric leaves out (Context.getObbDir() is null without it).
 */
@Implements(Environment.class)
public class ShadowObbEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File[] buildExternalStorageAppObbDirs(String packageName) {
        return new File[]{new File(getExternalStorageDirectory(), "Android/obb/" + packageName)};
    }
}
