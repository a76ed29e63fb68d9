/*
 * Decides for each retained file whether cleanup must keep it. Files named PROTECTED-*.mp4 always
 * count as incident footage. Camera segment names are parsed for a camera id and a start time,
 * which are compared against the incident lock window and the live recording. Names matching
 * neither pattern are left to cleanup.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies a retained recording for cleanup: 1 for protected incident
 * footage, 2 for files that must not be touched now, 0 otherwise.
 */
final class RecordingCleanupProtection {
    static final long CLEANUP_BATCH_BYTES = 1_000_000_000L;

    private static final long INCIDENT_WINDOW_MS = 180_000L;
    private static final Pattern CAMERA =
            Pattern.compile("camera-([04589])-([1-9][0-9]{0,15})-(?:flat|raw)\\.mp4");

    private RecordingCleanupProtection() {}

    static int classify(File retainedFile,
                        boolean liveRecordingKnown,
                        long liveEpochMs,
                        int[] liveCameraIds,
                        long lockFromMs,
                        long lockUntilMs) {
        if (retainedFile == null) return 2;
        String name = retainedFile.getName();
        if (name.startsWith("PROTECTED-") && name.toLowerCase(Locale.US).endsWith(".mp4"))
            return 1;

        Matcher cameraMatch = CAMERA.matcher(name);
        if (!cameraMatch.matches()) return 0;
        int cameraId;
        long startMs;
        try {
            cameraId = Integer.parseInt(cameraMatch.group(1));
            startMs = Long.parseLong(cameraMatch.group(2));
        } catch (RuntimeException corrupt) {
            // A name that cannot be parsed is held back with 2 rather than offered for deletion.
            return 2;
        }

        // A segment counts as incident footage if it started no later than the lock window's end
        // and no more than 180 s before its start. For example, a window from 1,000,000 keeps a
        // start of 820,000 but not 819,999. The MAX_VALUE check stops the addition from
        // overflowing.
        if (lockFromMs > 0 && lockUntilMs >= lockFromMs
                && startMs <= lockUntilMs
                && startMs <= Long.MAX_VALUE - INCIDENT_WINDOW_MS
                && startMs + INCIDENT_WINDOW_MS >= lockFromMs) {
            return 1;
        }
        // Segments that started at or after the live recording's start, for a camera it is
        // writing, may still be in use and must not be touched.
        if (liveRecordingKnown && liveEpochMs > 0
                && startMs >= liveEpochMs
                && selected(cameraId, liveCameraIds)) {
            return 2;
        }
        return 0;
    }

    private static boolean selected(int cameraId, int[] cameraIds) {
        if (cameraIds == null) return false;
        for (int id : cameraIds) if (id == cameraId) return true;
        return false;
    }
}
