/*
 * Start only when auto-drive is enabled and no update has paused recording.
 */
package com.mivevia.sharkeye;

/** Decides whether a wake check should start the recorder. */
final class WakeAlarmPolicy {
    private WakeAlarmPolicy() {}

    static boolean shouldStart(boolean autoDriveEnabled, boolean updatePaused) {
        return autoDriveEnabled && !updatePaused;
    }
}
