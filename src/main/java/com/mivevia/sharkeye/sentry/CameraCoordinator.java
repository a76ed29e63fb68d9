/*
 * Arbitrates the cameras between a health check, a parked-test recorder that holds a lease file, a
 * screen-capture service, and recorder processes the app starts. beginHealth refuses while a
 * lease, an earlier health check, a live owned process or screen capture exists. startAwake and
 * prepare refuse while a health check holds the cameras, a fault pause is in effect or a lease is
 * live. prepare writes a new lease, stops screen capture and every owned process, and returns a
 * token that owns and release later compare against the file. The lease file and process list are
 * guarded by the class lock, and the volatile flags are also read without it.
 */
package com.mivevia.sharkeye.sentry;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivevia.sharkeye.CameraFaultGate;
import com.mivevia.sharkeye.SentryService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CameraCoordinator {

    // A camera reservation is honoured for at most 11 minutes.
    private static final long LEASE_MS = 660_000L;

    private static volatile Service screenCapture;
    private static volatile boolean healthReserved;
    /**
     * Holds the reason code from the latest beginHealth or endHealth call, such as
     * "parked_reservation" or "started".
     */
    private static volatile String lastHealthStartCode = "not_attempted";
    /**
     * Lists processes started by or handed to this class; dead entries are dropped each time
     * remember runs.
     */
    private static final List<Process> owned = new ArrayList<>();
    private static final File LEASE = new File(FilesIO.ROOT,
            "camera-reservation.json");
    /**
     * Elapsed-realtime time when the lease file was first found unreadable or invalid; -1 means no
     * corrupt lease is being timed.
     */
    private static long malformedAt = -1L;

    public static void rememberScreenCapture(Service service) {
        screenCapture = service;
    }

    public static void screenCaptureStopped(Service service) {
        // Only the instance currently recorded can clear the field, so a late stop from an earlier
        // service leaves a newer one in place.
        if (screenCapture == service) screenCapture = null;
    }

    public static synchronized void rememberHelper(Process process) {
        remember(process);
    }

    /** Keeps an ordinary Live recorder under the same stop-before-test rule. */
    public static synchronized void rememberLive(Process process) {
        remember(process);
    }

    public static synchronized void rememberAwake(Process process) {
        remember(process);
    }

    private static void remember(Process process) {
        // Pruning here keeps the list from growing, and it makes remember(null) act as a plain
        // cleanup.
        owned.removeIf(item -> !item.isAlive());
        if (process != null && !owned.contains(process)) owned.add(process);
    }

    public static boolean healthReserved() { return healthReserved; }

    public static String lastHealthStartCode() { return lastHealthStartCode; }

    public static synchronized boolean beginHealth() {
        return beginHealth(reserved());
    }

    static synchronized boolean beginHealth(boolean parkedLeaseActive) {
        // The checks run in a fixed order and report the first blocker found: with both a live
        // lease and an owned process, the code is "parked_reservation".
        if (parkedLeaseActive) {
            lastHealthStartCode = "parked_reservation";
            return false;
        }
        if (healthReserved) {
            lastHealthStartCode = "health_reserved";
            return false;
        }
        // Drops dead processes so that a finished recorder does not block the health check.
        remember(null);
        if (!owned.isEmpty()) {
            lastHealthStartCode = "owned_process";
            return false;
        }
        if (screenCapture != null) {
            lastHealthStartCode = "screen_capture";
            return false;
        }
        healthReserved = true;
        lastHealthStartCode = "started";
        return true;
    }

    public static synchronized void endHealth() {
        healthReserved = false;
        lastHealthStartCode = "ended";
    }

    /** Fails while a camera health check still holds the cameras. */
    static void requireNoHealth() throws IOException {
        if (healthReserved) {
            throw new IOException("Camera health check has not released its cameras");
        }
    }

    /** Fails while a camera fault pause is in effect. */
    static void requireNoFault(boolean faulted) throws IOException {
        if (faulted) throw new IOException("Camera fault pause requires verified recovery");
    }

    public static synchronized Process startAwake(
            Context context,
            ProcessBuilder builder) throws IOException {
        // These checks and remember run under the class lock, so beginHealth cannot slip in
        // between the checks and the process start.
        requireNoHealth();
        requireNoFault(CameraFaultGate.paused(context));
        if (reserved()) {
            throw new IOException("Parked recorder owns the cameras");
        }
        Process process = builder.start();
        remember(process);
        return process;
    }

    public static boolean reserved() {
        // An active SentryRetirement counts as a reservation whatever the lease file holds.
        return SentryRetirement.active()
                || reserved(LEASE, System.currentTimeMillis(),
                SystemClock.elapsedRealtime());
    }

    static synchronized boolean reserved(File file, long wallNow,
                                         long elapsedNow) {
        // A missing file returns false and leaves malformedAt as it is.
        if (!file.exists()) return false;
        try {
            JSONObject token = new JSONObject(
                    FilesIO.read(file, 2048));
            long wallMillis = token.getLong("wall_ms");
            // Example: a lease stamped with elapsed_ms 1000000 is live up to elapsedNow 1660000
            // inclusive, and a lease whose elapsed_ms is ahead of now, as after a reboot, reads as
            // expired.
            long elapsedMillis = token.getLong("elapsed_ms");
            // A non-positive wall time or negative elapsed time is handled like a corrupt file.
            if (wallMillis <= 0L || elapsedMillis < 0L) {
                throw new IOException("Invalid camera reservation");
            }
            malformedAt = -1L;
            // Only the elapsed-realtime age decides whether the lease is live.
            return elapsedNow >= elapsedMillis
                    && elapsedNow - elapsedMillis <= LEASE_MS;
        } catch (Exception e) {
            // A corrupt lease expires LEASE_MS after it was first seen.
            if (malformedAt < 0L || elapsedNow < malformedAt) {
                // Restarting the timer when elapsedNow is below malformedAt covers a reboot, where
                // elapsed time starts again from zero.
                malformedAt = elapsedNow;
            }
            // Example: a lease found corrupt at 5000 keeps the cameras reserved until elapsedNow
            // passes 665000.
            return elapsedNow - malformedAt <= LEASE_MS;
        }
    }

    static String prepare(Context context) throws Exception {
        String token;
        // The checks and the lease write happen in one lock hold, so two concurrent prepare calls
        // cannot both pass reserved() and both write a lease.
        synchronized (CameraCoordinator.class) {
            requireNoHealth();
            requireNoFault(CameraFaultGate.paused(context));
            if (reserved()) {
                throw new IOException(
                        "A parked recorder still owns SharkEye's cameras");
            }
            if (!FilesIO.ROOT.isDirectory() && !FilesIO.ROOT.mkdirs()) {
                throw new IOException("Recording folder unavailable");
            }
            // A random token marks this lease so that owns and release act only on it.
            token = UUID.randomUUID().toString();
            FilesIO.write(LEASE, new JSONObject()
                    .put("token", token)
                    .put("wall_ms", System.currentTimeMillis())
                    .put("elapsed_ms", SystemClock.elapsedRealtime())
                    .toString());
        }
        try {
            // Stopping the capture service and pausing SentryService run on the main thread, and
            // this thread waits at most three seconds for the process pauseForParkedTest returns.
            FutureTask<Process> pause = new FutureTask<>(() -> {
                context.stopService(new Intent()
                        .setClassName(context,
                                "com.mivevia.sharkeye.CaptureService"));
                return SentryService.pauseForParkedTest();
            });
            new Handler(Looper.getMainLooper()).post(pause);
            // A timeout or failure here reaches the catch below, which deletes the lease before
            // rethrowing.
            Process parked = pause.get(3, TimeUnit.SECONDS);
            // Wait up to three seconds for screen recording to report it has stopped.
            long cleanupDeadline = SystemClock.elapsedRealtime() + 3_000L;
            while (screenCapture != null && SystemClock.elapsedRealtime()
                    < cleanupDeadline) {
                Thread.sleep(25L);
            }
            if (screenCapture != null) {
                throw new IOException("SharkEye screen recording has not stopped");
            }
            List<Process> targets;
            synchronized (CameraCoordinator.class) {
                // The parked process is stopped along with the others; copying the list lets the
                // slow stops run without holding the lock.
                remember(parked);
                targets = new ArrayList<>(owned);
            }
            boolean confirmedFree = true;
            // Every process is stopped even after one fails, because &= does not short-circuit.
            for (Process process : targets) {
                confirmedFree &= stopProcess(process);
            }
            if (!confirmedFree) {
                throw new IOException("SharkEye camera shutdown is not confirmed");
            }
            synchronized (CameraCoordinator.class) {
                // Only the processes stopped here are removed, so any registered meanwhile stay
                // tracked.
                owned.removeAll(targets);
                return token;
            }
        } catch (Throwable t) {
            release(token);
            throw t;
        }
    }

    /**
     * Returns true for null. At worst the stop takes about four seconds: 2.5 s for a normal exit,
     * then 1.5 s after forcing.
     */
    public static boolean stopProcess(Process process) {
        if (process == null) return true;
        try {
            // Ask the process to exit first, then force it if it does not.
            process.destroy();
            if (!process.waitFor(2_500L, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                process.waitFor(1_500L, TimeUnit.MILLISECONDS);
            }
            return !process.isAlive();
        } catch (Exception e) {
            // An InterruptedException from waitFor clears the thread's interrupt flag; setting it
            // again lets callers see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    static boolean owns(String token) {
        try {
            // The token must match the one in the file and the lease must still be live; any read
            // or parse failure gives false.
            return token != null && token.equals(new JSONObject(
                    FilesIO.read(LEASE, 2048)).getString("token"))
                    && reserved();
        } catch (Exception e) { return false; }
    }

    static synchronized void release(String token) {
        try {
            // Deletes the lease only while it still holds this token, so an earlier caller cannot
            // remove a newer lease.
            if (token != null && token.equals(new JSONObject(
                    FilesIO.read(LEASE, 2048)).getString("token"))) {
                //noinspection ResultOfMethodCallIgnored
                LEASE.delete();
            }
        } catch (Exception ignored) {}
    }
}
