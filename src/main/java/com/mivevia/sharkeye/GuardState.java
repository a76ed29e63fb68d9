/*
 * Process-wide front end to one shared GuardPolicy. Each call updates a holder's reading under the
 * class lock, then sends the combined state to CameraAdmissionSignals and writes it to guard.txt
 * as "state wallMillis". Every caller shares one policy, so the directory passed to a call
 * receives the result of all holders.
 */
package com.mivevia.sharkeye;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

final class GuardState {
    private static final GuardPolicy policy = new GuardPolicy();

    /** Publish this holder's request for a state. */
    static synchronized void publish(Object owner, File dir, int state) {
        long now = SystemClock.elapsedRealtime();
        // Readings use elapsed realtime, so wall-clock changes do not age them.
        write(dir, policy.update(owner, state, now), now);
    }

    static synchronized void remove(Object owner, File dir) {
        long now = SystemClock.elapsedRealtime();
        write(dir, policy.remove(owner, now), now);
    }

    private static void write(File dir, int state, long now) {
        long sourceAt = policy.sourceTime(state, now);
        if (sourceAt < 0L) {
            // No live reading backs this state: publish -1 at the current time.
            state = -1;
            sourceAt = now;
        }
        CameraAdmissionSignals.publishGuard(dir, state, sourceAt);
        // Convert the source reading's elapsed time to wall-clock time.
        long wallNow = System.currentTimeMillis() - (now - sourceAt);
        File tmp = new File(dir, "guard.shared.tmp");
        try {
            // A temporary file is renamed over guard.txt; on any failure it is deleted and the
            // previous guard.txt stays in place.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write((state + " " + wallNow + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(new File(dir, "guard.txt"))) tmp.delete();
        } catch (Exception e) {
            tmp.delete();
        }
    }

    /** Publish a reading taken at the given elapsed-realtime time. */
    static synchronized void publish(Object owner, File dir, int state, long sourceAt) {
        long now = SystemClock.elapsedRealtime();
        // The reading is stored at the supplied time but combined at now, so one older than 1.5 s
        // or in the future has no effect; the value update() returns is discarded.
        policy.update(owner, state, sourceAt);
        write(dir, policy.current(now), now);
    }
}
