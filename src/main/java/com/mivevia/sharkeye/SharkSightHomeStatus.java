/*
 * Turns recorder and camera flags plus a recorder state string into short tile words, detail
 * sentences and accessibility text for the home screen. tile is the core decision, previewTile
 * feeds it a camera view's flags, and detail and accessibility build user-facing text. All
 * comparisons are exact string matches, so an unknown state drops to the final fallback of each
 * method.
 */
package com.mivevia.sharkeye;

import java.util.Locale;

final class SharkSightHomeStatus {
    private SharkSightHomeStatus() {
    }

    /**
     * True for any state outside the listed busy or blocking states, including null, since the
     * literal is the receiver of equals.
     */
    static boolean previewPermitted(String state) {
        return !"RECORDING".equals(state)
                && !"UPDATING".equals(state)
                && !"SENTRY ACTIVE".equals(state)
                && !"SLEEPING".equals(state)
                && !"CAMERA WAKING".equals(state)
                && !"SAVING".equals(state)
                && !"STOPPING".equals(state)
                && !"BYD CAMERA".equals(state);
    }

    /**
     * The order of checks sets the outcome: a live preview beats everything, then "RECORDING",
     * then states that block the camera. surfaces and fatal are not read.
     */
    static String tile(boolean ready, boolean recorderHealthy, boolean streaming,
                       int surfaces, boolean fatal, boolean transitionActive,
                       String state) {
        boolean preview = ready && recorderHealthy && streaming
                && !transitionActive && previewPermitted(state);
        if (preview) return "LIVE";
        if ("RECORDING".equals(state)) return "RECORDING";
        // An active transition gives "UNAVAILABLE" even when state is "RECORDING", because the
        // recording check above comes first.
        if (transitionActive || "BYD CAMERA".equals(state)
                || "UPDATING".equals(state)
                || "SENTRY ACTIVE".equals(state)
                || "SLEEPING".equals(state)
                || "SAVING".equals(state)
                || "STOPPING".equals(state)) return "UNAVAILABLE";
        // A healthy recorder that is stopped reports "STARTING"; other non-blocking states report
        // "RECONNECTING".
        if (recorderHealthy && "STOPPED".equals(state)) return "STARTING";
        if (recorderHealthy && previewPermitted(state)) return "RECONNECTING";
        // Reached when the recorder is unhealthy, or for "CAMERA WAKING", which previewPermitted
        // blocks but the list above does not.
        return "UNAVAILABLE";
    }

    /**
     * recoveryRequired overrides every state; otherwise the first exact match picks the sentence.
     */
    static String detail(String state, boolean recoveryRequired) {
        if (recoveryRequired) return "Camera recovery required";
        if ("STARTING".equals(state)) return "Camera admission in progress";
        if ("RECORDING".equals(state)) return "Live preview paused while recording";
        if ("SAVING".equals(state) || "STOPPING".equals(state)) {
            return "Finishing current recordings";
        }
        if ("SLEEPING".equals(state)) return "Head-unit sleep drain active";
        if ("CAMERA WAKING".equals(state)) return "Waiting for camera admission";
        if ("UPDATING".equals(state)) return "Update in progress · cameras released";
        if ("SENTRY ACTIVE".equals(state)) return "Parked recording mode active";
        if ("BYD CAMERA".equals(state)) return "Factory camera has priority";
        if ("CAMERA UNAVAILABLE".equals(state)) return "Camera preview unavailable";
        if ("CHECKING STORAGE".equals(state)) return "Checking recording storage";
        if ("STORAGE FULL".equals(state)) return "Recording storage is full";
        if ("STORAGE UNAVAILABLE".equals(state)) return "Recording storage unavailable";
        if ("CHECKING CAMERAS".equals(state)) return "Checking unavailable cameras";
        if ("CAMERA LOADING…".equals(state)) return "Restarting cameras";
        if ("STOPPED".equals(state)) return "Recording stopped · Live preview available";
        return "Recorder state · " + RecordingStatusText.display(state);
    }

    /**
     * Maps the arguments onto tile with ready fixed true, visible as recorder health and
     * hardwareActive as streaming, and never fatal.
     */
    static String previewTile(boolean visible, boolean hardwareActive, int surfaces,
                              boolean transitionActive, String state,
                              boolean cameraVerified) {
        String candidate = tile(true, visible, hardwareActive, surfaces,
                false, transitionActive, state);
        // A camera that is verified but has no active hardware gets "UNAVAILABLE" instead of
        // "RECONNECTING"; for example visible, inactive, state "STOPPED" still yields "STARTING".
        return cameraVerified && !hardwareActive && "RECONNECTING".equals(candidate)
                ? "UNAVAILABLE" : candidate;
    }

    /**
     * For example ("Front", "LIVE") returns "Front camera, live".
     */
    static String accessibility(String camera, String tile) {
        return camera + " camera, " + tile.toLowerCase(Locale.US);
    }
}
