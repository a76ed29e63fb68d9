/*
 * Pure helpers for video playback. fit letterboxes a video into a bounds box, progress and
 * position convert between milliseconds and a 0..1000 seek bar, and time formats position and
 * duration as mm:ss.
 */
package com.mivevia.sharkeye;

import java.util.Locale;

/** Pure playback geometry and time formatting. */
final class RecordingPlaybackLayout {
    static final int PROGRESS_MAX = 1000;

    private RecordingPlaybackLayout() {}

    /** Aspect-preserving destination size, never exceeding either axis. */
    static int[] fit(int boundsWidth, int boundsHeight, int videoWidth, int videoHeight) {
        if (boundsWidth <= 0 || boundsHeight <= 0) return new int[] { 0, 0 };
        if (videoWidth <= 0 || videoHeight <= 0) return new int[] { boundsWidth, boundsHeight };
        // Full height is tried first. For example, bounds 1000x500 with a 1920x1080 video give
        // width 888, which fits, so the result is 888x500. Long math keeps the product from
        // overflowing.
        long fittedWidth = (long)boundsHeight * videoWidth / videoHeight;
        if (fittedWidth <= boundsWidth) return new int[] {
                Math.max(1, (int)fittedWidth), boundsHeight };
        // Width-bound case: bounds 500x1000 with a 1920x1080 video give 500x281.
        long fittedHeight = (long)boundsWidth * videoHeight / videoWidth;
        return new int[] { boundsWidth, Math.max(1, (int)fittedHeight) };
    }

    static int progress(int positionMs, int durationMs) {
        if (durationMs <= 0) return 0;
        long clampedPosition = Math.max(0, Math.min(positionMs, durationMs));
        // The position is clamped to the duration first. For example, 45,000 ms of 90,000 ms gives
        // 500, and 120,000 ms of 90,000 ms gives 1000.
        return (int)Math.max(0, Math.min(PROGRESS_MAX,
                clampedPosition * PROGRESS_MAX / durationMs));
    }

    static int position(int progress, int durationMs) {
        if (durationMs <= 0) return 0;
        long clamped = Math.max(0, Math.min(PROGRESS_MAX, progress));
        return (int)(clamped * durationMs / PROGRESS_MAX);
    }

    static String time(int positionMs, int durationMs) {
        return clock(positionMs) + " / " + clock(durationMs);
    }

    private static String clock(int milliseconds) {
        // Negative times show as 00:00, and minutes are not wrapped into hours, so 3,725,000 ms
        // shows as 62:05.
        int seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
