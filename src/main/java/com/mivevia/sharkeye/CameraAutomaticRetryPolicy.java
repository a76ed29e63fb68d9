/*
 * Pure decision rules for automatic camera retries. mayQueue allows a retry only when an
 * unresolved-session failure, its repair and its cleanup all point at the selected role and
 * first-seen stamp, both waits have passed, and the active request is not already tagged with that
 * failure and role. within bounds how long an accepted grant stays valid.
 */
package com.mivevia.sharkeye;

final class CameraAutomaticRetryPolicy {
    static final long GRANT_WINDOW_MS = 120_000L;
    static final long RETRY_DELAY_MS = 60_000L;

    static boolean mayQueue(boolean sourceReady, String cause,
            int failureRole, int selectedRole, long failureFirstSeen,
            long selectedFirstSeen, long repairRole, long repairCount,
            long lastFailureAt, long repairStamp, long cleanupRole,
            long activeRequestedAt, long requestTag, long roleBootTag,
            long now) {
        // Example: with lastFailureAt 0, activeRequestedAt 40000 and now 65000, the 60000 failure
        // wait passes but the request has waited only 25000 of the 30000 needed, so the answer is
        // false.
        return sourceReady
                && "camera_session_unresolved".equals(cause)
                && failureRole >= 0
                && failureRole == selectedRole
                && failureFirstSeen > 0L
                && selectedFirstSeen == failureFirstSeen
                && repairRole == selectedRole
                && repairCount > 0L
                && lastFailureAt >= 0L && now >= lastFailureAt
                && now - lastFailureAt >= RETRY_DELAY_MS
                && repairStamp == failureFirstSeen
                && cleanupRole == selectedRole
                && activeRequestedAt >= 0L && now >= activeRequestedAt
                && now - activeRequestedAt >= 30_000L
                && (requestTag != failureFirstSeen
                || roleBootTag != selectedRole);
    }

    static boolean hasRetiredSource(
            boolean redirectChanged, boolean noPeerCleared) {
        return redirectChanged || noPeerCleared;
    }

    /**
     * The bound is inclusive: accepted at 1000, now 121000 is still within; negative or future
     * acceptance times never count.
     */
    static boolean within(long acceptedAt, long now) {
        return acceptedAt >= 0L && now >= acceptedAt
                && now - acceptedAt <= GRANT_WINDOW_MS;
    }

    private CameraAutomaticRetryPolicy() {}
}
