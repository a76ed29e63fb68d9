/*
 * Pure checks that decide whether recording should restart. wake needs auto-start, the same boot,
 * and a non-negative sleep time at least MIN_SLEEP_MS in the past: sleep at 100000 ms with now at
 * 130000 ms qualifies, and 129999 ms does not.
 */
package com.mivevia.sharkeye;

final class WakeRecordingPolicy {

    static final long MIN_SLEEP_MS = 30_000L;

    static boolean wake(boolean autoStart, boolean sameBoot,
                        long sleepElapsedMs, long nowElapsedMs) {
        return autoStart && sameBoot && sleepElapsedMs >= 0L
                && nowElapsedMs >= sleepElapsedMs
                && nowElapsedMs - sleepElapsedMs >= MIN_SLEEP_MS;
    }

    /**
     * Negative boot numbers count as unknown and never report a missed boot.
     */
    static boolean missedBoot(boolean autoStart, int storedBootNumber,
                              int currentBootNumber) {
        // A changed boot number means the device rebooted since the last record.
        return autoStart && storedBootNumber >= 0 && currentBootNumber >= 0
                && storedBootNumber != currentBootNumber;
    }
}
