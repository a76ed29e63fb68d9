/*
 * Host fidelity shadow for libcore.io.Linux, the class behind android.system.Os: rename really
 * renames (an atomic move over the target, as rename(2) does), and open on a directory hands back a
 * descriptor, as the device does for a directory fsync, instead of Robolectric's EIO. Everything
 * else stays with Robolectric's own ShadowLinux. Tests and the launcher register it in
 * robolectric.properties (shadows=). Both are static: the one Linux object of a reused sandbox
 * keeps the ShadowLinux it was made with.
 */
package stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class DeviceFileOs extends ShadowLinux {
    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }

    @Implementation(methodName = "open")
    protected static FileDescriptor openAny(String path, int flags, int mode) throws ErrnoException {
        return new File(path).isDirectory() ? new FileDescriptor() : new DeviceFileOs().open(path, flags, mode);
    }
}
