/*
 * Picks a recovery step. A non-retired owner starts. Otherwise it waits 8 s after retirement,
 * terminates once, then kills 4 s after termination. For example, retiredAt 1000, now 9000 and
 * terminatedAt 0 give TERMINATE. A clock earlier than either stamp waits.
 */
package com.mivevia.sharkeye;

public final class RecoveryPolicy {
    public static final int WAIT = 0;
    public static final int TERMINATE = 1;
    public static final int KILL = 2;
    public static final int START = 3;

    public static int action(boolean retired, long now, long retiredAt, long terminatedAt) {
        if (!retired) return START;
        if (now < retiredAt || now - retiredAt < 8_000L) return WAIT;
        if (terminatedAt == 0L) return TERMINATE;
        return now >= terminatedAt && now - terminatedAt >= 4_000L ? KILL : WAIT;
    }
}
