/*
 * Pure timing rules for retrying a raw preview. due combines a settle delay after the clear,
 * spacing after the last failure and a cooldown between retries, all on one uptime clock.
 * repairMask drops observed bits from a failure mask.
 */
package com.mivevia.sharkeye;

final class RawPreviewRetryPolicy {
    static final long CLEAR_SETTLE_MS = 1_000;
    static final int MAX_RETRIES = 2;

    private RawPreviewRetryPolicy() {}

    static boolean deniedExit(int code) { return code == 4; }

    static boolean due(boolean retryArmed, boolean waiting,
                       long clearUptimeMs, long nowMs, long lastFailureUptimeMs,
                       int retryCount, long lastRetryUptimeMs) {
        // Any negative or reversed timestamp fails closed. The clear must be at least 1000 ms old
        // and the last failure at least 2000 ms old.
        if (!retryArmed || !waiting || retryCount < 0 || retryCount >= MAX_RETRIES
                || clearUptimeMs < 0 || nowMs < clearUptimeMs
                || nowMs - clearUptimeMs < CLEAR_SETTLE_MS
                || lastFailureUptimeMs < 0 || nowMs < lastFailureUptimeMs
                || nowMs - lastFailureUptimeMs < 2000L) {
            return false;
        }
        if (lastRetryUptimeMs < 0) return true;
        if (nowMs < lastRetryUptimeMs) return false;
        // The first retry waits 2000 ms after the previous one and later retries wait 10000 ms.
        // With MAX_RETRIES at 2, only counts 0 and 1 get this far.
        long cooldown = retryCount == 0 ? 2000L : 10000L;
        return nowMs - lastRetryUptimeMs >= cooldown;
    }

    /** Clears the observed bits from the failure mask; with two cameras
     *  only after exact clear admission. */
    static int repairMask(int failed, int observedBits, boolean dualCamera,
                          boolean admitted) {
        if (dualCamera && !admitted) return failed;
        return failed & ~observedBits;
    }
}
