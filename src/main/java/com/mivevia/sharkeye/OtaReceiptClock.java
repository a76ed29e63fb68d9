/*
 * Waits for the wall clock to move past a minimum, polling through the source's pause, with the
 * wait bounded by the elapsed clock rather than the wall clock.
 */
package com.mivevia.sharkeye;

import java.io.IOException;

final class OtaReceiptClock {
    interface Source {
        long wall();
        long elapsed();
        void pause() throws Exception;
    }

    static long captureAfter(long minimumWallMs, long budgetMs, Source source) throws Exception {
        if (minimumWallMs <= 0 || budgetMs < 0 || source == null) {
            throw new IllegalArgumentException("Invalid receipt clock request");
        }
        // With a zero budget only the first wall reading counts: for a minimum of 1000, a reading
        // of 1000 fails, because the wall must be strictly greater.
        long deadline = source.elapsed() + budgetMs;
        long wall = source.wall();
        while (wall <= minimumWallMs && source.elapsed() < deadline) {
            source.pause();
            wall = source.wall();
        }
        if (wall <= minimumWallMs) {
            throw new IOException("Camera ownership proof clock unavailable");
        }
        return wall;
    }

    private OtaReceiptClock() {}
}
