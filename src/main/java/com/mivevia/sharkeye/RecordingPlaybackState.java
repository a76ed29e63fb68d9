/*
 * Holds at most one pending playback snapshot, so a clip's position, duration and play state can
 * be restored later for the same clip key only. capture starts a new snapshot with a fresh
 * sequence number, the update methods replace it while keeping that number, and consume hands it
 * out once and clears it. Every stored value is normalized by snapshot.
 */
package com.mivevia.sharkeye;

/** Pending playback snapshot, valid only for its exact clip key. */
final class RecordingPlaybackState {
    static final class Snapshot {
        final String clipKey;
        final int positionMs;
        final int durationMs;
        final boolean playing;
        /**
         * Assigned by capture and kept by the updates, so it identifies which capture a snapshot
         * came from.
         */
        final long sequence;

        Snapshot(String clipKey, int positionMs, int durationMs,
                 boolean playing, long sequence) {
            this.clipKey = clipKey;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.playing = playing;
            this.sequence = sequence;
        }

        boolean matches(String requestedClipKey) {
            return clipKey != null && clipKey.equals(requestedClipKey);
        }
    }

    private long sequence;
    private Snapshot pending;

    Snapshot capture(String clipKey, int positionMs, int durationMs, boolean playing) {
        // A null or empty key drops any pending snapshot rather than keeping a stale one.
        if (clipKey == null || clipKey.length() == 0) { pending = null; return null; }
        pending = snapshot(clipKey, positionMs, durationMs, playing, ++sequence);
        return pending;
    }

    Snapshot pendingFor(String clipKey) {
        return pending != null && pending.matches(clipKey) ? pending : null;
    }

    Snapshot updatePosition(String clipKey, int positionMs, int durationMs) {
        Snapshot current = pendingFor(clipKey);
        if (current == null) return null;
        // Snapshots are immutable, so an update builds a replacement. An update for a different
        // clip changes nothing and returns null.
        pending = snapshot(current.clipKey, positionMs, durationMs,
                current.playing, current.sequence);
        return pending;
    }

    Snapshot updatePlaying(String clipKey, boolean playing) {
        Snapshot current = pendingFor(clipKey);
        if (current == null) return null;
        pending = snapshot(current.clipKey, current.positionMs, current.durationMs,
                playing, current.sequence);
        return pending;
    }

    /**
     * Returns the snapshot at most once per capture. A request for a different key leaves it
     * pending.
     */
    Snapshot consume(String clipKey) {
        Snapshot value = pendingFor(clipKey);
        if (value != null) pending = null;
        return value;
    }

    void clear() { pending = null; }

    private static Snapshot snapshot(String clipKey, int positionMs, int durationMs,
                                     boolean playing, long sequence) {
        int safeDuration = Math.max(0, durationMs);
        int safePosition = Math.max(0, positionMs);
        // The position is capped only when a duration is known. With duration 0, a position of
        // 5000 stays 5000; with duration 4000 it becomes 4000.
        if (safeDuration > 0) safePosition = Math.min(safePosition, safeDuration);
        return new Snapshot(clipKey, safePosition, safeDuration, playing, sequence);
    }
}
