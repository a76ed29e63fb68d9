/*
 * Records display-off and wake times under the instance lock. Only the first off until the next
 * wake counts. Elapsed-time queries return -1 when there is no mark or the clock went backwards.
 */
package com.mivevia.sharkeye;

final class DisplayWakeEvidence {
    static final long NONE = Long.MIN_VALUE;
    private long offAt = -1L;
    private long wakeAt = -1L;

    synchronized boolean displayOff(long now) {
        if (now < 0L || offAt >= 0L) return false;
        offAt = now;
        wakeAt = -1L;
        return true;
    }

    synchronized long displayOn(long now) {
        // NONE means no off was recorded, which is distinct from -1, a backwards clock.
        if (offAt < 0L) return NONE;
        long age = now >= offAt ? now - offAt : -1L;
        offAt = -1L;
        wakeAt = now;
        return age;
    }

    synchronized long sinceOff(long now) { return offAt >= 0L && now >= offAt ? now - offAt : -1L; }
    synchronized long sinceWake(long now) { return wakeAt >= 0L && now >= wakeAt ? now - wakeAt : -1L; }
}
