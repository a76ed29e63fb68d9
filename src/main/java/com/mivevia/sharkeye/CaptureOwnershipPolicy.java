/*
 * Pure decision functions over a capture status string and a few flags. They decide whether
 * capture is busy, actively recording through media projection, or terminal, whether a new request
 * or update may go ahead, and which preview mode applies. The preview result is WAIT, RAW or
 * SHARED, and the constants are numbered WAIT 0, RAW 1, SHARED 2 rather than in declaration order.
 */
package com.mivevia.sharkeye;

final class CaptureOwnershipPolicy {
    static final int WAIT = 0;
    static final int SHARED = 2;
    static final int RAW = 1;

    private CaptureOwnershipPolicy() {}

    static boolean busy(String status, boolean cameraBound) {
        return cameraBound || "starting".equals(status) || "recording".equals(status)
            || "stopping".equals(status) || "finalizing".equals(status);
    }

    static boolean recording(boolean running, String status, boolean started,
            boolean mediaProjectionCapture) {
        return running && started && mediaProjectionCapture && "recording".equals(status);
    }

    static boolean terminal(String status) {
        return "idle".equals(status) || "complete".equals(status) || "error".equals(status);
    }

    /**
     * busy and terminal cover disjoint statuses. So a request needs a shared source, stable
     * hardware, the flag false, and status idle, complete or error. The updating flag fills busy's
     * cameraBound slot.
     */
    static boolean requestAllowed(boolean sharesCameraSource, String status, boolean updating,
            boolean hardwareUnstable) {
        return sharesCameraSource && !hardwareUnstable && !busy(status, updating) && terminal(status);
    }

    static boolean updateReady(boolean sharedCameraService, String status,
            boolean cameraBound, boolean hardwareUnstable) {
        return requestAllowed(sharedCameraService, status, cameraBound, hardwareUnstable);
    }

    /**
     * Defaults the blocked values to 8 and 5. Without includeRawEnd only 8 is checked, so
     * monotonic 5 then yields RAW.
     */
    static int preview(boolean running, String status, boolean started,
            boolean mediaProjectionCapture, boolean includeRawEnd, boolean hardwareUnstable,
            int monotonic) {
        return preview(running, status, started, mediaProjectionCapture, includeRawEnd,
            hardwareUnstable, monotonic, 8, 5);
    }

    static int preview(boolean running, String status, boolean started,
            boolean mediaProjectionCapture, boolean includeRawEnd, boolean hardwareUnstable,
            int monotonic, int rawStart, int rawEnd) {
        return preview(running, status, started, mediaProjectionCapture, hardwareUnstable,
            monotonic, includeRawEnd ? new int[] {rawStart, rawEnd} : new int[] {rawStart});
    }

    static int preview(boolean running, String status, boolean started,
            boolean mediaProjectionCapture, boolean hardwareUnstable,
            int monotonic, int[] rawRange) {
        if (hardwareUnstable) return WAIT;
        // started fills busy's cameraBound slot, so started true counts as busy even with status
        // "idle". Not recording then yields WAIT.
        if (busy(status, started)) {
            if (!recording(running, status, started, mediaProjectionCapture)) return WAIT;
            if (rawRange != null) {
                // For example: running, started, projection capture, status "recording" and
                // monotonic 8 with the default range gives SHARED. Monotonic 4 gives RAW.
                for (int blocked : rawRange) if (monotonic == blocked) return SHARED;
            }
            return RAW;
        }
        return RAW;
    }
}
