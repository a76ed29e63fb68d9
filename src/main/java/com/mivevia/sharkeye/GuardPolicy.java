/*
 * Keeps at most one reading per owner. update() and remove() return the combined state right away,
 * and sourceTime() gives the time of the newest fresh reading behind a state. Nothing here is
 * synchronized; GuardState's static synchronized methods serialize access.
 */
package com.mivevia.sharkeye;

import java.util.IdentityHashMap;

/**
 * Combines the guard states published by independent holders. Readings older
 * than MAX_AGE_MS are ignored; states 2, 4 and 5 take precedence over 1 and 3,
 * and within each group the newest reading wins.
 */
final class GuardPolicy {
    private static final long MAX_AGE_MS = 1_500L;
    private static final class Reading {
        final int state;
        final long at;
        Reading(int state, long at) { this.state = state; this.at = at; }
    }

    /**
     * Owners are compared by identity, so two distinct owners that are equal still keep separate
     * readings.
     */
    private final IdentityHashMap<Object, Reading> readings = new IdentityHashMap<>();

    int update(Object owner, int state, long now) {
        readings.put(owner, new Reading(state, now));
        return current(now);
    }

    int remove(Object owner, long now) {
        readings.remove(owner);
        return current(now);
    }

    long sourceTime(int state, long now) {
        // -1 stands for no state, and its source time is now.
        if (state == -1) return now;
        long newest = -1L;
        for (Reading reading : readings.values()) {
            long age = now - reading.at;
            // Readings from the future or older than 1.5 s are skipped, and -1 comes back when
            // none match.
            if (reading.state != state || age < 0L || age > MAX_AGE_MS) continue;
            if (reading.at > newest) newest = reading.at;
        }
        return newest;
    }

    int current(long now) {
        int activeState = -1;
        int clearState = -1;
        long activeAt = Long.MIN_VALUE;
        long clearAt = Long.MIN_VALUE;
        for (Reading reading : readings.values()) {
            long age = now - reading.at;
            // Stale readings are only skipped; they stay in the map until their owner updates or
            // removes them.
            if (age < 0L || age > MAX_AGE_MS) continue;
            if ((reading.state == 2
                    || reading.state == 4
                    || reading.state == 5)
                    && reading.at >= activeAt) {
                activeState = reading.state;
                activeAt = reading.at;
            } else if ((reading.state == 1
                    || reading.state == 3)
                    && reading.at >= clearAt) {
                clearState = reading.state;
                clearAt = reading.at;
            }
        }
        // Example at now 1,500: A holds 3 at 1,000 and B holds 2 at 900, giving 2. At 2,401, B is
        // stale and the result is 3. States outside 1 to 5 never count.
        return activeState == -1 ? clearState : activeState;
    }
}
