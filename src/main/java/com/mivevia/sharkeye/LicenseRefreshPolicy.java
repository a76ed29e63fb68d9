/*
 * Picks the wait before the next licence refresh, in milliseconds, from activity and expiry.
 */
package com.mivevia.sharkeye;

public final class LicenseRefreshPolicy {
    public static long delayMillis(boolean active, long nowSeconds, long expires) {
        if (!active) return 60_000;
        long untilExpiry = Math.max(0, expires - nowSeconds) * 1000L;
        // The time left is clamped to between one minute and six hours; a past expiry gives 0, so
        // the wait is 60000.
        return Math.min(6L * 60L * 60L * 1000L, Math.max(60_000L, untilExpiry));
    }
}
