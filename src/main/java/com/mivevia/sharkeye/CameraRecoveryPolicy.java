/*
 * Stateless decision rules for camera recovery. Every method is a predicate over timestamps,
 * streak counters and masks that the caller supplies, so the same inputs always give the same
 * answer. The retest checks share one pattern: the fault string must match, the tested record must
 * name the current activity and streak, RETIRED_QUIET_MS must have passed, and a per-activity or
 * per-mask marker stops a repeat test. A clock that is earlier than the reference point never
 * counts as elapsed time.
 */
package com.mivevia.sharkeye;

final class CameraRecoveryPolicy {
    static final long HEALTH_PROBE_MS = 8000L;
    static final long HEALTH_ENCODE_MS = 8000L;
    static final long HEALTH_LAST_PROBE_START_MS = 28000L;
    static final long HEALTH_RAW_SEQUENCE_MS = 36000L;
    /**
     * Sums to 44000 ms.
     */
    static final long HEALTH_TOTAL_MS =
            HEALTH_PROBE_MS + HEALTH_ENCODE_MS + HEALTH_LAST_PROBE_START_MS;
    /**
     * 48000 ms; this bounds both mayClear and mayDeferHealthyFactoryRetry.
     */
    static final long HEALTH_CLEAR_MS =
            HEALTH_TOTAL_MS + 4000L;

    // Quiet time required before a retired or interrupted camera is retested.
    static final long RETIRED_QUIET_MS = 30000L;

    // A resolved recovery must stay stable this long before it is
    // acknowledged.
    static final long STABLE_GUARD_MS = 3000L;

    /**
     * A negative sinceMs means no start was recorded, so it never passes. Example: since 1000 and
     * now 4000 gives 3000, which passes; now 3999 does not.
     */
    static boolean stableReady(long sinceMs, long nowMs) {
        return sinceMs >= 0L
                && nowMs >= sinceMs
                && nowMs - sinceMs >= STABLE_GUARD_MS;
    }

    /**
     * Because && binds tighter than ||, the last clause passes when the attempt's revision differs
     * from the fault's. For the same revision it passes only when a non-negative attempt generation
     * is below the generation. Example: consumedGeneration 2, generation 3 and attemptGeneration 2
     * passes; 3 or -1 fails.
     */
    static boolean mayTest(boolean health, int consumedGeneration, int generation,
            long revision, long attemptRevision, long attemptGeneration,
            long sinceRetiredMs) {
        return health && consumedGeneration >= 0 && generation > consumedGeneration
                && revision > 0L
                && sinceRetiredMs >= RETIRED_QUIET_MS
                && (attemptRevision != revision
                || attemptGeneration >= 0L && generation > attemptGeneration);
    }

    // One liveness wake per unresolved-session streak, once the retired
    // quiet window has passed and the same wake was not already tested.
    static boolean mayTestWake(boolean health, String fault,
            int unresolvedMask, int streak,
            long activeMs, long deliveredMs,
            long testedMask, long testedStreak,
            long retiredMs, long retiredMask,
            long retiredStreak, long retiredStreakMs) {
        // The streak must equal both the unresolved mask and the tested mask. The final clause
        // blocks only a retirement record with this same activity and mask whose streak has
        // already reached testedStreak.
        return health
                && "camera_session_unresolved".equals(fault)
                && unresolvedMask >= 0 && streak == unresolvedMask
                && activeMs > 0L
                && retiredStreakMs >= RETIRED_QUIET_MS
                && deliveredMs == activeMs
                && testedMask == streak
                && testedStreak > 0L
                && (retiredMs != activeMs
                || retiredMask != streak
                || retiredStreak < testedStreak);
    }

    // Retest a camera retired by a release, save or progress fault once
    // it has stayed quiet for RETIRED_QUIET_MS, at most once per activity.
    static boolean mayTestRetired(boolean health, String fault,
            int maskBefore, int streakBefore,
            long activeMs, long retiredMs,
            long testedActiveMs, long testedMask,
            long testedRetiredMs,
            long quietSinceMs,
            long lastTestedMs,
            long retiredStreakMs,
            long nowMs) {
        // The tested record must name this exact activity, streak and retirement. Because nowMs
        // must itself reach RETIRED_QUIET_MS, clock values below 30000 never pass. Example: quiet
        // since 40000 passes at now 70000 but not at 69999.
        return health
                && ("camera_release_failed".equals(fault)
                || "recording_save_failed".equals(fault)
                || "encoded_progress_stalled".equals(fault))
                && maskBefore >= 0 && maskBefore == streakBefore
                && activeMs > 0L && retiredMs > 0L
                && testedActiveMs == activeMs
                && testedMask == streakBefore
                && testedRetiredMs == retiredMs
                && quietSinceMs >= 0L
                && nowMs >= quietSinceMs
                && nowMs - quietSinceMs >= RETIRED_QUIET_MS
                && nowMs >= RETIRED_QUIET_MS
                && lastTestedMs != activeMs;
    }

    // Same quiet-window retest for an exhausted reacquire, limited to a
    // mask that has not yet been cleared.
    static boolean mayTestReacquire(boolean health, String fault,
            int maskBefore, int streakBefore,
            long activeMs, long retiredMs,
            long testedActiveMs, long testedMask,
            long testedRetiredMs,
            long quietSinceMs,
            long clearedMask,
            long lastTestedMs,
            long nowMs) {
        // Same as mayTestRetired apart from the fault check and clearedMask < streakBefore; a
        // clearedMask of -1 always satisfies that, since the streak is non-negative here.
        return health
                && "camera_reacquire_exhausted".equals(fault)
                && maskBefore >= 0 && maskBefore == streakBefore
                && activeMs > 0L && retiredMs > 0L
                && testedActiveMs == activeMs
                && testedMask == streakBefore
                && testedRetiredMs == retiredMs
                && quietSinceMs >= 0L
                && nowMs >= quietSinceMs
                && nowMs - quietSinceMs >= RETIRED_QUIET_MS
                && nowMs >= RETIRED_QUIET_MS
                && clearedMask < streakBefore
                && lastTestedMs != activeMs;
    }

    // Clearing is allowed only for the same revision and boot while healthy and
    // no later than HEALTH_CLEAR_MS after the run began.
    static boolean mayClear(boolean ownerReady, long runRevision,
            long currentRevision, int runBoot, int currentBoot,
            boolean healthy, long beganMs, long nowMs) {
        // Example: beganMs 10000 allows nowMs up to 58000 inclusive; 58001 fails, and so does any
        // time before beganMs.
        return ownerReady && runRevision == currentRevision
                && runBoot == currentBoot
                && healthy
                && nowMs >= beganMs
                && nowMs - beganMs <= HEALTH_CLEAR_MS;
    }

    // Each exact interrupted retirement is tested once after the quiet
    // window has passed.
    static boolean mayTestRetiredInterrupted(boolean health,
            String fault, int maskBefore, int streakBefore,
            long activeMs, long dyingMs, long dyingMask,
            long retiredInterruptedMs,
            long testedActiveMs, long nowMs) {
        // The dying record must match the active activity and streak. testedActiveMs != activeMs
        // allows one test per activity.
        return health
                && "camera_session_unresolved".equals(fault)
                && maskBefore >= 0 && maskBefore == streakBefore
                && activeMs > 0L && dyingMs == activeMs
                && dyingMask == streakBefore
                && retiredInterruptedMs >= 0L
                && nowMs >= retiredInterruptedMs
                && nowMs - retiredInterruptedMs >= RETIRED_QUIET_MS
                && nowMs >= RETIRED_QUIET_MS
                && testedActiveMs != activeMs;
    }

    static boolean mayTestInterrupted(boolean health, String fault,
            int maskBefore, int streakBefore, long activeMs,
            long testedActiveMs, long testedMask,
            long interruptedMask, long frameAgeMs,
            long interruptedAgeMs, long nowMs) {
        // No quiet span is measured from the interruption; only the global floor nowMs >=
        // RETIRED_QUIET_MS applies. The last clause passes for a new activity, or when the tested
        // mask is below the streak.
        return health
                && "camera_session_unresolved".equals(fault)
                && streakBefore >= 0 && maskBefore == streakBefore
                && activeMs > 0L
                && nowMs >= RETIRED_QUIET_MS
                && frameAgeMs > 0L
                // An unknown (-1) or smaller interrupted mask passes; the
                // same mask passes only when the frame age has advanced.
                && (interruptedMask == -1L
                || interruptedMask < streakBefore
                || interruptedMask == streakBefore
                && frameAgeMs > interruptedAgeMs)
                && (testedActiveMs != activeMs
                || testedMask >= 0L && testedMask < streakBefore);
    }

    static boolean factoryCancellation(String reason) {
        // Putting the literal first means a null reason falls through to the null check below.
        if ("factory camera priority".equals(reason)) return true;
        final String prefix = "factory guard state=2 age=";
        // The regex allows one to four digits, so parseInt can neither throw nor overflow.
        // Example: age=1499 and age=0012 pass; age=1500 fails.
        return reason != null && reason.startsWith(prefix)
                && reason.substring(prefix.length()).matches("[0-9]{1,4}")
                && Integer.parseInt(
                        reason.substring(prefix.length())) < 1500;
    }

    static boolean mayDeferHealthyFactoryRetry(int state,
            long firstAttemptMs, long nowMs, String reason) {
        // Deferral needs state 4, a first attempt no more than HEALTH_CLEAR_MS ago, and a reason
        // that factoryCancellation accepts.
        return state == 4
                && firstAttemptMs >= 0L
                && nowMs >= firstAttemptMs
                && nowMs - firstAttemptMs <= HEALTH_CLEAR_MS
                && factoryCancellation(reason);
    }
}
