package standin;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;

/**
 * Stand-in for the part of the device's file-descriptor ownership that the JVM lacks: detachFd()
 * of a ParcelFileDescriptor hands back the descriptor's number and leaves the descriptor open, no
 * longer owned by the parcel, whose close guard is done with it (Robolectric's own detachFd needs
 * Android-only FileDescriptor calls).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor parcel;

    @Implementation
    protected int detachFd() {
        // Nothing checks for an already closed parcel, unlike Android, which throws.
        FileDescriptor descriptor = parcel.getFileDescriptor();
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        ReflectionHelpers.setField(parcel, "mClosed", true);
        ReflectionHelpers.<CloseGuard>getField(parcel, "mGuard").close();
        return fd;
    }
}
