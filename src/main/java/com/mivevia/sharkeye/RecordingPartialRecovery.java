/*
 * Scans one directory for hidden partial camera segments and promotes each one that passes every
 * gate to its final name, returning counts and byte totals in a Result. Each file is checked in a
 * fixed order: plain regular file, exact name pattern, exclusive flag, age, free target name,
 * Ownership.safe, Validator.finished, unchanged size and time, then Ownership.move. Both reconcile
 * overloads are static synchronized, so two scans never overlap. Byte sums go through
 * RecordingQuota.add.
 */
package com.mivevia.sharkeye;

import com.mivevia.sharkeye.sentry.RecordingQuota;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renames hidden ".partial-" camera segments to their final names.
 * A partial is promoted only when recording ownership is exclusive, it is old
 * enough, validation reports it finished and it did not change meanwhile;
 * everything else is retained and counted.
 */
final class RecordingPartialRecovery {
    /**
     * Group 1 is the final name, which is the same name without the .partial- prefix. Only camera
     * ids 0, 4, 5, 8 and 9 are allowed.
     */
    private static final Pattern CAMERA_PARTIAL = Pattern.compile(
            "^\\.partial-(camera-(?:0|4|5|8|9)-[0-9]+-(?:flat|raw)\\.mp4)$");
    /**
     * A partial must have gone unmodified for at least two minutes before promotion is considered.
     */
    private static final long MIN_AGE_MS = 120_000L;
    private static final LinkOption[] NOFOLLOW = new LinkOption[]
            { LinkOption.NOFOLLOW_LINKS };

    private RecordingPartialRecovery() {}

    /** Performs the rename and reports whether promotion is allowed. */
    interface Ownership {
        /**
         * Returning false means the rename was declined, and the file is counted as locked.
         * Throwing counts it as an error.
         */
        boolean move(File partial, File target) throws Exception;

        /** True when a partial may be promoted now. */
        boolean safe();
    }

    interface Validator {
        /** True when the partial is a finished recording. */
        boolean finished(File partial);
    }

    /**
     * Immutable tally of one scan. Each partial that is seen lands in exactly one counter, either
     * recovered or one of the retained counters.
     */
    static final class Result {
        final boolean exclusive;
        final boolean rootAvailable;
        final int scanned;
        final int locked;
        final int recent;
        final int recovered;
        final int malformed;
        final int conflicts;
        final int changed;
        final int errors;
        final int unsupported;
        final long recoveredBytes;
        final long retainedBytes;

        Result(boolean exclusive, boolean rootAvailable, int scanned,
               int locked, int recent, int recovered, int malformed,
               int conflicts, int changed, int errors, int unsupported,
               long recoveredBytes, long retainedBytes) {
            this.exclusive = exclusive;
            this.rootAvailable = rootAvailable;
            this.scanned = scanned;
            this.locked = locked;
            this.recent = recent;
            this.recovered = recovered;
            this.malformed = malformed;
            this.conflicts = conflicts;
            this.changed = changed;
            this.errors = errors;
            this.unsupported = unsupported;
            this.recoveredBytes = recoveredBytes;
            this.retainedBytes = retainedBytes;
        }

        /**
         * Includes locked and recent, the outcomes caused only by ownership or age.
         */
        int retained() {
            return locked + recent + malformed + conflicts + changed + errors + unsupported;
        }

        /**
         * Leaves out locked and recent, so only outcomes from the name, target, validation or move
         * steps are counted.
         */
        int manualReview() {
            return malformed + conflicts + changed + errors + unsupported;
        }

        boolean noteworthy() { return recovered > 0 || manualReview() > 0; }
    }

    private static boolean plain(File file) {
        // Symbolic links are rejected both by the explicit test and by the no-follow regular-file
        // test, so a link to a real file never passes.
        return file != null && !Files.isSymbolicLink(file.toPath())
                && Files.isRegularFile(file.toPath(), NOFOLLOW);
    }

    private static boolean old(File file, long nowMs) {
        long modified = file.lastModified();
        // A zero modification time, as returned for a missing or unreadable file, never counts as
        // old, and neither does a time in the future.
        return modified > 0 && nowMs >= modified && nowMs - modified >= MIN_AGE_MS;
    }

    private static long add(long bytes, long value) {
        return RecordingQuota.add(bytes, value);
    }

    static synchronized Result reconcile(File root, long nowMs,
                                          boolean exclusive, Validator validator) {
        // The default ownership always allows promotion and renames with Files.move. Without
        // REPLACE_EXISTING, Files.move fails rather than replacing an existing target.
        return reconcile(root, nowMs, exclusive, validator, new Ownership() {
            @Override
            public boolean safe() {
                return true;
            }

            @Override
            public boolean move(File partial, File target) throws Exception {
                Files.move(partial.toPath(), target.toPath());
                return true;
            }
        });
    }

    static synchronized Result reconcile(File root, long nowMs,
                                          boolean exclusive, Validator validator,
                                          Ownership ownership) {
        // Missing inputs or an unlistable directory report rootAvailable false, with one error and
        // nothing scanned.
        if (root == null || validator == null || ownership == null)
            return new Result(exclusive, false, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
        File[] names = root.listFiles();
        if (names == null)
            return new Result(exclusive, false, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
        int scanned = 0;
        int locked = 0, recent = 0, recovered = 0, malformed = 0;
        int conflicts = 0, changed = 0, errors = 0, unsupported = 0;
        long recoveredBytes = 0, retainedBytes = 0;
        for (File partial : names) {
            String name = partial.getName();
            String lower = name.toLowerCase(Locale.US);
            // The prefix and suffix are matched case-insensitively here, but the exact pattern
            // below is case-sensitive, so a differently cased name ends up as unsupported.
            if (!(lower.startsWith(".partial-") && lower.endsWith(".mp4"))) continue;
            // Links and non-regular entries count as unsupported, but they are not counted as
            // scanned and add no bytes.
            if (!plain(partial)) { unsupported++; continue; }
            scanned++;
            long length = partial.length();
            Matcher match = CAMERA_PARTIAL.matcher(name);
            if (!match.matches()) { unsupported++; retainedBytes = add(retainedBytes, length); continue; }
            // Without exclusive ownership nothing is promoted, and every matching partial is
            // counted as locked.
            if (!exclusive) { locked++; retainedBytes = add(retainedBytes, length); continue; }
            if (!old(partial, nowMs)) { recent++; retainedBytes = add(retainedBytes, length); continue; }

            File target = new File(root, match.group(1));
            // An existing final file is never overwritten. The partial stays and is counted as a
            // conflict for manual review.
            if (target.exists()) { conflicts++; retainedBytes = add(retainedBytes, length); continue; }
            boolean owned;
            // An ownership check that throws is treated as not safe.
            try { owned = ownership.safe(); } catch (RuntimeException ownershipFault) { owned = false; }
            if (!owned) { locked++; retainedBytes = add(retainedBytes, length); continue; }
            // The time is captured before validation so that a write during validation can be
            // detected afterwards, along with any change in length.
            long modifiedBeforeValidation = partial.lastModified();
            boolean finished;
            try {
                finished = validator.finished(partial);
            } catch (RuntimeException invalid) {
                errors++;
                retainedBytes = add(retainedBytes, length);
                continue;
            }
            if (!finished) { malformed++; retainedBytes = add(retainedBytes, length); continue; }
            if (!plain(partial) || partial.length() != length
                    || partial.lastModified() != modifiedBeforeValidation) {
                // Retained bytes use the current length while the file is still a plain file, and
                // otherwise the length seen at the start.
                changed++; retainedBytes = add(retainedBytes, plain(partial) ? partial.length() : length); continue;
            }
            try {
                // Recovered bytes are credited using the length that was verified before the move.
                if (ownership.move(partial, target)) { recovered++; recoveredBytes = add(recoveredBytes, length); }
                else {
                    locked++;
                    retainedBytes = add(retainedBytes, plain(partial) ? partial.length() : length);
                }
            } catch (Exception moveFault) {
                errors++;
                retainedBytes = add(retainedBytes, plain(partial) ? partial.length() : length);
            }
        }
        return new Result(exclusive, true, scanned, locked, recent,
                recovered, malformed, conflicts, changed, errors, unsupported,
                recoveredBytes, retainedBytes);
    }
}
