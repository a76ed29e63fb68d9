/*
 * Classifies fault reason strings. fatal matches a fixed set by equals, so null or any other
 * string is not fatal, and newFault reports a fatal reason whose session differs from the last
 * acknowledged one.
 */
package com.mivevia.sharkeye;

/** Fault reasons that are treated as fatal camera failures. */
final class CameraFaultPolicy {
    static boolean fatal(String reason) {
        return "camera_reacquire_exhausted".equals(reason)
                || "camera_session_unresolved".equals(reason)
                || "recording_save_failed".equals(reason)
                || "camera_release_failed".equals(reason)
                || "camera_release_timeout".equals(reason)
                || "startup_timeout".equals(reason)
                || "encoded_progress_stalled".equals(reason)
                || "worker_exit".equals(reason)
                || "worker_missing".equals(reason)
                || "progress_pipe_failed".equals(reason)
                || "fork_failed".equals(reason);
    }

    static boolean newFault(String reason, long session, long acknowledgedSession) {
        // A different session, earlier or later, counts as new; an equal one suppresses the
        // repeat.
        return fatal(reason) && session != acknowledgedSession;
    }
}
