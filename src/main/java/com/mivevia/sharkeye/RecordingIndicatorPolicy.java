/*
 * Turns recording pipeline state into the indicator text. It is empty when the indicator is
 * suppressed, the factory-camera guard is not clear or the status is the factory camera one. It
 * says "Recording" only when every stage is confirmed and the camera files are fresh, and otherwise
 * "Stopped", "Starting" or "Recording unavailable". The two overloads differ only in how freshness
 * is given: fixed front/rear ages, or an array of one to four ages.
 */
package com.mivevia.sharkeye;

/** Decides the recording indicator label. */
final class RecordingIndicatorPolicy {
    static String label(boolean active, String status, boolean fresh,
                        boolean busy, boolean ready,
                        boolean dual, long frontAge, long rearAge,
                        boolean guardClear, boolean suppressed) {
        if (suppressed || !guardClear || "BYD CAMERA".equals(status)) return "";
        // Fresh means an age in [0, 3500) ms. The rear age is checked only when dual is set.
        if (active && "RECORDING".equals(status) && fresh
                && busy && ready && guardClear && !suppressed
                && frontAge >= 0 && frontAge < 3500L
                && (!dual || (rearAge >= 0
                && rearAge < 3500L))) {
            return "Recording";
        }
        if (!active) return "Stopped";
        // When active but not confirmed, states that are still progressing read as Starting,
        // including RECORDING itself with stale files.
        return recordingCommandStarting(status) ? "Starting" : "Recording unavailable";
    }

    static String label(boolean active, String status, boolean fresh,
                        boolean busy, boolean ready,
                        long[] cameraAgesMs, boolean guardClear, boolean suppressed) {
        if (suppressed || !guardClear || "BYD CAMERA".equals(status)) return "";
        // A null, empty or over-length array never counts as fresh, so this overload can report
        // Recording only with one to four ages.
        boolean allFresh = cameraAgesMs != null && cameraAgesMs.length >= 1
                && cameraAgesMs.length <= 4;
        if (allFresh) for (long age : cameraAgesMs)
            if (age < 0 || age >= 3500L) {
                allFresh = false;
                break;
            }
        if (active && "RECORDING".equals(status) && fresh
                && busy && ready && allFresh) return "Recording";
        if (!active) return "Stopped";
        return recordingCommandStarting(status) ? "Starting" : "Recording unavailable";
    }

    private static boolean recordingCommandStarting(String state) {
        return "RECORDING".equals(state) || "STARTING".equals(state)
                || "CAMERA LOADING\u2026".equals(state)
                || "CHECKING CAMERA".equals(state)
                || "CHECKING CAMERAS".equals(state)
                || "SWITCHING CAMERAS".equals(state)
                || "RECOVERING CAMERA".equals(state) || "SAVING".equals(state);
    }
}
