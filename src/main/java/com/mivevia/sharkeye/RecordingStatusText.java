/*
 * Maps recorder and camera-recovery conditions to short uppercase status strings, and turns those
 * statuses into text for the user. recoveryStatus picks one of four statuses. pauseNotice expands
 * that status into a two-line notice, and display rewrites the fault status as the
 * recovery-required message.
 */
package com.mivevia.sharkeye;

final class RecordingStatusText {
    static final String RECOVERY_REQUIRED = "Camera recovery required";

    static String display(String rawState) {
        if ("CAMERA LOADING\u2026".equals(rawState)) return "CAMERA LOADING\u2026";
        if ("CAMERA FAULT \u2014 PAUSED".equals(rawState)) return RECOVERY_REQUIRED;
        return rawState;
    }

    /**
     * "error" depends on whether cameras are still expected, and any other state, null included,
     * reads as "STARTING".
     */
    static String startStatus(String recorderState, boolean awaitingCameras) {
        if ("finalizing".equals(recorderState)) return "SAVING";
        if ("stopping".equals(recorderState)) return "STOPPING";
        if ("error".equals(recorderState)) {
            return awaitingCameras ? "CAMERA LOADING\u2026" : RECOVERY_REQUIRED;
        }
        return "STARTING";
    }

    static String recoveryStatus(boolean healthCheckActive, boolean recoveryEligible,
                                 String interruptedRecovery, boolean factoryOwned) {
        // Precedence is factory ownership, then a running camera health check, then loading,
        // which needs eligible recovery and one of two interrupted-recovery statuses. Everything
        // else is a paused fault.
        if (factoryOwned) return "BYD CAMERA";
        if (healthCheckActive) return "CHECKING CAMERAS";
        return recoveryEligible && ("check_available".equals(interruptedRecovery)
                || "retired_quiet_wait".equals(interruptedRecovery))
                ? "CAMERA LOADING\u2026" : "CAMERA FAULT \u2014 PAUSED";
    }

    /**
     * Text before the newline is the heading. Any unrecognised status, the fault status included,
     * gets the recovery-required notice.
     */
    static String pauseNotice(String status) {
        if ("CHECKING CAMERAS".equals(status)) {
            return "Checking cameras\nRecording will restart after the checks pass.";
        }
        if ("CAMERA LOADING\u2026".equals(status)) {
            return "Restarting cameras\nRecording remains stopped during automatic recovery.";
        }
        if ("BYD CAMERA".equals(status)) {
            return "Recording stopped\nWaiting for the factory cameras to finish.";
        }
        return "Camera recovery required\nOpen recovery help while parked; no check repeats "
                + "without new bounded evidence.";
    }
}
