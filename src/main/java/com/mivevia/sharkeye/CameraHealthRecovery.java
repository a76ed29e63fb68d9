/*
 * Runs a camera health check that may lift a retained camera-fault pause. poll is called
 * repeatedly. While no run exists, it waits for the prerequisites, a CameraFaultGate grant and a
 * stable window. It then registers a Run under the capture locks and the coordinator's health
 * slot, and hands the Run to a worker thread that runs test. Later polls cancel the run if preview
 * ownership, fault revision or boot change. Once the worker marks the run finished, poll re-checks
 * everything under the locks and either clears the fault through CameraFaultGate.recover or
 * records a pause-retained verdict. The worker launches a native helper per destination in turn
 * and reads its log for a health marker; for media faults it also runs parallel encode probes
 * whose logs must prove matching sample counts and a clean teardown.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.mivevia.sharkeye.sentry.CameraCoordinator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class CameraHealthRecovery {
    /**
     * The single in-flight run. It is written only inside synchronized poll, but it is volatile so
     * busy() can read it without taking the class lock.
     */
    private static volatile Run active;
    /**
     * Elapsed-realtime start of the current stable window, or -1 when no window is open. Only
     * synchronized methods touch it.
     */
    private static long stableSince = -1L;

    /**
     * Stays true after the worker finishes, until a later poll settles the run and clears active.
     */
    static boolean busy() { return active != null; }

    /**
     * Closes the stable window and asks the active run to stop. The run stays in active until a
     * later poll sees its worker finish and settles it.
     */
    static synchronized void cancel() {
        stableSince = -1L;
        Run run = active;
        if (run != null) run.cancel("service closing");
    }

    /**
     * Each call does at most one step: settle a finished run, check a running one, open or wait on
     * the stable window, or start a new run. Starting therefore takes at least two calls: one to
     * open the window, and a later one once CameraRecoveryPolicy.stableReady accepts the window.
     */
    static synchronized void poll(Context context, boolean streamOwnsPreview,
                                  boolean readinessWillStartProbe) {
        long now = SystemClock.elapsedRealtime();
        Run run = active;
        if (run != null) {
            CameraRecoveryStartTrace.note(context, "active", now, true,
                    true, stableSince);
            // Without stream preview ownership the run is always cancelled. Otherwise an empty
            // reason from DriveLoopService means the run may continue.
            String owner = streamOwnsPreview
                    ? DriveLoopService.cameraRecoveryContinuationBlockReason(context)
                    : "preview ownership changed";
            boolean ownerReady = owner.isEmpty();
            // Only the first failing check in this chain calls cancel. Run.cancel keeps the first
            // reason it ever receives anyway.
            if (!ownerReady) run.cancel(owner);
            else if (run.revision != CameraFaultGate.revision(context)) {
                run.cancel("fault revision changed");
            } else if (run.boot != CameraBoot.read(context)) {
                run.cancel("boot changed");
            }
            // The worker sets finished last, after endHealth and after writing healthy, so a run
            // seen as finished here has its final health value.
            if (run.finished) {
                // Default verdict, kept when the run is uncancelled but the policy refuses it and
                // it is not healthy.
                String verdict = "camera check failed; pause retained";
                boolean cleared = false;
                // mayClear is asked first without the locks. Passing only earns the attempt to
                // lock and re-check; failing skips lock acquisition entirely.
                if (!run.cancelled && CameraRecoveryPolicy.mayClear(
                        ownerReady, run.revision,
                        CameraFaultGate.revision(context), run.boot,
                        CameraBoot.read(context), run.healthy, run.began, now)) {
                    try {
                        try (CaptureLocks locks = CaptureLocks
                                .acquireForRecovery(context)) {
                            // Re-check the run under the capture locks before clearing.
                            if (locks == null) {
                                // Locks busy: the run stays active and finished, so the next poll
                                // repeats this settle step. waitingForLocks only changes the
                                // wording of a later expiry verdict.
                                run.waitingForLocks = true;
                                return;
                            }
                            // The ownership, revision and boot checks are repeated because any of
                            // them may have changed while the locks were being acquired.
                            String lockedOwner = streamOwnsPreview
                                    ? DriveLoopService
                                        .cameraRecoveryContinuationBlockReason(context)
                                    : "preview ownership changed";
                            boolean lockedOwnerReady = lockedOwner.isEmpty();
                            if (!lockedOwnerReady) run.cancel(lockedOwner);
                            else if (run.revision != CameraFaultGate.revision(context)) {
                                run.cancel("fault revision changed");
                            } else if (run.boot != CameraBoot.read(context)) {
                                run.cancel("boot changed");
                            }
                            // Fresh timestamp, since lock acquisition takes time and mayClear
                            // judges the run's age against it.
                            long clearNow = SystemClock.elapsedRealtime();
                            if (!run.cancelled && CameraRecoveryPolicy.mayClear(
                                    lockedOwnerReady, run.revision,
                                    CameraFaultGate.revision(context), run.boot,
                                    CameraBoot.read(context), run.healthy,
                                    run.began, clearNow)) {
                                // recover receives the run's full identity and whether the encode
                                // probe was verified. A false result keeps the pause and records
                                // the verdict below.
                                cleared = CameraFaultGate.recover(context,
                                        run.revision, run.boot, run.session,
                                        run.generation, run.encodeVerified);
                                if (!cleared) {
                                    verdict = "verified camera check could not clear fault state; pause retained";
                                }
                            } else if (!run.cancelled) {
                                // An uncancelled run that passed the first mayClear but fails the
                                // locked one is reported through expiredOutcome.
                                verdict = expiredOutcome(run, clearNow);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from locking, the re-checks or recover leaves cleared
                        // false, so the failure is recorded as a pause-retained outcome below.
                        verdict = "verified camera check clear failed: "
                                + e.getClass().getSimpleName() + "; pause retained";
                    }
                } else if (!run.cancelled && run.healthy) {
                    // A healthy, uncancelled run refused outside the locks is reported as expiry.
                    // Unhealthy runs keep the default verdict.
                    verdict = expiredOutcome(run, now);
                }
                // After a successful clear no outcome is written here.
                if (!cleared) {
                    if (run.cancelled) {
                        verdict = "check cancelled: " + run.cancellation
                                + "; pause retained";
                        // The cancellation reason is forwarded, but once any cancel call carried a
                        // non-factory reason, a fixed non-factory reason is sent instead. A true
                        // result rewrites the verdict to announce a fresh check.
                        boolean retryQueued = CameraFaultGate.deferHealthyFactoryRetry(
                                context, run.revision, run.boot, run.generation,
                                run.passedProbes, run.began,
                                SystemClock.elapsedRealtime(),
                                run.factoryRetryDisqualified
                                        ? "non-factory cancellation"
                                        : run.cancellation);
                        if (retryQueued) {
                            verdict = "healthy check interrupted by factory cameras; fresh check pending; pause retained";
                        }
                    }
                    Log.i("SharkSightHealth", verdict);
                    CameraFaultGate.outcome(context, run.revision,
                            run.boot, verdict);
                }
                // Every settle path that gets here frees the slot and resets the window, so the
                // next start needs a fresh stable window.
                active = null;
                stableSince = -1L;
            }
            // A poll that found an active run never starts another run in the same call.
            return;
        }
        // A missing prerequisite closes the window, so stability must be earned again from
        // scratch.
        if (!readinessWillStartProbe) {
            CameraRecoveryStartTrace.note(context, "blocked_prerequisite",
                    now, false, false, stableSince);
            CameraRecoveryTiming.expiredBeforeLock(context, now);
            stableSince = -1L;
            return;
        }
        // A refused grant closes the window the same way.
        if (!CameraFaultGate.canTest(context, now)) {
            CameraRecoveryStartTrace.note(context, "blocked_grant",
                    now, true, false, stableSince);
            CameraRecoveryTiming.expiredBeforeLock(context, now);
            stableSince = -1L;
            return;
        }
        // The first qualifying poll only opens the window. Starting waits for a later poll.
        if (stableSince < 0L) {
            stableSince = now;
            CameraRecoveryStartTrace.note(context, "stable_begin",
                    now, true, true, stableSince);
            return;
        }
        if (!CameraRecoveryPolicy.stableReady(stableSince, now)) {
            CameraRecoveryStartTrace.note(context, "stable_wait",
                    now, true, true, stableSince);
            return;
        }
        CameraRecoveryStartTrace.note(context, "lock_wait",
                now, true, true, stableSince);
        // The timing records bracket lock acquisition: lockWait before and lockAcquired after.
        CameraRecoveryTiming.lockWait(context, now);
        final Run next;
        // The capture locks are held only while the run is registered. They are released at the
        // end of this block, before the worker thread starts.
        try (CaptureLocks locks = CaptureLocks.acquireForRecovery(context)) {
            // Locks busy: keep the stable window and try again on a later poll.
            if (locks == null) {
                // Busy locks keep stableSince, so the next poll goes straight back to lock_wait.
                CameraRecoveryStartTrace.note(context, "lock_busy",
                        SystemClock.elapsedRealtime(), true, true, stableSince);
                return;
            }
            CameraRecoveryTiming.lockAcquired(context, SystemClock.elapsedRealtime());
            // From here every failing path must call endHealth. On success, ownership of the
            // health slot passes to the worker, which ends it when it finishes.
            if (!CameraCoordinator.beginHealth()) {
                CameraRecoveryStartTrace.note(context, "coordinator_busy",
                        SystemClock.elapsedRealtime(), true, true, stableSince);
                return;
            }
            try {
                // A negative revision means CameraFaultGate refused the test. The run's start time
                // is now, taken at the top of poll, so the lock wait counts toward its deadlines.
                long revision = CameraFaultGate.beginTest(context, now);
                if (revision < 0L) {
                    CameraCoordinator.endHealth();
                    CameraRecoveryStartTrace.note(context, "begin_rejected",
                            SystemClock.elapsedRealtime(), true, false, stableSince);
                    return;
                }
                int boot = CameraFaultGate.attemptBoot(context, revision);
                long generation = CameraFaultGate.attemptGeneration(context, revision);
                // The attempt's recorded boot must equal the current boot and its generation must
                // be positive; otherwise the attempt is abandoned.
                if (boot < 0 || boot != CameraBoot.read(context)
                        || generation <= 0L) {
                    CameraCoordinator.endHealth();
                    CameraRecoveryStartTrace.note(context, "identity_rejected",
                            SystemClock.elapsedRealtime(), true, false, stableSince);
                    return;
                }
                // Fault reasons that mediaRecoveryReason accepts require the encode probe, and
                // that probe needs a camera selection, so a null selection aborts the start.
                boolean encodeRequired = CameraFaultGate.mediaRecoveryReason(
                        CameraFaultGate.reason(context));
                int[] encodeCameras = encodeRequired
                        ? CameraFaultGate.encodedRecoveryCameras(context, revision)
                        : null;
                if (encodeRequired && encodeCameras == null) {
                    CameraCoordinator.endHealth();
                    CameraRecoveryStartTrace.note(context, "selection_rejected",
                            SystemClock.elapsedRealtime(), true, false, stableSince);
                    return;
                }
                // Run clones the camera array, so later changes to the returned selection do not
                // reach the run.
                next = new Run(revision, boot, now,
                        CameraFaultGate.faultSession(context), generation,
                        encodeRequired, encodeCameras);
                active = next;
                CameraRecoveryStartTrace.note(context, "started",
                        SystemClock.elapsedRealtime(), true, true, stableSince);
            } catch (Exception e) {
                // Releases the health slot before rethrowing. The outer catch then swallows the
                // exception and poll returns without starting a worker.
                CameraCoordinator.endHealth();
                throw e;
            }
            try {
                // Journal failures are ignored so they cannot stop a run that is already
                // registered.
                CameraDiagnosticJournal.noteHealth(context, next.revision,
                        next.boot, next.generation, "health_check_started", null);
            } catch (Exception ignored) {}
        } catch (Exception e) { return; }
        // The worker keeps only the application context, not the caller's.
        Context appContext = context.getApplicationContext();
        try {
            Thread thread = new Thread(
                    () -> test(appContext, next), "SharkSight-camera-health");
            // The run is already in active, so the worker's finished flag is what a later poll
            // waits for.
            thread.start();
        } catch (RuntimeException e) {
            // If no thread can start, the run is marked cancelled and finished and the slot is
            // released, so the next poll settles it as a cancelled check.
            next.cancel("health worker unavailable");
            next.finished = true;
            CameraCoordinator.endHealth();
        }
    }

    private static String expiredOutcome(Run run, long now) {
        // A clock earlier than the run's start is reported separately from a plain expiry.
        if (now < run.began) return "verified check clock changed; pause retained";
        return run.waitingForLocks
                ? "verified check expired while waiting for camera locks"
                : "verified check expired before fault clear; pause retained";
    }

    /**
     * Condenses a helper log into "<first failure>; last_stage=<stage>". The failure is the first
     * nonzero code or failure line; the stage comes from the last recognised line. For example,
     * the lines "INIT 0", "BUFFERS -22", "START 0" give "set_buffers_rc=-22; last_stage=start".
     * With no failure the text reads "no_failure_token".
     */
    static String healthProbeStatus(List<String> lines) {
        // Groups 1 and 2 match the uppercase step codes, and groups 3 and 4 match the named return
        // codes and errnos. Up to ten digits are accepted, which can exceed the int range.
        Pattern pattern = Pattern.compile(
                "^(INIT|BUFFERS|START|GET) (-?[0-9]{1,10})$"
                        + "|^(query_count_rc|query_inputs_rc|ion_open_errno|ion_alloc_errno"
                        + "|ion_map_errno|stop_rc|close_rc|uninitialize_rc)=(-?[0-9]{1,10})$");
        String failure = "";
        String stage = "unknown";
        int bytes = 0;
        for (String line : lines) {
            if (line == null) continue;
            // Each line counts its length plus one newline. Once the total passes 65536, the whole
            // result collapses to a fixed too-large status.
            bytes += line.length() + 1;
            if (bytes > 65536) return "log_too_large; stage_unknown";
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                String name = matcher.group(1) != null ? matcher.group(1)
                        : matcher.group(3);
                // The number sits in group 2 for step codes and in group 4 for named codes.
                String value = matcher.group(matcher.group(2) != null ? 2 : 4);
                int code;
                try {
                    // A value such as 9999999999 matches the pattern but overflows int, so the
                    // line is skipped entirely and does not even update the stage.
                    code = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (name.equals("INIT")) {
                    name = "initialize_rc";
                    stage = "initialize";
                } else if (name.equals("BUFFERS")) {
                    name = "set_buffers_rc";
                    stage = "set_buffers";
                } else if (name.equals("START")) {
                    name = "start_rc";
                    stage = "start";
                } else if (name.equals("GET")) {
                    name = "get_frame_rc";
                    stage = "get_frame";
                } else if (name.equals("query_count_rc")) stage = "query_count";
                else if (name.equals("query_inputs_rc")) stage = "query_inputs";
                else if (name.equals("ion_open_errno")) stage = "ion_open";
                else if (name.equals("ion_alloc_errno")) stage = "ion_alloc";
                else if (name.equals("ion_map_errno")) stage = "ion_map";
                // Only the first nonzero code is kept. stop_rc, close_rc and uninitialize_rc set
                // no stage, but a nonzero one can still become the failure.
                if (code != 0 && failure.isEmpty()) failure = name + "=" + code;
            } else if (line.equals("ION_OPEN_OK")) stage = "ion_open";
            else if (line.equals("ION_ALLOC_OK")) stage = "ion_alloc";
            else if (line.equals("ION_MAP_OK")) stage = "ion_map";
            else if (line.matches("OPEN_ENTER [04589]")) stage = "open_enter";
            else if (line.matches("OPEN [04589] (?:\\(nil\\)|0x0+) [0-9]{1,5}x[0-9]{1,5} stride=[0-9]{1,6}")) {
                // An OPEN line with a nil or all-zero handle is the open_null failure, unless an
                // earlier failure was already found.
                if (failure.isEmpty()) failure = "open_null";
                stage = "open";
            } else if (line.matches("OPEN [04589] 0x[0-9a-fA-F]{1,16} [0-9]{1,5}x[0-9]{1,5} stride=[0-9]{1,6}")) {
                // OPEN with a nonzero hex handle only advances the stage.
                stage = "open";
            }
            else if (line.equals("BUFFERS_ENTER")) stage = "set_buffers_enter";
            else if (line.equals("START_ENTER")) stage = "start_enter";
            else if (line.equals("WARMUP_COMPLETE 12")) stage = "warmup_complete";
            else if (line.equals("SETTLE_DELAY_2_ARMED")) stage = "settle_delay";
            else if (line.matches("FRAMES [0-9]{1,10}")) stage = "frames";
            else if (line.matches("HEALTH_OK [04589]")) stage = "health_ok";
            else if (failure.isEmpty()) {
                // Failure tokens are checked only while no failure is known, and only on lines no
                // earlier branch recognised. A token must be the whole line or be followed by a
                // space.
                for (String token : new String[] {"AIS_LOAD_FAIL", "SYM_FAIL",
                        "INPUT_BAD", "INPUT_COUNT_INVALID",
                        "INPUT_FILLED_INVALID", "ION_FD_INVALID",
                        "DMA_SYNC_FAIL", "LIVE_GUARD_DENIED",
                        "LIVE_PARENT_GONE", "LIVE_PREVIEW_BUSY",
                        "LIVE_CAMERA_BUSY", "LIVE_FRAME_TIMEOUT",
                        "LIVE_INVALID_FRAME", "LIVE_RELEASE_FAILED"}) {
                    if (line.equals(token) || line.startsWith(token + " ")) {
                        failure = token;
                        break;
                    }
                }
            }
        }
        return (failure.isEmpty() ? "no_failure_token" : failure)
                + "; last_stage=" + stage;
    }

    /**
     * Collects the three cleanup codes into stopRc, closeRc and uninitializeRc. A code reported
     * more than once is removed and stays removed, because seen remembers the name; for example,
     * two "stop_rc=0" lines leave no stopRc. A value that overflows int is silently left out.
     */
    static JSONObject healthProbeCleanup(List<String> lines) {
        JSONObject cleanup = new JSONObject();
        Set<String> seen = new HashSet<>();
        Pattern cleanupPattern = Pattern.compile(
                "^(stop_rc|close_rc|uninitialize_rc)=(-?[0-9]{1,10})$");
        for (String line : lines) {
            if (line == null) continue;
            Matcher cleanupMatcher = cleanupPattern.matcher(line);
            if (!cleanupMatcher.matches()) continue;
            String name = cleanupMatcher.group(1);
            String key = name.equals("stop_rc") ? "stopRc"
                    : name.equals("close_rc") ? "closeRc" : "uninitializeRc";
            if (!seen.add(name)) {
                cleanup.remove(key);
                continue;
            }
            try { cleanup.put(key, Integer.parseInt(cleanupMatcher.group(2))); }
            catch (Exception ignored) {}
        }
        return cleanup;
    }

    /**
     * Two-camera form: a negative second means a single camera.
     */
    static boolean encodedProbeLog(List<String> lines, long revision,
                                   int boot, long session, long generation,
                                   int first, int second, int destination) {
        return encodedProbeLog(lines, revision, boot, session, generation,
                second < 0 ? new int[] {first} : new int[] {first, second}, destination);
    }

    /**
     * True only when the log proves a complete encode for destination within the given identity
     * and camera list. It requires the probe's sample line, a clean muxer stop with the same
     * count, a matching encoder summary, three zero cleanup codes and a recognised native
     * teardown.
     */
    static boolean encodedProbeLog(List<String> lines, long revision,
                                   int boot, long session, long generation,
                                   int[] cameras, int destination) {
        // Any non-positive identity value, a null log or a camera count outside 1 to 4 fails at
        // once.
        if (lines == null || revision <= 0L || boot < 0 || session <= 0L
                || generation <= 0L || cameras == null || cameras.length < 1
                || cameras.length > 4) return false;
        // One and two cameras use the v1 line with first and second (second is -1 for one camera);
        // three or four use v2 with a count and a comma list. For example, revision 7, boot 2,
        // session 3, generation 4, cameras {1,6} and destination 6 give "HEALTH_ENCODE_OK v1
        // revision=7 boot=2 session=3 generation=4 first=1 second=6 camera=6 samples=".
        String prefix = cameras.length <= 2 ? "HEALTH_ENCODE_OK v1 revision="
                + revision + " boot=" + boot + " session=" + session
                + " generation=" + generation + " first=" + cameras[0]
                + " second=" + (cameras.length == 2 ? cameras[1] : -1)
                + " camera=" + destination + " samples="
                : "HEALTH_ENCODE_OK v2 revision=" + revision + " boot=" + boot
                + " session=" + session + " generation=" + generation
                + " count=" + cameras.length + " cameras="
                + joinCameras(cameras) + " camera=" + destination + " samples=";
        // Require the probe's sample count, a clean muxer stop with the same
        // count, a matching encoder line and a clean native teardown.
        boolean sawFile = false, sawStop = false, sawSample = false;
        // A value of -1 marks a line not yet seen. Each count must begin with a digit from 2 to 9,
        // so 2 and 25 pass while 1 and 10 do not.
        long frames = -1L;
        long samples = -1L;
        int bytes = 0;
        for (String line : lines) {
            if (line == null) continue;
            bytes += line.length() + 1;
            // The same 65536-character log cap as healthProbeStatus, but here it fails the proof
            // outright.
            if (bytes > 65536) return false;
            // Later matching lines overwrite earlier ones, so the last sample line is compared
            // with the last muxer stop line.
            if (line.startsWith(prefix) && line.substring(prefix.length())
                    .matches("[2-9][0-9]*")) {
                try {
                    frames = Long.parseLong(line.substring(prefix.length()));
                    sawFile = true;
                } catch (NumberFormatException ignored) { return false; }
            }
            if (line.matches("muxer_stop_rc=0 samples=[2-9][0-9]*")) {
                try {
                    samples = Long.parseLong(
                            line.substring(line.lastIndexOf('=') + 1));
                    sawStop = true;
                } catch (NumberFormatException ignored) { return false; }
            }
            String encoder = CameraWorkerEvidence.encoder(line);
            // sawSample needs at least one encoder summary from CameraWorkerEvidence that matches
            // this fixed field pattern; its sample count is base 36 and at least 2.
            if (encoder != null && encoder.matches("e3 s0 h-1 r0 a[0-9a-z]+ e1 n([2-9a-z]|[1-9a-z][0-9a-z]+) f1 o1 q1 p4 t.+")) sawSample = true;
        }
        JSONObject cleanup = healthProbeCleanup(lines);
        // A cleanup code that is missing, repeated or unparsable reads as MIN_VALUE and fails.
        // nativeTeardown receives the whole log rejoined with trailing newlines.
        return sawFile && sawStop && sawSample
                && frames == samples
                && cleanup.optInt("stopRc", Integer.MIN_VALUE) == 0
                && cleanup.optInt("closeRc", Integer.MIN_VALUE) == 0
                && cleanup.optInt("uninitializeRc", Integer.MIN_VALUE) == 0
                && CameraDiagnosticData.nativeTeardown(
                        String.join("\n", lines) + "\n", destination, session)
                        != null;
    }

    /**
     * For example, {1,6,8} becomes "1,6,8". The proof string and the v2 log prefix both use it, so
     * their lists share one format.
     */
    private static String joinCameras(int[] cameras) {
        StringBuilder joined = new StringBuilder();
        for (int index = 0; index < cameras.length; ++index) {
            if (index > 0) joined.append(',');
            joined.append(cameras[index]);
        }
        return joined.toString();
    }

    /**
     * Asks every process to stop, then waits until one 1.5 s deadline shared by all of them.
     * Survivors are then force-killed and get a second shared 1.5 s. Null entries are skipped, so
     * a partly filled array works. Returns true only if none is still alive.
     */
    private static boolean stopPair(Process[] processes)
            throws InterruptedException {
        for (Process process : processes) {
            if (process != null && process.isAlive()) process.destroy();
        }
        long deadline = SystemClock.elapsedRealtime() + 1500L;
        for (Process process : processes) {
            while (process != null && process.isAlive()
                    && SystemClock.elapsedRealtime() < deadline) {
                process.waitFor(50, TimeUnit.MILLISECONDS);
            }
        }
        for (Process process : processes) {
            if (process != null && process.isAlive()) process.destroyForcibly();
        }
        deadline = SystemClock.elapsedRealtime() + 1500L;
        for (Process process : processes) {
            while (process != null && process.isAlive()
                    && SystemClock.elapsedRealtime() < deadline) {
                process.waitFor(50, TimeUnit.MILLISECONDS);
            }
        }
        for (Process process : processes) {
            if (process != null && process.isAlive()) return false;
        }
        return true;
    }

    /**
     * Starts one native capture process per selected camera, all running at once, and waits for
     * them. It then validates each camera's exit code, output file and log. True only if every
     * proof holds, every process is confirmed stopped and every artifact was deleted.
     */
    private static boolean encodedPair(Context context, Run run)
            throws Exception {
        int[] cameras = run.cameras;
        if (cameras == null || cameras.length < 1 || cameras.length > 4) {
            return false;
        }
        File dir = new File(context.getFilesDir(), "camera-health");
        // These early returns happen before any process starts, so there is nothing to clean up.
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        File capture = context.getExternalFilesDir("capture");
        if (capture == null || !capture.isDirectory()) return false;
        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        File library = new File(nativeDir, "libsharkeye_capture.so");
        if (!library.isFile()) return false;
        int first = cameras[0];
        // second is -1 unless there are exactly two cameras. It only feeds the colon-separated
        // proof for one or two cameras.
        int second = cameras.length == 2 ? cameras[1] : -1;
        Process[] processes = new Process[cameras.length];
        File[] bases = new File[cameras.length];
        File[] logs = new File[cameras.length];
        File[] mp4s = new File[cameras.length];
        File[] ppms = new File[cameras.length];
        // Passed to each process in SHARK_HEALTH_PROBE. It carries the same identity fields as the
        // log prefix that encodedProbeLog expects.
        String expectedProof = cameras.length <= 2
                ? run.revision + ":" + run.boot + ":" + run.session + ":"
                        + run.generation + ":" + first + ":" + second
                : run.revision + ":" + run.boot + ":" + run.session + ":"
                        + run.generation + ":" + cameras.length + ":"
                        + joinCameras(cameras);
        boolean ok = false;
        boolean stopped = false;
        // Starts true and flips to false on any failed delete in the finally block.
        boolean deleted = true;
        try {
            // The admission lease is renewed once before launching, then at least every 750 ms
            // while the processes run.
            CameraAdmissionSignals.renewLease(context, capture);
            for (int index = 0; index < cameras.length; ++index) {
                // Ownership is re-checked before each launch. A blocker cancels the run and
                // returns; the finally block still stops processes that were already started.
                String blocker = DriveLoopService
                        .cameraRecoveryContinuationBlockReason(context);
                if (!blocker.isEmpty()) {
                    run.cancel(blocker);
                    return false;
                }
                String stem = "encode-" + run.revision + "-" + run.boot
                        + "-" + run.session + "-" + run.generation
                        + "-" + cameras[index];
                bases[index] = new File(dir, stem);
                logs[index] = new File(dir, stem + ".log");
                mp4s[index] = new File(dir, stem + ".mp4");
                ppms[index] = new File(dir, stem + ".ppm");
                File[] outputs = {logs[index], mp4s[index], ppms[index]};
                for (File output : outputs) {
                    // Leftover artifacts abort through an exception. Because the paths are already
                    // stored, the finally block deletes them too.
                    if (Files.exists(output.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("old encode probe artifact");
                    }
                }
                ProcessBuilder builder = new ProcessBuilder(
                        "/system/bin/linker64", library.getPath(),
                        "--health-capture-flat", String.valueOf(cameras[index]),
                        bases[index].getPath(), "60");
                CameraAdmissionSignals.bind(context, builder);
                builder.environment().put("LD_LIBRARY_PATH", nativeDir);
                builder.environment().put("SHARK_LIVE_PARENT",
                        String.valueOf(android.os.Process.myPid()));
                builder.environment().put("SHARK_HEALTH_PROBE", expectedProof);
                builder.redirectErrorStream(true);
                builder.redirectOutput(logs[index]);
                processes[index] = builder.start();
            }
            // The earlier of 44 s after the run began and 8 s from now. For example, with began
            // 10000 and now 40000 the deadline is 48000; with now 50000 it is 54000.
            long deadline = Math.min(run.began + CameraRecoveryPolicy.HEALTH_TOTAL_MS,
                    SystemClock.elapsedRealtime() + CameraRecoveryPolicy.HEALTH_ENCODE_MS);
            long leaseRenewedAt = SystemClock.elapsedRealtime();
            while (true) {
                boolean alive = false;
                for (Process process : processes) {
                    alive |= process != null && process.isAlive();
                }
                if (!alive) break;
                String blocker = DriveLoopService
                        .cameraRecoveryContinuationBlockReason(context);
                if (!blocker.isEmpty()) {
                    run.cancel(blocker);
                }
                long now = SystemClock.elapsedRealtime();
                // A clock earlier than the run's start counts as a missed deadline too.
                if (now < run.began || now >= deadline) {
                    run.cancel("encoded probe deadline");
                }
                if (!run.cancelled && now - leaseRenewedAt >= 750L) {
                    CameraAdmissionSignals.renewLease(context, capture);
                    leaseRenewedAt = now;
                }
                // Once cancelled, all processes are stopped and no results are evaluated, because
                // the check below requires an uncancelled run.
                if (run.cancelled) {
                    stopPair(processes);
                    break;
                }
                Thread.sleep(50L);
            }
            if (stopPair(processes) && !run.cancelled) {
                ok = true;
                for (int i = 0; i < cameras.length; ++i) {
                    // exitValue cannot throw here, because stopPair returned true only when no
                    // process is alive.
                    int exitCode = processes[i].exitValue();
                    boolean written = Files.isRegularFile(mp4s[i].toPath(), LinkOption.NOFOLLOW_LINKS)
                            && mp4s[i].length() > 0L;
                    // A missing log, or one over 65536 bytes, is read as empty, which always fails
                    // the proof.
                    List<String> lines = logs[i].isFile()
                                    && logs[i].length() <= 65536L
                            ? Files.readAllLines(logs[i].toPath(),
                                    StandardCharsets.UTF_8)
                            : Collections.<String>emptyList();
                    // Each log is checked against the full camera list, with its own camera as the
                    // destination.
                    boolean proof = exitCode == 0 && written
                            && encodedProbeLog(lines,
                                 run.revision, run.boot, run.session,
                                 run.generation, cameras, cameras[i]);
                    try {
                        CameraDiagnosticJournal.noteHealth(context,
                                run.revision, run.boot, run.generation,
                                "health_encode_probe_exit", new JSONObject()
                                        .put("camera", cameras[i])
                                        .put("exitCode", exitCode)
                                        .put("proof", proof)
                                        .put("bytes", written ? mp4s[i].length() : -1L));
                    } catch (Exception ignored) {}
                    // ok stays true only if every camera passed, yet every camera is still
                    // journaled after the first failure.
                    ok &= proof;
                }
            }
        } finally {
            // Runs on every exit, including early returns and exceptions. It stops the processes
            // again and deletes all mp4, ppm and log files.
            stopped = stopPair(processes);
            for (File[] group : new File[][] {mp4s, ppms, logs}) {
                for (File file : group) {
                    if (file != null) {
                        try { Files.deleteIfExists(file.toPath()); }
                        catch (IOException ignored) { deleted = false; }
                    }
                }
            }
        }
        return ok && stopped && deleted;
    }

    /**
     * Worker body. It runs the helper once per destination, strictly one at a time. Each probe
     * passes only with exit code 0 and a log line naming its destination. Media faults then also
     * need encodedPair. endHealth is always called before healthy and finished are written, and
     * finished is written last.
     */
    private static void test(Context appContext, Run run) {
        boolean healthy = true;
        Process process = null;
        try {
            File dir = new File(appContext.getFilesDir(), "camera-health");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("health folder");
            // Checked before each probe: cancellation, boot, revision and the continuation owner.
            // Any change marks the run unhealthy.
            for (int destination : new int[] {8, 5, 4, 9}) {
                if (run.cancelled || run.boot != CameraBoot.read(appContext) ||
                        run.revision != CameraFaultGate.revision(appContext) ||
                        !DriveLoopService
                                .cameraRecoveryContinuationBlockReason(appContext)
                                .isEmpty()) {
                    healthy = false;
                    break;
                }
                // No new probe starts more than 28 s after the run began. A probe already running
                // may continue until 36 s.
                if (SystemClock.elapsedRealtime() - run.began
                        > CameraRecoveryPolicy.HEALTH_LAST_PROBE_START_MS) {
                    run.cancel("health sequence deadline");
                    healthy = false;
                    break;
                }
                String stem = "probe-" + run.revision + "-" + run.boot + "-"
                        + run.generation + "-" + destination;
                File shm = new File(dir, stem + ".shm");
                File log = new File(dir, stem + ".log");
                // The stop path is published on the run so that cancel() from the poll thread can
                // create it.
                run.stop = new File(shm.getPath() + ".stop");
                if (shm.exists() || log.exists() || run.stop.exists()) {
                    throw new IOException("old probe artifacts");
                }
                String nativeDir = appContext.getApplicationInfo().nativeLibraryDir;
                File helper = new File(nativeDir,
                        "libsharkeye_live_helper.so");
                ProcessBuilder builder = new ProcessBuilder("/system/bin/linker64",
                        helper.getPath(), String.valueOf(destination), "0",
                        shm.getPath(), "--health-check");
                CameraAdmissionSignals.bind(appContext, builder);
                builder.environment().put("LD_LIBRARY_PATH", nativeDir);
                builder.environment().put("SHARK_LIVE_PARENT",
                        String.valueOf(android.os.Process.myPid()));
                builder.redirectErrorStream(true);
                builder.redirectOutput(log);
                // Re-checked just before starting, so a cancel that arrived during setup prevents
                // the launch.
                if (run.cancelled) {
                    healthy = false;
                    break;
                }
                process = builder.start();
                long limit = SystemClock.elapsedRealtime() + CameraRecoveryPolicy.HEALTH_PROBE_MS;
                boolean exited;
                // Polls every 100 ms. On each pass it re-checks the owner and the overall
                // deadline, and keeps recreating the stop file while the run is cancelled.
                while (!(exited = process.waitFor(100, TimeUnit.MILLISECONDS))) {
                    String blocker = DriveLoopService
                            .cameraRecoveryContinuationBlockReason(appContext);
                    if (!blocker.isEmpty()) run.cancel(blocker);
                    if (SystemClock.elapsedRealtime() - run.began
                            > CameraRecoveryPolicy.HEALTH_RAW_SEQUENCE_MS) {
                        run.cancel("health sequence deadline");
                    }
                    if (run.cancelled)
                        run.cancel();
                    // Each probe gets 8 s. After that it is cancelled and forcibly destroyed.
                    if (SystemClock.elapsedRealtime() >= limit) {
                        // The terminal loop below still owns process cleanup.
                        run.cancel("camera probe deadline");
                        process.destroyForcibly();
                        break;
                    }
                }
                // After a forced destroy it waits in 250 ms steps until the process really exits,
                // so exitValue below cannot throw.
                if (!exited) while (!process.waitFor(250, TimeUnit.MILLISECONDS))
                    run.cancel();
                String status = "log_unavailable; stage_unknown";
                int exitCode = process.exitValue();
                // Cleared so the exception handlers below do not wait on a process that has
                // already exited.
                process = null;
                boolean cleanExit = exitCode == 0;
                boolean proof = false;
                JSONObject cleanup = new JSONObject();
                try {
                    // An unreadable or oversized log leaves proof false, which fails the probe.
                    if (log.isFile() && log.length() <= 65536L) {
                        List<String> lines = Files.readAllLines(log.toPath(),
                                StandardCharsets.UTF_8);
                        for (String line : lines) {
                            // The marker must name this exact destination. A HEALTH_OK line for
                            // another destination does not count.
                            if (line.equals("HEALTH_OK " + destination)) {
                                proof = true;
                            }
                        }
                        status = CameraHealthProbeStatus.summarize(lines,
                                exitCode, healthProbeStatus(lines));
                        cleanup = healthProbeCleanup(lines);
                    }
                    else if (log.length() > 65536L)
                        status = "log_too_large; stage_unknown";
                } catch (IOException ignored) {}
                // Counts fully passed probes. The count is later passed to
                // deferHealthyFactoryRetry when a cancelled run is settled.
                if (cleanExit && proof) run.passedProbes++;
                try {
                    JSONObject exit = new JSONObject()
                            .put("camera", destination)
                            .put("exitCode", exitCode)
                            .put("healthMarker", proof)
                            .put("cancelled", run.cancelled)
                            .put("status", status);
                    for (String key : new String[] {"stopRc", "closeRc", "uninitializeRc"}) {
                        if (cleanup.has(key)) exit.put(key, cleanup.getInt(key));
                    }
                    CameraDiagnosticJournal.noteHealth(appContext,
                            run.revision, run.boot, run.generation,
                            "health_probe_exit", exit);
                } catch (Exception ignored) {}
                // Removes the shared-memory file, the log and the stop file, and clears the stop
                // path so cancel() no longer targets it.
                shm.delete();
                log.delete();
                run.stop.delete();
                run.stop = null;
                // Any cancellation, non-zero exit or missing marker ends the sequence as
                // unhealthy.
                if (run.cancelled || !cleanExit || !proof) {
                    healthy = false;
                    break;
                }
            }
            // Media faults also need a verified encode before the fault may clear.
            if (healthy && run.encodeRequired) {
                // The result is kept on the run so recover receives it during settling.
                run.encodeVerified = encodedPair(appContext, run);
                healthy = run.encodeVerified;
            }
        } catch (Exception e) {
            // Exception path: the run is cancelled, a running helper gets up to 8 s to exit before
            // being forced, and the run is then marked finished and unhealthy.
            run.cancel("health exception: " + e.getClass().getSimpleName());
            if (process != null) {
                run.cancel();
                try {
                    if (!process.waitFor(8000, TimeUnit.MILLISECONDS)) {
                        process.destroyForcibly();
                    }
                    while (!process.waitFor(250, TimeUnit.MILLISECONDS)) {
                        run.cancel();
                    }
                } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; }
            }
            // The stop file that cancel created is removed, so a later probe does not meet it.
            if (run.stop != null) run.stop.delete();
            CameraCoordinator.endHealth();
            run.healthy = false;
            run.finished = true;
            return;
        } catch (Throwable e) {
            // Errors use the same process cleanup, then record the health reached so far and
            // rethrow on the worker thread.
            if (process != null) {
                run.cancel();
                try {
                    if (!process.waitFor(8000, TimeUnit.MILLISECONDS)) {
                        process.destroyForcibly();
                    }
                    while (!process.waitFor(250, TimeUnit.MILLISECONDS)) {
                        run.cancel();
                    }
                } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); return; }
            }
            CameraCoordinator.endHealth();
            run.healthy = healthy && !run.cancelled;
            run.finished = true;
            throw e;
        }
        // Normal end: the health slot is released before finished is published to poll.
        CameraCoordinator.endHealth();
        run.healthy = healthy && !run.cancelled;
        run.finished = true;
    }

    /**
     * One recovery attempt. Its identity fields are fixed at start; the volatile fields are shared
     * between the worker thread and the polling thread. waitingForLocks is touched only from
     * synchronized poll.
     */
    private static final class Run {
        final long revision;
        final int boot;
        final long began;
        final long session;
        final long generation;
        final boolean encodeRequired;
        final int[] cameras;
        /**
         * Once set, cancelled is never reset for this run.
         */
        volatile boolean cancelled;
        volatile boolean healthy;
        volatile boolean encodeVerified;
        volatile boolean finished;
        volatile boolean factoryRetryDisqualified;
        /**
         * Only the worker increments this count.
         */
        volatile int passedProbes;
        /**
         * The stop file for the probe currently running, or null between probes.
         */
        volatile File stop;
        /**
         * The reason of the first cancel call that gave one; empty until then.
         */
        volatile String cancellation = "";
        boolean waitingForLocks;

        Run(long revision, int boot, long began, long session,
            long generation, boolean encodeRequired, int[] cameras) {
            this.revision = revision;
            this.boot = boot;
            this.began = began;
            this.session = session;
            this.generation = generation;
            this.encodeRequired = encodeRequired;
            this.cameras = cameras == null ? null : cameras.clone();
        }

        /**
         * Synchronized so that the first reason wins even when the worker and poll cancel at the
         * same moment. Any non-factory reason permanently sets factoryRetryDisqualified.
         */
        synchronized void cancel(String reason) {
            // Any non-factory reason disqualifies the factory-only retry.
            if (!CameraRecoveryPolicy.factoryCancellation(reason)) {
                factoryRetryDisqualified = true;
            }
            if (!cancelled) {
                cancellation = reason;
                Log.i("SharkSightHealth", "Recovery cancelled: " + reason);
            }
            cancel();
        }

        /**
         * Safe to call repeatedly. It marks the run cancelled and creates the stop file if a probe
         * has published one; if the file already exists, createNewFile leaves it as is.
         */
        void cancel() {
            cancelled = true;
            File file = stop;
            if (file != null) {
                try { file.createNewFile(); }
                catch (IOException ignored) {}
            }
        }
    }
}
