/*
 * Checks timestamped JSON documents by protocol number, boot identity and age measured on the
 * elapsed clock. Any missing, mistyped or out-of-range field makes a document invalid instead of
 * throwing.
 */
package com.mivevia.sharkeye;

import org.json.JSONObject;

final class BridgeClock {
    static final int PROTOCOL = 6;
    /**
     * This is 2^53 - 1, the largest integer a double represents exactly; larger values are treated
     * as invalid.
     */
    static final long MAX_SAFE = 9_007_199_254_740_991L;
    private BridgeClock() {}

    static long integer(JSONObject object, String name) {
        Object value = object == null ? null : object.opt(name);
        // Only boxed Integer or Long values count, so a missing key, a Double such as 5.0 or a
        // String "5" all give -1.
        if (!(value instanceof Integer) && !(value instanceof Long)) return -1;
        long result = ((Number) value).longValue();
        return result < 0 || result > MAX_SAFE ? -1 : result;
    }

    // Timestamps compare only within the same boot; unknown boot IDs, out-of-range values or an
    // update later than the current time yield Long.MAX_VALUE.
    static long age(int bootId, int expectedBootId, long updatedMs, long elapsedMs) {
        if (bootId < 0 || expectedBootId < 0 || bootId != expectedBootId || updatedMs <= 0 ||
                updatedMs > MAX_SAFE || elapsedMs < updatedMs || elapsedMs > MAX_SAFE) {
            return Long.MAX_VALUE;
        }
        // Example: boot 3 when 3 is expected, updated 1000 and elapsed 1500 gives an age of 500.
        return elapsedMs - updatedMs;
    }

    static boolean fresh(int bootId, int expectedBootId, long updatedMs, long elapsedMs, long maxAgeMs) {
        // A maxAgeMs of zero or less always fails; the comparison is strict, so age 500 with
        // maxAgeMs 500 is stale.
        return maxAgeMs > 0 && age(bootId, expectedBootId, updatedMs, elapsedMs) < maxAgeMs;
    }

    static boolean valid(JSONObject document, int expectedBootId, long elapsedMs, long maxAgeMs) {
        long boot = integer(document, "boot_id");
        // The Integer.MAX_VALUE bound keeps the int cast from wrapping; a missing boot_id gives
        // -1, which age rejects.
        return integer(document, "protocol") == PROTOCOL && boot <= Integer.MAX_VALUE &&
                fresh((int) boot, expectedBootId, integer(document, "updated_elapsed_ms"),
                        elapsedMs, maxAgeMs);
    }
}
