/*
 * Gives the process one exclusive capture admission by taking OS file locks on a producer lock
 * file and on five per-camera lock files in the app's files directory. The public acquire variants
 * add their own gates, such as a pending recovery request or the paused state, before calling the
 * synchronized core. The core returns null instead of throwing on any refusal. The one live
 * instance stays in the static field until close releases it, so callers must close what they get,
 * for example with try-with-resources.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.os.SystemClock;

import com.mivevia.sharkeye.sentry.CameraCoordinator;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;

final class CaptureLocks implements AutoCloseable {
  private static CaptureLocks held;
  private final ArrayList<RandomAccessFile> files = new ArrayList<>();
  private final ArrayList<FileLock> locks = new ArrayList<>();

  static CaptureLocks acquireMaintenance(Context context) {
    if (CameraFaultGate.recoveryRequestPending(context, SystemClock.elapsedRealtime())) return null;
    return acquire(context);
  }
  static CaptureLocks acquire(Context context) { return acquire(context, false); }
  static CaptureLocks acquireForUpdate(Context context) { return acquire(context, true); }
  static CaptureLocks acquireForRecovery(Context context) {
    // Recovery only proceeds while paused, and it uses update mode so a pending update does not
    // block it.
    if (!CameraFaultGate.paused(context)) return null;
    return acquire(context, true);
  }

  private static synchronized CaptureLocks acquire(Context context, boolean forUpdate) {
    // Refuses when another instance is live, when health work holds the reservation, or when an
    // ordinary acquire meets a pending update.
    if (held != null || CameraCoordinator.healthReserved() || (!forUpdate && CameraFaultFiles.updatePending(context))) {
      return null;
    }
    CaptureLocks out = new CaptureLocks();
    try {
      RandomAccessFile producer = new RandomAccessFile(new File(context.getFilesDir(), "live-producer.lock"), "rw");
      out.files.add(producer);
      // tryLock returns null when another process holds the lock. An overlapping lock held in this
      // JVM throws instead, and the catch below handles that.
      FileLock producerLock = producer.getChannel().tryLock();
      if (producerLock == null) {
        out.close();
        return null;
      }
      out.locks.add(producerLock);

      // All or nothing: if any camera lock fails, close releases everything taken so far and
      // nothing is published.
      for (int candidate : new int[] {0, 4, 5, 8, 9}) {
        RandomAccessFile file = new RandomAccessFile(new File(context.getFilesDir(), "capture-camera-" + candidate + ".lock"), "rw");
        out.files.add(file);
        FileLock lock = file.getChannel().tryLock();
        if (lock == null) { out.close(); return null; }
        out.locks.add(lock);
      }
      // Published only after all six locks are held.
      held = out;
      return out;
    } catch (Exception e) {
      out.close();
      return null;
    }
  }

  static synchronized boolean exclusiveAdmissionHeld() { return held != null && locksHeld(held); }

  private static boolean locksHeld(CaptureLocks locks) {
    // Six means one producer lock plus the five camera locks.
    if (locks == null || locks.locks.size() != 6) return false;
    for (FileLock lock : locks.locks) if (lock == null || !lock.isValid()) return false;
    return true;
  }

  @Override public void close() {
    synchronized (CaptureLocks.class) {
      for (FileLock lock : locks) try { lock.release(); } catch (Exception ignored) {}
      for (RandomAccessFile file : files) try { file.close(); } catch (Exception ignored) {}
      locks.clear();
      files.clear();
      // Closing a failed or stale instance leaves the published holder untouched.
      if (held == this) held = null;
    }
  }
}
