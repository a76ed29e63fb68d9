/*
 * The camera fault pause. trip stores a fault under a new, higher revision in preferences
 * "sharksight" (camera_fault_*), writes the fault marker, journals the fault and asks the running
 * capture to stop; while paused, recording, previews and other camera owners stay away. A health
 * check (CameraHealthRecovery) starts only from a live request: the automatic one queued when the
 * faulted workers are first seen retired in this boot (again after a verified wake, or after a
 * healthy check that factory cameras interrupted), or a manual one tied to the marker snapshot.
 * Either waits for the retired quiet window. beginTest consumes the request and records the
 * attempt; recover lifts the pause only for that exact attempt. After a process start that finds
 * this boot's recording marker alone, paused also holds until the bridge proves that recording
 * active or the quiet window passes. Elapsed times are SystemClock.elapsedRealtime values.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

public final class CameraFaultGate {
    private static final String P = "camera_fault_";
    private static final String MANUAL = "camera_fault_manual_";
    private static final String AUTO = "camera_fault_auto_followup_";
    private static final long QUIET = CameraRecoveryPolicy.RETIRED_QUIET_MS;
    private static volatile boolean startupChecked;
    /** Elapsed start of the startup check, or -1 when none is open. */
    private static volatile long startupSince = -1L;

    private CameraFaultGate() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
    }

    private static boolean faulted(SharedPreferences p) {
        return p.getBoolean(P + "paused", false);
    }

    public static boolean paused(Context context) {
        if (faulted(prefs(context))) return true;
        if (!startupChecked) checkStartup(context);
        long since = startupSince;
        if (since < 0L) return false;
        long now = SystemClock.elapsedRealtime();
        if (now >= since && now - since <= QUIET) return true;
        startupSince = -1L;
        return false;
    }

    private static synchronized void checkStartup(Context context) {
        if (startupChecked) return;
        if (CameraFaultFiles.loneRecordingForBoot(context, CameraBoot.read(context))) {
            startupSince = SystemClock.elapsedRealtime();
        }
        startupChecked = true;
    }

    /** Paused only by the startup check, not by a stored fault. */
    static boolean startupStabilizing(Context context) {
        return paused(context) && !faulted(prefs(context));
    }

    /** An accepted, advancing recording of this boot ends the startup check. */
    static void acceptActiveRecording(Context context, int boot, long session, boolean accepted) {
        if (accepted && session > 0L && boot >= 0 && boot == CameraBoot.read(context)) {
            startupSince = -1L;
        }
    }

    static long revision(Context context) {
        return prefs(context).getLong(P + "revision", 0L);
    }

    static long faultSession(Context context) {
        return prefs(context).getLong(P + "session", 0L);
    }

    static String reason(Context context) {
        return prefs(context).getString(P + "reason", "");
    }

    static boolean mediaRecoveryReason(String reason) {
        return "encoded_progress_stalled".equals(reason) || "recording_save_failed".equals(reason);
    }

    /** The bridge session of the last bridge trip, or -1. */
    static long acknowledged(Context context) {
        return prefs(context).getLong(P + "acknowledged", -1L);
    }

    static boolean recentClearedReplay(Context context, String failure, long session, long now) {
        SharedPreferences p = prefs(context);
        long at = p.getLong(P + "cleared_elapsed", -1L);
        return failure != null && !failure.isEmpty()
                && failure.equals(p.getString(P + "cleared_reason", null))
                && session == p.getLong(P + "cleared_session", -1L)
                && at >= 0L && now >= at && now - at <= QUIET;
    }

    static void trip(Context context, String reason, long session) {
        trip(context, reason, session, null, false);
    }

    static void trip(Context context, String failure, long session, int[] cameras,
            int failureCamera, int failureMask) {
        trip(context, failure, session, cameras, true);
    }

    private static void trip(Context context, String reason, long session, int[] cameras,
            boolean bridge) {
        int boot = CameraBoot.read(context);
        long revision;
        synchronized (CameraFaultGate.class) {
            SharedPreferences p = prefs(context);
            revision = Math.max(0L, p.getLong(P + "revision", 0L)) + 1L;
            // The marker comes first, so the observation time lies at or after its mtime.
            CameraFaultFiles.ensure(context, boot);
            StringBuilder ids = new StringBuilder();
            for (int i = 0; cameras != null && i < cameras.length; i++) {
                ids.append(i == 0 ? "" : ",").append(cameras[i]);
            }
            SharedPreferences.Editor editor = p.edit().putBoolean(P + "paused", true)
                    .putLong(P + "revision", revision)
                    .putString(P + "reason", reason == null ? "" : reason)
                    .putLong(P + "session", session).putLong(P + "boot", boot)
                    .putLong(P + "observed_at", System.currentTimeMillis())
                    .putString(P + "cameras", ids.toString());
            if (bridge) editor.putLong(P + "acknowledged", session);
            editor.commit();
            startupSince = -1L;
        }
        CameraDiagnosticJournal.fault(context, reason, session, revision, false);
        DriveLoopService.requestStopNow(context, "camera_fault");
    }

    /** The cameras stored with this revision's fault: 1 to 4 distinct ids of 4, 5, 8 and 9. */
    static int[] encodedRecoveryCameras(Context context, long revision) {
        SharedPreferences p = prefs(context);
        String ids = p.getString(P + "cameras", "");
        if (revision <= 0L || revision != p.getLong(P + "revision", 0L)
                || !ids.matches("[4589](,[4589]){0,3}")) return null;
        String[] parts = ids.split(",");
        int[] cameras = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            cameras[i] = Integer.parseInt(parts[i]);
            for (int j = 0; j < i; j++) if (cameras[j] == cameras[i]) return null;
        }
        return cameras;
    }

    static int attemptBoot(Context context, long revision) {
        SharedPreferences p = prefs(context);
        return revision > 0L && p.getLong(P + "attempt", -1L) == revision
                ? (int) p.getLong(P + "attempt_boot", -1L) : -1;
    }

    static long attemptGeneration(Context context, long revision) {
        SharedPreferences p = prefs(context);
        return revision > 0L && p.getLong(P + "attempt", -1L) == revision
                ? p.getLong(P + "attempt_generation", -1L) : -1L;
    }

    private static boolean retired(SharedPreferences p, long revision, int boot, long session) {
        return revision > 0L && p.getLong(P + "retired_revision", -1L) == revision
                && p.getLong(P + "retired_boot", -1L) == boot
                && p.getLong(P + "retired_session", -1L) == session;
    }

    /** check_available, or what the check waits for. */
    static String interruptedRecoveryStatus(Context context, long now) {
        SharedPreferences p = prefs(context);
        if (!faulted(p)) return "check_available";
        long revision = p.getLong(P + "revision", 0L);
        int boot = CameraBoot.read(context);
        if (now < QUIET) return "boot_quiet_wait";
        // The guarded native reacquire gets one check per boot.
        if ("camera_reacquire_exhausted".equals(p.getString(P + "reason", ""))
                && p.getLong(P + "attempt", -1L) == revision
                && p.getLong(P + "attempt_boot", -1L) == boot) return "native_reacquire_policy";
        if (!retired(p, revision, boot, p.getLong(P + "session", 0L))) {
            return "waiting_for_retirement";
        }
        long at = p.getLong(P + "retired_elapsed", -1L);
        return now >= at && now - at >= QUIET ? "check_available" : "retired_quiet_wait";
    }

    /** True when the request under prefix is for this fault, unconsumed and inside its window. */
    private static boolean pending(SharedPreferences p, String prefix, long now, int boot) {
        long requested = p.getLong(prefix + "requested_elapsed", -1L);
        return p.getLong(prefix + "generation", -1L) > p.getLong(prefix + "consumed_generation", -1L)
                && p.getLong(prefix + "revision", -1L) == p.getLong(P + "revision", 0L)
                && p.getLong(prefix + "boot", -1L) == boot
                && p.getLong(prefix + "session", -1L) == p.getLong(P + "session", 0L)
                && (MANUAL.equals(prefix) ? CameraManualRetryPolicy.within(requested, now)
                        : CameraAutomaticRetryPolicy.within(requested, now));
    }

    /** A pending request that CameraRecoveryPolicy.mayTest admits for a new attempt. */
    private static boolean granted(SharedPreferences p, String prefix, long now, int boot) {
        return pending(p, prefix, now, boot) && CameraRecoveryPolicy.mayTest(true,
                (int) Math.max(0L, p.getLong(prefix + "consumed_generation", 0L)),
                (int) p.getLong(prefix + "generation", -1L), p.getLong(P + "revision", 0L),
                p.getLong(P + "attempt", -1L), p.getLong(P + "attempt_generation", -1L),
                now - p.getLong(P + "retired_elapsed", now));
    }

    static boolean canTest(Context context, long now) {
        SharedPreferences p = prefs(context);
        int boot = CameraBoot.read(context);
        return faulted(p) && "check_available".equals(interruptedRecoveryStatus(context, now))
                && (granted(p, MANUAL, now, boot) || granted(p, AUTO, now, boot));
    }

    static boolean recoveryRequestPending(Context context, long now) {
        SharedPreferences p = prefs(context);
        int boot = CameraBoot.read(context);
        return faulted(p) && (pending(p, MANUAL, now, boot) || pending(p, AUTO, now, boot));
    }

    /** Writes a new request generation under prefix and opens its timing record. */
    private static boolean request(Context context, SharedPreferences p, String prefix,
            int boot, long now, String snapshot) {
        long revision = p.getLong(P + "revision", 0L);
        long session = p.getLong(P + "session", 0L);
        long generation = p.getLong(P + "generation", 0L) + 1L;
        SharedPreferences.Editor editor = p.edit().putLong(P + "generation", generation)
                .putLong(prefix + "revision", revision).putLong(prefix + "boot", boot)
                .putLong(prefix + "session", session).putLong(prefix + "generation", generation)
                .putLong(prefix + "requested_elapsed", now);
        if (snapshot != null) editor.putString(prefix + "snapshot", snapshot).remove(prefix + "outcome");
        if (!editor.commit()) return false;
        CameraRecoveryTiming.requested(context, snapshot != null ? "manual" : "automatic", boot,
                revision, session, generation, now);
        return true;
    }

    private static boolean cancelled(String verdict) {
        return verdict.startsWith("check cancelled") || verdict.startsWith("healthy check interrupted");
    }

    static String manualCheckStatus(Context context, long now) {
        SharedPreferences p = prefs(context);
        int boot = CameraBoot.read(context);
        long generation = p.getLong(MANUAL + "generation", -1L);
        if (pending(p, MANUAL, now, boot)) return "pending";
        if (p.getLong(P + "attempt", -1L) == p.getLong(P + "revision", 0L)
                && p.getLong(P + "attempt_boot", -1L) == boot) {
            String verdict = p.getString(P + "recovery_outcome", "");
            // An attempt without a verdict runs at most HEALTH_CLEAR_MS; a verdict starts the
            // quiet cooldown.
            long at = p.getLong(verdict.isEmpty() ? P + "attempt_began" : P + "outcome_elapsed", -1L);
            boolean recent = at >= 0L && now >= at && now - at
                    <= (verdict.isEmpty() ? CameraRecoveryPolicy.HEALTH_CLEAR_MS : QUIET);
            if (verdict.isEmpty()) return recent ? "running" : "consumed";
            if (recent) return cancelled(verdict) ? "cancelled" : "cooldown";
        }
        if (generation > p.getLong(MANUAL + "consumed_generation", -1L)
                && p.getLong(MANUAL + "revision", -1L) == p.getLong(P + "revision", 0L)
                && p.getLong(P + "attempt_generation", -1L) < generation) return "expired";
        String recovery = interruptedRecoveryStatus(context, now);
        return "check_available".equals(recovery) ? "retry_available" : recovery;
    }

    static String manualStartBlockCode(Context context, long now) {
        if (!paused(context)) return "not_paused";
        String status = manualCheckStatus(context, now);
        return "pending".equals(status) ? "none" : status;
    }

    /** A manual request, taken under the recovery locks, for the fault session. */
    static synchronized boolean requestManualCheck(Context context, long session, long now,
            boolean locksHeld) {
        SharedPreferences p = prefs(context);
        if (!locksHeld || !faulted(p) || session != p.getLong(P + "session", 0L)) return false;
        String status = manualCheckStatus(context, now);
        String snapshot = CameraManualRetryPolicy.snapshot(context, (int) p.getLong(P + "boot", -1L));
        return ("retry_available".equals(status) || "expired".equals(status)
                || "consumed".equals(status)) && !snapshot.isEmpty()
                && request(context, p, MANUAL, CameraBoot.read(context), now, snapshot);
    }

    /** Consumes the granted request and records the attempt; -1 when refused. */
    static synchronized long beginTest(Context context, long now) {
        if (!canTest(context, now)) return -1L;
        SharedPreferences p = prefs(context);
        int boot = CameraBoot.read(context);
        long revision = p.getLong(P + "revision", 0L);
        long session = p.getLong(P + "session", 0L);
        boolean manual = granted(p, MANUAL, now, boot);
        String prefix = manual ? MANUAL : AUTO;
        long generation = p.getLong(prefix + "generation", -1L);
        CameraRecoveryTiming.beginEntered(context, boot, revision, session, generation, now);
        SharedPreferences.Editor editor = p.edit().putLong(prefix + "consumed_generation", generation);
        // A manual request holds only for the marker state it was made in.
        if (manual && !p.getString(MANUAL + "snapshot", "").equals(CameraManualRetryPolicy
                .snapshot(context, (int) p.getLong(P + "boot", -1L)))) {
            editor.putString(MANUAL + "outcome", "rejected").commit();
            CameraRecoveryTiming.beginResult(context, boot, revision, session, generation, now,
                    "rejected");
            return -1L;
        }
        boolean written = editor.putLong(P + "attempt", revision).putLong(P + "attempt_boot", boot)
                .putLong(P + "attempt_session", session)
                .putLong(P + "attempt_generation", generation).putLong(P + "attempt_began", now)
                .putString(P + "attempt_route", manual ? "manual" : "automatic")
                .remove(P + "recovery_outcome").remove(P + "outcome_elapsed").commit();
        CameraRecoveryTiming.beginResult(context, boot, revision, session, generation, now,
                written ? "started" : "state_write_failed");
        return written ? revision : -1L;
    }

    private static boolean attempt(SharedPreferences p, long revision, int boot, long generation) {
        long session = p.getLong(P + "session", 0L);
        return revision > 0L && generation > 0L && faulted(p)
                && p.getLong(P + "revision", 0L) == revision
                && p.getLong(P + "attempt", -1L) == revision
                && p.getLong(P + "attempt_boot", -1L) == boot
                && p.getLong(P + "attempt_session", -1L) == session
                && p.getLong(P + "attempt_generation", -1L) == generation;
    }

    static synchronized boolean recover(Context context, long revision, int boot, long session,
            long generation, boolean encodeVerified) {
        SharedPreferences p = prefs(context);
        String reason = p.getString(P + "reason", "");
        if (!attempt(p, revision, boot, generation) || session != p.getLong(P + "session", 0L)
                || boot != CameraBoot.read(context)
                || mediaRecoveryReason(reason) && !encodeVerified
                || !CameraFaultFiles.clear(context)) return false;
        long now = SystemClock.elapsedRealtime();
        SharedPreferences.Editor editor = p.edit().putBoolean(P + "paused", false)
                .putString(P + "cleared_reason", reason).putLong(P + "cleared_session", session)
                .putLong(P + "cleared_elapsed", now).putString(P + "recovery_outcome", "verified")
                .putLong(P + "outcome_elapsed", now);
        if ("manual".equals(p.getString(P + "attempt_route", ""))) {
            editor.putString(MANUAL + "outcome", "verified");
        }
        if (!editor.commit()) return false;
        CameraRecoveryTiming.finalOutcome(context, boot, revision, generation, now, "verified");
        return true;
    }

    /** Records the verdict of an attempt that did not clear the fault. */
    static synchronized void outcome(Context context, long revision, int boot, String verdict) {
        SharedPreferences p = prefs(context);
        if (verdict == null || p.getLong(P + "attempt", -1L) != revision
                || p.getLong(P + "attempt_boot", -1L) != boot) return;
        long now = SystemClock.elapsedRealtime();
        String token = cancelled(verdict) ? "cancelled" : "failed";
        SharedPreferences.Editor editor = p.edit().putString(P + "recovery_outcome", verdict)
                .putLong(P + "outcome_elapsed", now);
        if ("manual".equals(p.getString(P + "attempt_route", ""))) {
            editor.putString(MANUAL + "outcome", token);
        }
        editor.commit();
        CameraRecoveryTiming.finalOutcome(context, boot, revision,
                p.getLong(P + "attempt_generation", -1L), now, token);
    }

    /** Queues a fresh automatic check for a healthy attempt that factory cameras interrupted. */
    static synchronized boolean deferHealthyFactoryRetry(Context context, long revision, int boot,
            long generation, int passedProbes, long began, long now, String reason) {
        SharedPreferences p = prefs(context);
        return attempt(p, revision, boot, generation) && boot == CameraBoot.read(context)
                && CameraRecoveryPolicy.mayDeferHealthyFactoryRetry(passedProbes, began, now, reason)
                && request(context, p, AUTO, boot, now, null);
    }

    /** Marks the recording that the fault interrupted as terminal once previews are quiesced. */
    static synchronized void noteInterruptedRecordingRetired(Context context, boolean quiesced) {
        SharedPreferences p = prefs(context);
        int faultBoot = (int) p.getLong(P + "boot", -1L);
        if (quiesced && faulted(p) && CameraFaultFiles.interruptedRecording(context, faultBoot)) {
            CameraFaultFiles.terminal(context, faultBoot);
        }
    }

    /** Marks an exhausted reacquire terminal once its proof matches the fault. */
    static synchronized void noteReacquireRetired(Context context, boolean quiesced) {
        SharedPreferences p = prefs(context);
        int faultBoot = (int) p.getLong(P + "boot", -1L);
        if (quiesced && faulted(p)
                && "camera_reacquire_exhausted".equals(p.getString(P + "reason", ""))
                && !CameraFaultFiles.reacquireProofStatus(context, faultBoot,
                        p.getLong(P + "session", 0L)).isEmpty()) {
            CameraFaultFiles.terminal(context, faultBoot);
        }
    }

    /** A media fault counts as retired only when its workers exited cleanly. */
    static void noteWorkersRetired(Context context, long session, boolean mediaWorkersRetired,
            int[] cameras, int failureCamera, int failureMask) {
        if (mediaWorkersRetired || !mediaRecoveryReason(reason(context))) {
            noteWorkersRetired(context, session);
        }
    }

    /** The first retirement of the fault session in this boot queues the automatic check. */
    static synchronized void noteWorkersRetired(Context context, long session) {
        SharedPreferences p = prefs(context);
        long revision = p.getLong(P + "revision", 0L);
        int boot = CameraBoot.read(context);
        if (!faulted(p) || boot < 0 || session != p.getLong(P + "session", 0L)
                || retired(p, revision, boot, session)
                || CameraFaultFiles.interruptedRecording(context, (int) p.getLong(P + "boot", -1L)))
            return;
        long now = SystemClock.elapsedRealtime();
        if (p.edit().putLong(P + "retired_revision", revision).putLong(P + "retired_boot", boot)
                .putLong(P + "retired_session", session).putLong(P + "retired_elapsed", now)
                .commit()) {
            request(context, p, AUTO, boot, now, null);
        }
    }

    /** A verified head-unit wake is new evidence: it queues a fresh automatic check. */
    static synchronized void noteVerifiedWake(Context context, int boot) {
        SharedPreferences p = prefs(context);
        if (faulted(p) && boot >= 0 && boot == CameraBoot.read(context)
                && retired(p, p.getLong(P + "revision", 0L), boot, p.getLong(P + "session", 0L))) {
            request(context, p, AUTO, boot, SystemClock.elapsedRealtime(), null);
        }
    }
}
