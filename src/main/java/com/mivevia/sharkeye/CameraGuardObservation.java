/*
 * Immutable pair of an integer state and its observation time, which clearAt checks against a
 * later clock reading.
 */
package com.mivevia.sharkeye;

/** One status value plus the instant at which it was observed. */
final class CameraGuardObservation {
    final int state;
    final long observedAt;

    CameraGuardObservation(int state, long observedAt) {
        this.state = state;
        this.observedAt = observedAt;
    }

    /** True for states 1 and 3 when observed less than 1.5 s before {@code now}. */
    boolean clearAt(long now) {
        // A negative observedAt never clears. For example, observedAt 1000 clears for now from
        // 1000 through 2499.
        return (state == 1 || state == 3) && observedAt >= 0
                && now >= observedAt && now - observedAt < 1500L;
    }
}
