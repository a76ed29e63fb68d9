package com.mivevia.sharkeye;

final class WakeRecordingPolicy {

    static final long MIN_SLEEP_MS = 30_000L;

    static boolean wake(boolean expected, boolean ownerAlive,
                        long heartbeatElapsedMs, long nowElapsedMs) {
        return expected && ownerAlive && heartbeatElapsedMs >= 0L
                && nowElapsedMs >= heartbeatElapsedMs
                && nowElapsedMs - heartbeatElapsedMs >= MIN_SLEEP_MS;
    }

    static boolean missedBoot(boolean expected, int storedBootNumber,
                              int currentBootNumber) {
        // A changed boot number means the device rebooted since the last record.
        return expected && storedBootNumber >= 0 && currentBootNumber >= 0
                && storedBootNumber != currentBootNumber;
    }
}
