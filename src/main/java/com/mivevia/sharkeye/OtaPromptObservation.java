/*
 * Maps prompt and installer conditions to a deferral reason by checking them in a fixed priority
 * order and returning the first that applies; an empty string means nothing blocks. The returned
 * codes match the reason set in OtaMilestonePayload.
 */
package com.mivevia.sharkeye;

final class OtaPromptObservation {
    static String deferred(boolean pending, boolean hasFocus, boolean factoryCamera,
            boolean armed, boolean pauseWrite, boolean checking, long now, long until) {
        if (!pending) return "download_pending";
        if (factoryCamera) return "factory_camera";
        if (armed) return "sentry_armed";
        if (pauseWrite) return "install_pause";
        if (!hasFocus) return "window_unfocused";
        if (checking) return "updater_busy";
        if (now < until) return "cooldown";
        return "";
    }

    static String installerDeferred(boolean confirmationAvailable, String preflight,
            boolean launchRefused) {
        if (!confirmationAvailable) return "confirmation_unavailable";
        // A non-empty preflight reason is returned unchanged, ahead of the launch check.
        if (preflight != null && preflight.length() > 0) return preflight;
        if (launchRefused) return "confirmation_launch_failed";
        return "";
    }

    private OtaPromptObservation() {}
}
