/*
 * Runs the one-time Sentry shutdown. begin writes pending markers (a private fence file, a shared
 * preference and a fence under FilesIO.ROOT) and requests a session stop, and active and
 * stopAndConfirm then report or finish the retirement. Completion needs no live known owner
 * process and a successful native lock probe, after which complete records the migration flag and
 * removes every marker. All entry points are synchronized on the class and share the static state
 * that begin sets, so the preference, probe and private fence are unknown until begin runs.
 */
package com.mivevia.sharkeye.sentry;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates the one-time Sentry retirement. Retirement is complete only after this
 * process observes both the known owner process and the native owner disappear.
 */
public final class SentryRetirement {
  /**
   * PENDING marks an unfinished retirement and MIGRATION a finished one; both live in the
   * "MainActivity" preferences.
   */
  private static final String PENDING = "sentry_retirement_pending_1155";
  private static final String MIGRATION = "sentry_retired_1155";
  private static final File FENCE =
      new File(FilesIO.ROOT, "sentry-retirement.pending");
  private static SharedPreferences state;
  private static Process knownOwner;
  private static boolean processPending;
  private static File probe;
  private static File privateFence;

  private SentryRetirement() {}

  public static synchronized void begin(Context context) {
    // Fail closed before any storage or legacy-process operation that can throw.
    processPending = true;
    try {
      probe =
          new File(
              context.getApplicationInfo().nativeLibraryDir,
              "libsharkeye_parked_capture.so");
      privateFence =
          new File(context.getFilesDir(), "sentry-retirement.pending");
    } catch (Exception unavailable) {
      probe = null;
      privateFence = null;
    }
    SharedPreferences prefs =
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    state = prefs;
    boolean completed = prefs.getBoolean(MIGRATION, false);
    boolean retrying = prefs.getBoolean(PENDING, false);
    // Work is skipped only for a completed, non-pending retirement with no fence file left; any
    // leftover marker restarts it.
    boolean retiredInSameInstall = completed && !retrying;
    if (
        retiredInSameInstall &&
        (privateFence == null || !privateFence.isFile()) &&
        !FENCE.isFile()
    ) {
      processPending = false;
      return;
    }
    // Publish a process-launch fence before any best-effort storage work.
    boolean privateReady = false;
    if (privateFence != null) {
      try (
        FileOutputStream output =
          new FileOutputStream(privateFence)
      ) {
        output.write("retiring\n".getBytes("UTF-8"));
        // Syncing the descriptor makes the fence durable on disk before the method moves on.
        output.getFD().sync();
        privateReady = true;
      } catch (Exception ignored) {
      }
    }
    // commit is synchronous and reports whether the preference was written.
    boolean preferenceReady =
        prefs.edit().putBoolean(PENDING, true).commit();
    try {
      FilesIO.ensureReady();
      FilesIO.write(FENCE, "retiring\n");
      FilesIO.guard(false);
      FilesIO.write(new File(FilesIO.ROOT, "session-stop"), "stop\n");
    } catch (Exception ignored) {
      // A future launch will retry the idempotent fence.
    }
    // Without either durable marker, the in-memory flag is this process's only pending signal.
    if (!privateReady && !preferenceReady) processPending = true;
  }

  /**
   * Pending if any marker exists in memory, on disk or in preferences. A live known owner keeps it
   * pending; otherwise a successful probe followed by complete() ends it and returns false.
   */
  public static synchronized boolean active() {
    boolean pending =
        processPending ||
            FENCE.isFile() ||
            (privateFence != null && privateFence.isFile()) ||
            (state != null && state.getBoolean(PENDING, false));
    if (!pending) return false;
    if (SentryRetirementPolicy.knownOwnerAlive(knownOwner)) return true;
    knownOwner = null;
    if (
        SentryRetirementPolicy.mayComplete(
            false,
            nativeOwnerGone()
        ) &&
            complete()
    ) return false;
    return true;
  }

  /**
   * Remembers the owner even if signalling fails, so active() keeps waiting on it. The native
   * probe runs only after a successful stop signal and a confirmed dead owner.
   */
  public static synchronized boolean stopAndConfirm(Process owner) {
    if (owner != null) knownOwner = owner;
    boolean signalled =
        owner != null && CameraCoordinator.stopProcess(owner);
    boolean ownerAlive =
        SentryRetirementPolicy.knownOwnerAlive(knownOwner);
    if (signalled && !ownerAlive) knownOwner = null;
    boolean nativeGone =
        signalled && !ownerAlive && nativeOwnerGone();
    return SentryRetirementPolicy.mayComplete(
        ownerAlive,
        nativeGone
    ) &&
        complete();
  }

  /**
   * The preference commits first and fences are deleted only afterwards. processPending clears
   * only when both fences are gone, so a partial failure leaves retirement pending for a later
   * retry.
   */
  private static boolean complete() {
    if (
        state == null ||
            !state.edit()
                .putBoolean(MIGRATION, true)
                .remove(PENDING)
                .commit()
    ) return false;
    boolean privateFenceCleared =
        privateFence == null ||
            !privateFence.exists() ||
            privateFence.delete();
    boolean fenceCleared = !FENCE.exists() || FENCE.delete();
    if (!privateFenceCleared || !fenceCleared) return false;
    processPending = false;
    return true;
  }

  /**
   * Runs the bundled library through the 64-bit linker with --probe-lock and treats exit status 0
   * within 1.5 seconds as the native owner being gone. A missing library, timeout, nonzero exit or
   * launch failure counts as not gone, and the finally block kills the probe if it is still alive.
   */
  private static boolean nativeOwnerGone() {
    if (probe == null || !probe.isFile()) return false;
    Process process = null;
    try {
      ProcessBuilder builder = new ProcessBuilder(
          "/system/bin/linker64",
          probe.getAbsolutePath(),
          "--probe-lock"
      );
      // Lets the probe resolve libraries from the app's native library directory.
      builder.environment().put("LD_LIBRARY_PATH", probe.getParent());
      builder.redirectErrorStream(true);
      process = builder.start();
      if (!process.waitFor(1500, TimeUnit.MILLISECONDS)) {
        process.destroy();
        if (!process.waitFor(250, TimeUnit.MILLISECONDS)) {
          process.destroyForcibly();
        }
        return false;
      }
      return process.exitValue() == 0;
    } catch (Exception failed) {
      if (process != null && process.isAlive()) process.destroyForcibly();
      return false;
    } finally {
      if (process != null && process.isAlive()) process.destroyForcibly();
    }
  }
}
