/*
 * Proves growth across two observations: a call returns true only when the previous call was
 * engaged in the same positive session, had the same number of sizes and an older timestamp, and
 * every size is now strictly larger. Each call then either stores its sizes as the new baseline
 * or, if invalid, clears it, so an invalid observation breaks the chain and the next call cannot
 * succeed.
 */
package com.mivevia.sharkeye;

/** Reports whether every tracked size grew within the same session since the last observation. */
final class StartupSessionProof {
    private long session = -1L;
    private long front = -1L;
    private long rear = -1L;
    private long[] prior;
    private long updated = -1L;
    private boolean priorDual;

    boolean observe(boolean engaged, long session, long frontSize, long rearSize, long updatedMs) {
        return observe(engaged, session, frontSize, rearSize, updatedMs, true);
    }

    /**
     * With useRear false only frontSize is tracked, so growth of rearSize is ignored.
     */
    boolean observe(boolean engaged, long session, long frontSize, long rearSize,
                   long updatedMs, boolean useRear) {
        return observe(
            engaged, session, useRear ? new long[] { frontSize, rearSize } : new long[] { frontSize },
            updatedMs);
    }

    boolean observe(boolean engaged, long session, long[] sizes, long updatedMs) {
        // A first observation always returns false because prior is null.
        boolean proven = engaged && session > 0L && session == this.session
            && prior != null && sizes != null && sizes.length == prior.length
            && updatedMs > updated;
        if (proven) {
            // &= keeps checking every slot, and one non-growing slot fails the whole proof.
            for (int i = 0; i < sizes.length; i++) {
                proven &= sizes[i] > prior[i];
            }
        }
        // Only 1 to 4 sizes become a baseline, so a longer array can never match prior.length
        // later. For example, session 7 with {100, 200} at t=1000, then {150, 250} at t=2000,
        // returns true, but {150, 200} returns false because slot 1 did not grow.
        if (engaged && session > 0L && sizes != null && sizes.length >= 1 && sizes.length <= 4) {
            this.session = session;
            // The sizes are cloned so later changes to the caller's array cannot alter the
            // baseline.
            prior = sizes.clone();
            front = sizes[0];
            rear = sizes.length > 1 ? sizes[1] : -1L;
            updated = updatedMs;
            priorDual = sizes.length > 1;
        } else {
            this.session = -1L;
            front = -1L;
            rear = -1L;
            updated = -1L;
            prior = null;
        }
        return proven;
    }
}
