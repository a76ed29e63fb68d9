/*
 * Records the stage a recovery start reached as one space-separated line, written atomically to
 * recovery-start-v1 under the external capture directory. Each call also gathers the boot, the
 * revision and two status codes from other components. Invalid input or any failure skips the
 * write.
 */
package com.mivevia.sharkeye;

import android.content.Context;

import com.mivevia.sharkeye.sentry.CameraCoordinator;

import java.io.File;

/**
 * Diagnostic-only record of the stage reached by a recovery start.
 */
final class CameraRecoveryStartTrace {

    private static final String[] STAGES = {
        "active",
        "blocked_prerequisite",
        "blocked_grant",
        "stable_begin",
        "stable_wait",
        "lock_wait",
        "lock_busy",
        "coordinator_busy",
        "begin_rejected",
        "identity_rejected",
        "selection_rejected",
        "started"
    };

    private CameraRecoveryStartTrace() {}

    static void note(Context context, String stage, long nowMs,
            boolean prerequisite, boolean grant,
            long outageStartMs) {
        // Only stages listed in STAGES are written.
        if (context == null || !accepted(stage) || nowMs < 0L) return;
        try {
            File capture = context.getExternalFilesDir("capture");
            if (capture == null) return;
            // -1 marks an unknown outage start or a clock behind it; otherwise the value is capped
            // at 60000 ms.
            long elapsed = outageStartMs < 0L || nowMs < outageStartMs
                    ? -1L : Math.min(60_000L, nowMs - outageStartMs);
            String manual = CameraFaultGate.manualStartBlockCode(
                    context, nowMs);
            String health = CameraCoordinator.lastHealthStartCode();
            // Both codes must be short lowercase tokens, so each one stays a single field. A null
            // code throws here and is swallowed by the catch.
            if (!manual.matches("[a-z_]{1,40}")
                    || !health.matches("[a-z_]{1,40}")) return;
            String line = "SHARK_RECOVERY_START_V1 "
                    + CameraBoot.read(context) + ' '
                    + CameraFaultGate.revision(context) + ' ' + nowMs
                    + ' ' + stage + ' ' + (prerequisite ? 1 : 0) + ' '
                    + (grant ? 1 : 0) + ' ' + elapsed + ' ' + manual
                    + ' ' + health + '\n';
            CameraSignalFiles.writeAtomic(capture,
                    "recovery-start-v1", line);
        } catch (Exception ignored) {}
    }

    private static boolean accepted(String stage) {
        for (String candidate : STAGES) {
            if (candidate.equals(stage)) return true;
        }
        return false;
    }
}
