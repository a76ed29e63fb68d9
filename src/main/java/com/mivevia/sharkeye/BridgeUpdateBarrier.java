/*
 * Tracks one request and boot pair with the time it was first observed, answering true only once
 * both the observed and current times run more than 1000 past that start while the pair is
 * unchanged; any change, backward observation or invalid input restarts or clears the window.
 */
package com.mivevia.sharkeye;

/** Reports readiness once the same request and boot have been observed for over a second. */
final class BridgeUpdateBarrier {
    private long request = -1;
    private long started = -1;
    private long lastObserved = -1;
    private int boot = -1;

    synchronized boolean ready(long requestId, int bootId, long observed,
            long now) {
        if (requestId <= 0L || bootId < 0 || observed < 0L
                || observed > BridgeClock.MAX_SAFE) {
            reset();
            return false;
        }
        if (request != requestId || boot != bootId || started < 0L
                || observed < lastObserved) {
            request = requestId;
            boot = bootId;
            started = observed;
            lastObserved = observed;
            return false;
        }
        lastObserved = observed;
        // Example: started 5000, observed 6200 and now 6100 gives true; now 6300 gives false
        // because now may not pass observed.
        return observed - started > 1000L
                && now > started
                && now - started > 1000L
                && now <= observed;
    }

    synchronized void reset() {
        request = -1L;
        started = -1L;
        lastObserved = -1L;
        boot = -1;
    }
}
