/*
 * Keeps the last boot value read through CameraBoot in a shared volatile field and writes it, with
 * an owner and a lease, as a one-line V2 record into signal files through CameraSignalFiles. bind
 * and renewLease fail when no boot is available, whereas publishGuard writes whatever boot was
 * last stored, -1 before any read, and ignores write errors.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

final class CameraAdmissionSignals {
    private static volatile int boot = -1;

    static void configure(Context context) {
        boot = CameraBoot.read(context);
    }

    static void bind(Context context, ProcessBuilder builder) throws IOException {
        int roleBoot = CameraBoot.read(context);
        boot = roleBoot;
        if (roleBoot < 0) throw new IOException("Camera admission boot unavailable");
        builder.environment().put("SHARK_ADMISSION_BOOT", Integer.toString(roleBoot));
    }

    static String record(int roleBoot, int owner, long lease) {
        return "SHARK_ADMISSION_V2 " + roleBoot + " " + owner + " " + lease + "\n";
    }

    static void publishGuard(File path, int owner, long lease) {
        try { CameraSignalFiles.writeAtomic(path, "guard-v2",
                record(boot, owner, lease)); }
        catch (Exception ignored) {}
    }

    static long renewLease(Context context, File path) throws Exception {
        int roleBoot = CameraBoot.read(context);
        boot = roleBoot;
        if (roleBoot < 0) throw new IOException("Camera admission boot unavailable");
        // The lease is elapsed time since device boot, so it is comparable only with values from
        // the same boot, which the record carries beside it.
        long lease = SystemClock.elapsedRealtime();
        if (lease <= 0L) throw new IOException("Camera admission clock unavailable");
        CameraSignalFiles.writeAtomic(path, "drive-lease-v2",
                record(roleBoot, 1, lease));
        return lease;
    }

    private CameraAdmissionSignals() {}
}
