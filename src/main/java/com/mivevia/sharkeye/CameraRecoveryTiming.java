/*
 * Keeps a private preferences record of one camera recovery attempt's timing, from request through
 * lock wait, lock acquisition, partial scan and begin test to a final outcome, and reads it back
 * as a Snapshot. requested() opens the record and resets every phase field. Each later call writes
 * only while the record still matches: either the control preferences file (current) or
 * identifiers the caller passes (same). Every accepted phase write also restamps outcome and
 * outcome_elapsed, so those reflect the latest accepted call. All entry points are
 * class-synchronized and use commit(), and values are clamped both on write and on read.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.SharedPreferences;

final class CameraRecoveryTiming {
    private static final String PREFS = "sharksight_recovery_timing";
    /**
     * Marks a time as absent; nullable() maps out-of-range times to it, and checks such as "< 0L"
     * treat it as not yet recorded.
     */
    private static final long UNSET = -1L;
    /**
     * Ten years in milliseconds (315,360,000,000); the operands are long, so the product does not
     * overflow int. Larger elapsed times are stored and read back as UNSET.
     */
    private static final long MAX_ELAPSED = 10L * 365L * 24L * 60L * 60L * 1_000L;
    /**
     * expiredBeforeLock fires only when strictly more than this has passed since the request: with
     * requested 1,000, a time of 31,001 expires but 31,000 does not.
     */
    private static final long REQUEST_WINDOW_MS = 30_000L;

    /**
     * Immutable copy of the stored record after snapshot() has normalized it: absent times are -1,
     * counters are clamped and strings are limited to the allowed values.
     */
    static final class Snapshot {
        final int schemaVersion;
        final int bootId;
        final long revision;
        final long sessionId;
        final long generation;
        final long requestedElapsedMs;
        final long lockWaitStartedElapsedMs;
        final long lockAcquiredElapsedMs;
        final long partialScanBeginElapsedMs;
        final long partialScanEndElapsedMs;
        final long beginTestElapsedMs;
        final long outcomeElapsedMs;
        final int lockWaitPolls;
        final int partialScanned;
        final int partialScanCount;
        final boolean partialExclusive;
        final String source;
        final String beginResult;
        final String outcome;

        Snapshot(int schemaVersion, int bootId, long revision, long sessionId, long generation,
                 long requestedElapsedMs, long lockWaitStartedElapsedMs,
                 long lockAcquiredElapsedMs, long partialScanBeginElapsedMs,
                 long partialScanEndElapsedMs, long beginTestElapsedMs, long outcomeElapsedMs,
                 int lockWaitPolls, int partialScanned, int partialScanCount,
                 boolean partialExclusive, String source, String beginResult,
                 String outcome) {
            this.schemaVersion = schemaVersion;
            this.bootId = bootId;
            this.revision = revision;
            this.sessionId = sessionId;
            this.generation = generation;
            this.requestedElapsedMs = requestedElapsedMs;
            this.lockWaitStartedElapsedMs = lockWaitStartedElapsedMs;
            this.lockAcquiredElapsedMs = lockAcquiredElapsedMs;
            this.partialScanBeginElapsedMs = partialScanBeginElapsedMs;
            this.partialScanEndElapsedMs = partialScanEndElapsedMs;
            this.beginTestElapsedMs = beginTestElapsedMs;
            this.outcomeElapsedMs = outcomeElapsedMs;
            this.lockWaitPolls = lockWaitPolls;
            this.partialScanned = partialScanned;
            this.partialScanCount = partialScanCount;
            this.partialExclusive = partialExclusive;
            this.source = source;
            this.beginResult = beginResult;
            this.outcome = outcome;
        }
    }

    /**
     * Holds a single record; requested() overwrites whatever attempt was stored before.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Read here only by current(), which compares the record against the camera_fault_* keys in
     * this file.
     */
    private static SharedPreferences control(Context context) {
        return context.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
    }

    /**
     * For example, -5 becomes -1, 0 stays 0, and anything above MAX_ELAPSED becomes -1.
     */
    private static long nullable(long elapsedMs) {
        return elapsedMs < 0L || elapsedMs > MAX_ELAPSED ? UNSET : elapsedMs;
    }

    /**
     * Clamps in long arithmetic before the cast, so large stored values cannot wrap: 300 with
     * ceiling 255 gives 255, and -3 gives 0.
     */
    private static int bounded(long value, int ceiling) {
        return (int) Math.max(0L, Math.min(ceiling, value));
    }

    /**
     * The comparison runs on the literal, so a null or unrecognised value gives "unknown".
     */
    private static String source(String value) {
        return "automatic".equals(value)
                ? "automatic"
                : ("manual".equals(value)
                        ? "manual" : "unknown");
    }

    /**
     * Any value outside the allowed set, including null and "not_entered" itself, comes back as
     * "not_entered".
     */
    private static String beginResult(String value) {
        if ("entered".equals(value) || "started".equals(value)
                || "rejected".equals(value)
                || "expired_before_probe".equals(value)
                || "state_write_failed".equals(value)) {
            return value;
        }
        return "not_entered";
    }

    /**
     * Unknown or null outcomes collapse to "pending", including values passed to finalOutcome.
     */
    private static String outcome(String value) {
        final String[] allowed = {
                "pending", "waiting_for_lock", "lock_acquired", "maintenance_deferred",
                "maintenance_complete", "begin_test", "started", "expired_before_lock",
                "expired_before_probe", "cancelled", "failed", "verified", "rejected"
        };
        for (String item : allowed) {
            if (item.equals(value)) return item;
        }
        return "pending";
    }

    /**
     * Compares caller-supplied identifiers with the stored record. Because revision and generation
     * must be positive, an empty record, whose keys default to -1, never matches.
     */
    private static boolean same(SharedPreferences preferences, int bootId, long revision,
                                long sessionId, long generation) {
        return bootId >= 0 && revision > 0L && generation > 0L
                && preferences.getLong("boot", UNSET) == bootId
                && preferences.getLong("revision", UNSET) == revision
                && preferences.getLong("session", UNSET) == sessionId
                && preferences.getLong("generation", UNSET) == generation;
    }

    /**
     * Compares the record with the control file. The automatic source reads the auto_followup
     * keys; manual and unknown both read the manual keys. The control defaults of -2 differ from
     * the record default of -1, so keys missing on both sides never count as equal.
     */
    private static boolean current(Context context,
                                   SharedPreferences preferences) {
        SharedPreferences control = control(context);
        String prefix = "automatic".equals(
                preferences.getString("source", "unknown"))
                ? "camera_fault_auto_followup_" : "camera_fault_manual_";
        return preferences.getLong("revision", UNSET) > 0L
                && preferences.getLong("revision", UNSET)
                == control.getLong("camera_fault_revision", -2L)
                && preferences.getLong("session", UNSET)
                == control.getLong("camera_fault_session", -2L)
                && preferences.getLong("boot", UNSET)
                == control.getLong(prefix + "boot", -2L)
                && preferences.getLong("revision", UNSET)
                == control.getLong(prefix + "revision", -2L)
                && preferences.getLong("session", UNSET)
                == control.getLong(prefix + "session", -2L)
                && preferences.getLong("generation", UNSET)
                == control.getLong(prefix + "generation", -2L);
    }

    /**
     * Returns an uncommitted editor that already carries the phase outcome and time; callers add
     * their own fields and must call commit() for anything to be written.
     */
    private static SharedPreferences.Editor phase(SharedPreferences preferences,
                                                  long elapsedMs, String outcome) {
        return preferences.edit()
                .putLong("outcome_elapsed", nullable(elapsedMs))
                .putString("outcome", outcome(outcome));
    }

    static synchronized void requested(Context context, String source, int bootId,
                                       long revision, long sessionId, long generation,
                                       long elapsedMs) {
        // Invalid identifiers are ignored silently. An elapsedMs above MAX_ELAPSED still passes
        // and is stored as -1, so expiredBeforeLock never fires for that record.
        if (bootId < 0 || revision <= 0L || generation <= 0L || elapsedMs < 0L) return;
        prefs(context).edit()
                .putLong("schema", 1L)
                .putString("source", source(source))
                .putLong("boot", bootId)
                .putLong("revision", revision)
                .putLong("session", sessionId)
                .putLong("generation", generation)
                .putLong("requested", nullable(elapsedMs))
                .putLong("lock_wait_started", UNSET)
                .putLong("lock_acquired", UNSET)
                .putLong("lock_wait_polls", 0L)
                .putLong("partial_scan_begin", UNSET)
                .putLong("partial_scan_end", UNSET)
                .putLong("partial_scanned", 0L)
                .putLong("partial_scan_count", 0L)
                .putLong("partial_exclusive", 0L)
                .putLong("begin_test", UNSET)
                .putString("begin_result", "not_entered")
                .putLong("outcome_elapsed", nullable(elapsedMs))
                .putString("outcome", "pending")
                .commit();
    }

    /**
     * Only the first wait after requested() stamps lock_wait_started. Each call adds one poll,
     * capped at 255: a stored 255 becomes 256, which is clamped back to 255.
     */
    static synchronized void lockWait(Context context, long elapsedMs) {
        SharedPreferences preferences = prefs(context);
        if (!current(context, preferences)) return;
        SharedPreferences.Editor editor = phase(preferences, elapsedMs, "waiting_for_lock");
        if (preferences.getLong("lock_wait_started", UNSET) < 0L) {
            editor.putLong("lock_wait_started", nullable(elapsedMs));
        }
        editor.putLong("lock_wait_polls",
                bounded(preferences.getLong("lock_wait_polls", 0L) + 1L, 255)).commit();
    }

    /**
     * Once the record is current, each call overwrites lock_acquired, so the latest acquisition
     * time wins.
     */
    static synchronized void lockAcquired(Context context, long elapsedMs) {
        SharedPreferences preferences = prefs(context);
        if (!current(context, preferences)) return;
        phase(preferences, elapsedMs, "lock_acquired")
                .putLong("lock_acquired", nullable(elapsedMs)).commit();
    }

    /**
     * Each scan start raises the count by one, up to 16, and clears the previous end time. An
     * exclusive scan reports lock_acquired; a shared one reports maintenance_deferred.
     */
    static synchronized void partialScanBegin(Context context, long elapsedMs,
                                              boolean exclusive) {
        SharedPreferences preferences = prefs(context);
        if (!current(context, preferences)) return;
        long count = Math.min(16L,
                preferences.getLong("partial_scan_count", 0L) + 1L);
        phase(preferences, elapsedMs, exclusive ? "lock_acquired" : "maintenance_deferred")
                .putLong("partial_scan_begin", nullable(elapsedMs))
                .putLong("partial_scan_end", UNSET)
                .putLong("partial_scan_count", count)
                .putLong("partial_exclusive", exclusive ? 1L : 0L).commit();
    }

    /**
     * The scanned total is clamped to 0..4096, and partial_exclusive is overwritten with
     * completed, whatever partialScanBegin stored.
     */
    static synchronized void partialScanEnd(Context context, long elapsedMs,
                                            boolean completed, int scanned) {
        SharedPreferences preferences = prefs(context);
        if (!current(context, preferences)) return;
        phase(preferences, elapsedMs,
                completed ? "maintenance_complete" : "maintenance_deferred")
                .putLong("partial_scan_end", nullable(elapsedMs))
                .putLong("partial_scanned", bounded(scanned, 4096))
                .putLong("partial_exclusive", completed ? 1L : 0L).commit();
    }

    /**
     * Validates against the identifiers passed in rather than the control file, so it still writes
     * after the control keys have moved on, as long as the record itself matches.
     */
    static synchronized void beginEntered(Context context, int bootId, long revision,
                                          long sessionId, long generation,
                                          long elapsedMs) {
        SharedPreferences preferences = prefs(context);
        if (!same(preferences, bootId, revision, sessionId, generation)) return;
        phase(preferences, elapsedMs, "begin_test")
                .putLong("begin_test", nullable(elapsedMs))
                .putString("begin_result", "entered").commit();
    }

    /**
     * The begin_result keeps the normalized result. The outcome becomes started or
     * expired_before_probe for those results; every other value, including entered and
     * state_write_failed, becomes rejected.
     */
    static synchronized void beginResult(Context context, int bootId, long revision,
                                         long sessionId, long generation,
                                         long elapsedMs, String result) {
        SharedPreferences preferences = prefs(context);
        if (!same(preferences, bootId, revision, sessionId, generation)) return;
        String bounded = beginResult(result);
        phase(preferences, elapsedMs,
                "started".equals(bounded) ? "started"
                        : "expired_before_probe".equals(bounded) ? bounded : "rejected")
                .putString("begin_result", bounded).commit();
    }

    /**
     * Skipped once begin_test has been recorded. Requiring elapsedMs >= requested keeps a smaller
     * clock reading from producing a negative gap.
     */
    static synchronized void expiredBeforeLock(Context context, long elapsedMs) {
        SharedPreferences preferences = prefs(context);
        if (!current(context, preferences)
                || preferences.getLong("begin_test", UNSET) >= 0L) return;
        long requested = preferences.getLong("requested", UNSET);
        if (requested >= 0L && elapsedMs >= requested
                && elapsedMs - requested > REQUEST_WINDOW_MS) {
            phase(preferences, elapsedMs, "expired_before_lock").commit();
        }
    }

    /**
     * Passes the stored session back into same(), so only boot, revision and generation are
     * actually compared here.
     */
    static synchronized void finalOutcome(Context context, int bootId, long revision,
                                          long generation, long elapsedMs, String outcome) {
        SharedPreferences preferences = prefs(context);
        if (!same(preferences, bootId, revision,
                preferences.getLong("session", UNSET), generation)) return;
        phase(preferences, elapsedMs, outcome).commit();
    }

    /**
     * Returns null unless the record has schema 1 and the requested revision. Every value is
     * renormalized on the way out, and boot is narrowed to int.
     */
    static synchronized Snapshot snapshot(Context context, long revision) {
        SharedPreferences preferences = prefs(context);
        if (preferences.getLong("schema", 0L) != 1L
                || preferences.getLong("revision", UNSET) != revision) return null;
        return new Snapshot(1, (int) preferences.getLong("boot", UNSET),
                preferences.getLong("revision", UNSET),
                preferences.getLong("session", UNSET),
                preferences.getLong("generation", UNSET),
                nullable(preferences.getLong("requested", UNSET)),
                nullable(preferences.getLong("lock_wait_started", UNSET)),
                nullable(preferences.getLong("lock_acquired", UNSET)),
                nullable(preferences.getLong("partial_scan_begin", UNSET)),
                nullable(preferences.getLong("partial_scan_end", UNSET)),
                nullable(preferences.getLong("begin_test", UNSET)),
                nullable(preferences.getLong("outcome_elapsed", UNSET)),
                bounded(preferences.getLong("lock_wait_polls", 0L), 255),
                bounded(preferences.getLong("partial_scanned", 0L), 4096),
                bounded(preferences.getLong("partial_scan_count", 0L), 16),
                preferences.getLong("partial_exclusive", 0L) == 1L,
                source(preferences.getString("source", "unknown")),
                beginResult(preferences.getString("begin_result", "not_entered")),
                outcome(preferences.getString("outcome", "pending")));
    }

    private CameraRecoveryTiming() {}
}
