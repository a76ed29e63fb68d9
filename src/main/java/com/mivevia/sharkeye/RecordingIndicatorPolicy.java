/*
 * Turns recording pipeline state into the indicator text. It is empty when the indicator is forced
 * off, unpaired or in the camera view state. It says "Recording" only when every stage is
 * confirmed and the camera files are fresh, and otherwise "Stopped", "Starting" or "Recording
 * unavailable". The two overloads differ only in how freshness is given: fixed front/rear ages, or
 * an array of one to four ages.
 */
package com.mivevia.sharkeye;

/** Decides the recording indicator label. */
final class RecordingIndicatorPolicy {
    static String label(boolean active, String innerTruth, boolean generationOpen,
                        boolean writerReady, boolean finalizerAccepted,
                        boolean audioBound, long frontAge, long rearAge,
                        boolean paired, boolean forced) {
        if (forced || !paired || "BYD CAMERA".equals(innerTruth)) return "";
        // Fresh means an age in [0, 3500) ms. The rear age is checked only when audioBound is set.
        if (active && "RECORDING".equals(innerTruth) && generationOpen
                && writerReady && finalizerAccepted && paired && !forced
                && frontAge >= 0 && frontAge < 3500L
                && (!audioBound || (rearAge >= 0
                && rearAge < 3500L))) {
            return "Recording";
        }
        if (!active) return "Stopped";
        // When active but not confirmed, states that are still progressing read as Starting,
        // including RECORDING itself with stale files.
        return recordingCommandStarting(innerTruth) ? "Starting" : "Recording unavailable";
    }

    static String label(boolean active, String innerTruth, boolean generationOpen,
                        boolean writerReady, boolean finalizerAccepted,
                        long[] cameraAgesMs, boolean paired, boolean forced) {
        if (forced || !paired || "BYD CAMERA".equals(innerTruth)) return "";
        // A null, empty or over-length array never counts as fresh, so this overload can report
        // Recording only with one to four ages.
        boolean allFresh = cameraAgesMs != null && cameraAgesMs.length >= 1
                && cameraAgesMs.length <= 4;
        if (allFresh) for (long age : cameraAgesMs)
            if (age < 0 || age >= 3500L) {
                allFresh = false;
                break;
            }
        if (active && "RECORDING".equals(innerTruth) && generationOpen
                && writerReady && finalizerAccepted && allFresh) return "Recording";
        if (!active) return "Stopped";
        return recordingCommandStarting(innerTruth) ? "Starting" : "Recording unavailable";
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
