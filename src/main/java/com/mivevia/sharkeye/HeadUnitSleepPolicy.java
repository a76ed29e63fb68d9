/*
 * A state machine for head-unit sleep and wake with no Android calls, driven by explicit
 * millisecond timestamps. Screen-off starts a drain and marks wake admission pending. Screen-on
 * restores interactivity, but capture stays blocked until acceptPostWakeGuard accepts a camera
 * status updated after the wake and fresh within GUARD_FRESH_MS; acceptPostWakeLease then consumes
 * that admission. The wake lock is released when workers retire or tick passes the deadline. close
 * is terminal: every later transition returns Action.none().
 */
package com.mivevia.sharkeye;

final class HeadUnitSleepPolicy {
    static final long DRAIN_TIMEOUT_MS = 4_000L;
    // Maximum age of a post-wake camera status that may admit capture again.
    static final long GUARD_FRESH_MS = 1_500L;

    static final class Action {
        final boolean issueStop;
        final boolean acquireWakeLock;
        final boolean releaseWakeLock;

        Action(boolean issueStop,
               boolean acquireWakeLock,
               boolean releaseWakeLock) {
            this.issueStop = issueStop;
            this.acquireWakeLock = acquireWakeLock;
            this.releaseWakeLock = releaseWakeLock;
        }

        static Action none() {
            return new Action(false, false, false);
        }
    }

    private boolean interactive = true;
    private boolean draining;
    private boolean closed;
    private boolean wakeAdmissionPending;
    private boolean guardAccepted;
    /**
     * -1 means no deadline is armed, and tick ignores the drain while it stays negative.
     */
    private long drainDeadline = -1L;
    // Time of the last screen-on, or -1 while unknown.
    private long wakeAt = -1L;

    synchronized Action screenOff(long nowMillis) {
        if (closed || !interactive) return Action.none();
        interactive = false;
        draining = true;
        wakeAdmissionPending = true;
        guardAccepted = false;
        wakeAt = -1L;
        // Example: screen-off at 10_000 gives a deadline of 14_000. An invalid time leaves -1, so
        // only workersRetired can end this drain.
        drainDeadline = deadline(nowMillis, DRAIN_TIMEOUT_MS);
        return new Action(true, true, false);
    }

    synchronized Action screenOn(long nowMillis) {
        if (closed || interactive) return Action.none();
        interactive = true;
        wakeAt = valid(nowMillis)
                ? nowMillis
                : -1L;
        guardAccepted = false;
        // Capture stays blocked until a fresh post-wake camera status is accepted.
        return Action.none();
    }

    synchronized Action workersRetired() {
        if (closed || !draining) return Action.none();
        draining = false;
        drainDeadline = -1L;
        return new Action(false, false, true);
    }

    synchronized Action tick(long nowMillis) {
        if (closed || !draining || drainDeadline < 0L
                || !valid(nowMillis)
                || nowMillis < drainDeadline) return Action.none();
        // Unlike workersRetired, this path leaves draining true, so capture stays blocked until
        // the workers retire even though the lock is released.
        drainDeadline = -1L;
        return new Action(false, false, true);
    }

    synchronized boolean acceptPostWakeGuard(boolean valid,
                                             long updatedMillis,
                                             long nowMillis) {
        if (closed || !interactive || draining
                || !wakeAdmissionPending || wakeAt < 0L) {
            // A rejection also clears any guard accepted earlier, so a lease needs the latest
            // guard check to have passed.
            guardAccepted = false;
            return false;
        }
        // Example: wake at 1_000 and status updated at 1_200. Checked at 2_600 it passes with a
        // gap of 1_400; checked at 2_700 it fails because 1_500 is not below the limit.
        boolean current = valid
                && updatedMillis >= wakeAt
                && valid(nowMillis)
                && nowMillis >= updatedMillis
                && nowMillis - updatedMillis < GUARD_FRESH_MS;
        guardAccepted = current;
        return current;
    }

    synchronized boolean acceptPostWakeLease(long nowMillis) {
        // Consumes the pending wake admission once, after an accepted guard.
        if (closed || !guardAccepted || wakeAt < 0L || nowMillis < wakeAt) {
            return false;
        }
        guardAccepted = false;
        wakeAdmissionPending = false;
        return true;
    }

    synchronized boolean blocksCapture() {
        return closed || !interactive || draining || wakeAdmissionPending;
    }

    synchronized boolean draining() {
        return draining;
    }

    synchronized boolean interactive() {
        return interactive;
    }

    synchronized boolean waitingForWakeAdmission() {
        return interactive && !draining && wakeAdmissionPending;
    }

    synchronized String blockReason() {
        if (closed) return "sleep coordinator closed";
        if (!interactive) return "head unit sleeping";
        if (draining) return "sleep camera drain";
        if (wakeAdmissionPending) return "waiting for post-wake camera status";
        return "";
    }

    synchronized Action close() {
        if (closed) return Action.none();
        closed = true;
        interactive = false;
        draining = false;
        wakeAdmissionPending = true;
        guardAccepted = false;
        drainDeadline = -1L;
        wakeAt = -1L;
        return new Action(false, false, true);
    }

    /**
     * The upper bound leaves room to add DRAIN_TIMEOUT_MS without overflow, and negative times
     * count as unknown.
     */
    private static boolean valid(long millis) {
        return millis >= 0L
                && millis <= Long.MAX_VALUE - DRAIN_TIMEOUT_MS;
    }

    private static long deadline(long anchor, long timeout) {
        return valid(anchor)
                ? anchor + timeout
                : -1L;
    }
}
