/*
 * Decides whether a recording session counts as active and healthy: every gate flag must hold, the
 * state must be exactly "recording", no failure may be set, and each stream must have
 * written frames with a lag under one second. One overload checks a main stream plus an optional
 * extra stream, and the other takes parallel arrays for one to four streams.
 */
package com.mivevia.sharkeye;

final class ActiveRecordingFencePolicy {
    static boolean accept(
            boolean loneRecording, boolean faultPaused, boolean fresh,
            String state, boolean busy, boolean ready,
            boolean extStream,
            long session,
            long mainCount, long extCount,
            long mainLagMs, long extLagMs,
            String failure
    ) {
        // A null state fails here without throwing because the constant is the receiver of equals;
        // a session of zero or less also rejects.
        if (!loneRecording || faultPaused || !fresh
                || !"recording".equals(state) || !busy
                || !ready || session <= 0)
            return false;
        // Both null and an empty string count as no error.
        if (failure != null && !failure.isEmpty()) return false;
        // Lag is accepted in [0, 1000): 999 passes, while 1000 or any negative value fails; a
        // count of zero means no frames yet.
        if (mainCount <= 0 || mainLagMs < 0
                || mainLagMs >= 1000L) return false;
        // When extStream is false, the extra count and lag are ignored entirely.
        return !extStream || (extCount > 0 && extLagMs >= 0
                && extLagMs < 1000L);
    }

    static boolean accept(
            boolean loneRecording, boolean faultPaused, boolean fresh,
            String state, boolean busy, boolean ready,
            long session, long[] counts, long[] lagsMs,
            String failure) {
        if (!loneRecording || faultPaused || !fresh
                || !"recording".equals(state) || !busy
                || !ready || session <= 0
                || counts == null || lagsMs == null || counts.length < 1
                || counts.length > 4
                || counts.length != lagsMs.length) return false;
        if (failure != null && !failure.isEmpty()) return false;
        // The arrays are paired by index, and one failing stream rejects the whole session.
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] <= 0 || lagsMs[i] < 0
                    || lagsMs[i] >= 1000L) return false;
        }
        return true;
    }
}
