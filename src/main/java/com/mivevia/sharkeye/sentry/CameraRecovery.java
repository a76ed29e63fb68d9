/*
 * Tracks how long a camera has stayed live and caps starts at three, after which started throws.
 * Timestamps must not go backwards; a negative or backwards time, or a not-live report, restarts
 * the window. Live from 10000, it is stable at 13000.
 */
package com.mivevia.sharkeye.sentry;

final class CameraRecovery {

    // How long the camera must stay live before it counts as stable.
    static final long STABLE_MS = 3_000L;

    private long since = -1L;
    private long last = -1L;
    private int starts;

    void observe(boolean live, long now) {
        if (now < 0L || now < last) since = -1L;
        else if (!live) since = -1L;
        else if (since < 0L) since = now;
        last = now;
    }

    boolean stable(long now) {
        return since >= 0L && now >= since && now - since >= STABLE_MS;
    }

    boolean exhausted() {
        return starts >= 3;
    }

    int started() {
        if (exhausted()) {
            throw new IllegalStateException("Camera transition limit");
        }
        return ++starts;
    }
}
