/*
 * Validates the driver's picture verdict against the current session, frame and age.
 */
package com.mivevia.sharkeye;

/** Returns the driver's picture verdict only while it still matches the live stream. */
final class FactoryPictureEvidence {
    static final String UNKNOWN = "unknown";
    static final String WORKING = "driver_confirmed_working";
    static final String BLANK = "driver_confirmed_blank";
    static final long MAX_AGE_MS = 10L * 60L * 1_000L;

    static String current(String state, long stateSession, long stillFrame, long stillSession,
            long stillAt, int streamSession, long liveFrame, long liveSession, long now) {
        // Stills exactly MAX_AGE_MS old still count. With stillAt at 1,000, now 601,000 keeps the
        // state, while 601,001 or any now before stillAt gives UNKNOWN.
        return (WORKING.equals(state) || BLANK.equals(state))
                && stateSession >= 0L && stateSession == streamSession
                && stillFrame > 0L && stillFrame == liveFrame
                && stillSession >= 0L && stillSession == liveSession
                && stillAt >= 0L && now >= stillAt && now - stillAt <= MAX_AGE_MS ? state : UNKNOWN;
    }
    private FactoryPictureEvidence() {}
}
