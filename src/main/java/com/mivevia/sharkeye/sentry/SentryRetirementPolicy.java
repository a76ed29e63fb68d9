/*
 * A known process whose liveness check throws counts as alive, and completion requires that owner
 * to be dead and the native owner gone.
 */
package com.mivevia.sharkeye.sentry;

/** Pure retirement ownership rules. */
final class SentryRetirementPolicy {
    private SentryRetirementPolicy() {
    }

    static boolean knownOwnerAlive(Process process) {
        if (process == null) {
            return false;
        }
        try {
            return process.isAlive();
        } catch (Throwable failure) {
            return true;
        }
    }

    static boolean mayComplete(
        boolean knownOwnerAlive,
        boolean nativeOwnerGone
    ) {
        return !knownOwnerAlive && nativeOwnerGone;
    }
}
