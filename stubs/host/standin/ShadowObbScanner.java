package standin;

import android.content.res.ObbInfo;
import android.content.res.ObbScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Stand-in for the OBB scanner's native part: an OBB here is a zip file (ShadowObbStorageManager);
 * its package and version are read from the file name, main.VERSION.PACKAGE.obb.
 */
@Implements(ObbScanner.class)
public class ShadowObbScanner {
    @Implementation
    protected static ObbInfo getObbInfo(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists())
            throw new IllegalArgumentException("OBB file does not exist: " + filePath);
        new ZipFile(file).close(); // throws for a damaged or unreadable file
        String[] parts = file.getName().split("\\.", 3);
        ObbInfo info = ReflectionHelpers.callConstructor(ObbInfo.class);
        info.filename = file.getPath();
        // A malformed name throws a runtime exception, not ObbScanner's IOException.
        info.version = Integer.parseInt(parts[1]);
        info.packageName = parts[2].substring(0, parts[2].length() - ".obb".length());
        return info;
    }
}
