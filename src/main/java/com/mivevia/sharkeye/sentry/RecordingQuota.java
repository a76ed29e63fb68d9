/*
 * Measures recording storage by walking root directories without following links, and frees room
 * by deleting old completed recordings oldest-first until a byte limit, free disk space and a
 * reclaim target are all met. snapshot totals regular-file sizes through a bounded recursive walk.
 * It retries when a file vanishes mid-scan and reports an incomplete Long.MAX_VALUE result on any
 * other failure. trim takes a first snapshot and sorts each root's direct children into active,
 * protected, recent, unrecognized or eligible files using name patterns and a caller-supplied
 * Protection. It then re-snapshots before every deletion and rechecks age, protection, the
 * Validator, size and timestamp around each one. Counts gather in a Metrics holder and leave
 * through TrimResult, and both trim overloads are synchronized on the class so trims never overlap
 * within a process.
 */
package com.mivevia.sharkeye.sentry;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class RecordingQuota {
    /**
     * Fixed limit used only by parkedBudget; trim takes its limit from the caller instead.
     */
    public static final long LIMIT_BYTES = 15_000_000_000L;
    /**
     * Minimum age, measured from lastModified, before a recording or sidecar may be deleted;
     * 120000 ms is two minutes.
     */
    public static final long RECENT_MS = 120_000L;

    /**
     * States returned by Protection.classify; the private classify below maps any other value to
     * PROTECTED and a thrown RuntimeException to ACTIVE.
     */
    public static final int UNPROTECTED = 0;
    public static final int PROTECTED = 1;
    public static final int ACTIVE = 2;

    /**
     * Names of completed recordings: camera-N-digits-flat or -raw for N in 0, 4, 5, 8 or 9, or
     * sentry-digits, each ending in .mp4. Matching is case-sensitive, unlike the lowercased prefix
     * and suffix checks in trim.
     */
    private static final String COMPLETED = "(?:camera-(?:0|4|5|8|9)-[0-9]+-(?:flat|raw)|sentry-[0-9]+)\\.mp4";

    private static final LinkOption[] NOFOLLOW = new LinkOption[] {
        LinkOption.NOFOLLOW_LINKS
    };
    /**
     * Walk bounds: a deeper tree or more visited entries than MAX_ENTRIES makes the snapshot
     * incomplete rather than letting the scan run without end.
     */
    private static final int MAX_DEPTH = 16;
    private static final int MAX_ENTRIES = 50_000;
    /**
     * Passes tried when a file disappears mid-walk before the snapshot is reported incomplete.
     */
    private static final int SNAPSHOT_ATTEMPTS = 3;

    /**
     * Caller check that a recording is fully written; trim deletes only files for which it returns
     * true.
     */
    public interface Validator {
        boolean finished(File file);
    }

    /**
     * Classifies a completed recording; trim consults it once while listing and twice more just
     * before deleting.
     */
    public interface Protection {
        int classify(File file);
    }

    private RecordingQuota() {}

    /**
     * Saturating addition: negative inputs or a sum beyond Long.MAX_VALUE give Long.MAX_VALUE,
     * which callers treat as unknown or unsatisfiable. For example add(Long.MAX_VALUE - 1, 5)
     * returns Long.MAX_VALUE instead of wrapping negative.
     */
    public static long add(long left, long right) {
        if (left < 0 || right < 0 || left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    public static boolean fits(
        long validatedUsedBytes,
        long incomingBytes,
        long limitBytes
    ) {
        // Compares incoming bytes with the remaining headroom rather than summing, so nothing can
        // overflow. With 14 used, 2 incoming and a limit of 15, it tests 2 <= 1 and fails. An
        // incomplete snapshot's Long.MAX_VALUE exceeds any limit and also fails.
        return validatedUsedBytes >= 0 && incomingBytes >= 0 &&
            limitBytes >= 0 && validatedUsedBytes <= limitBytes &&
            incomingBytes <= limitBytes - validatedUsedBytes;
    }

    /**
     * Remaining room under LIMIT_BYTES, or -1 when the used figure is negative or already over the
     * limit; an incomplete snapshot's Long.MAX_VALUE also yields -1.
     */
    public static long parkedBudget(long sentryUsedBytes) {
        if (sentryUsedBytes < 0 || sentryUsedBytes > LIMIT_BYTES) return -1;
        return LIMIT_BYTES - sentryUsedBytes;
    }

    /**
     * Sums the sizes of all regular files under the roots. A missing root adds zero. A null array
     * or element, a linked root, any walk failure, or three vanished-file aborts in a row each
     * give an incomplete result with Long.MAX_VALUE bytes.
     */
    public static Snapshot snapshot(File... roots) {
        for (int attempt = 0; attempt < SNAPSHOT_ATTEMPTS; attempt++) {
            // Each attempt starts with a fresh Counter and visited set, so a retried pass never
            // carries totals from an aborted one.
            Counter counter = new Counter();
            HashSet<Path> visited = new HashSet<>();
            try {
                if (roots == null) throw new IOException("Missing roots");
                for (File root : roots) {
                    if (root == null) throw new IOException("Unavailable storage");
                    // Absolute, normalized form so the link test applies to the root itself; a
                    // linked root fails the whole snapshot rather than being skipped.
                    Path path = root.toPath().toAbsolutePath().normalize();
                    if (Files.isSymbolicLink(path)) {
                        throw new IOException("Linked recording root");
                    }
                    if (Files.notExists(path, NOFOLLOW)) continue;
                    walk(path, 0, counter, visited);
                }
                return new Snapshot(
                    counter.bytes,
                    true
                );
            } catch (NoSuchFileException disappeared) {
                // Scan has no lock.  A vanished temporary therefore aborts
                // the pass instead of counting stale or partial data.
            } catch (IOException | SecurityException unavailable) {
                return new Snapshot(
                    Long.MAX_VALUE,
                    false
                );
            }
        }
        return new Snapshot(
            Long.MAX_VALUE,
            false
        );
    }

    private static void walk(Path path, int depth, Counter counter, Set<Path> visited)
        throws IOException {
        // The entry count is shared across every root of one pass, so MAX_ENTRIES bounds the whole
        // scan; depth restarts at 0 for each root.
        if (depth > MAX_DEPTH || ++counter.entries > MAX_ENTRIES) {
            throw new IOException("Recording index limit");
        }
        // Attributes are read without following links, so a link entry is seen as a link and is
        // never sized or descended into.
        BasicFileAttributes attrs =
            Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW);
        if (attrs.isSymbolicLink()) return;
        // toRealPath gives the on-disk identity, so an entry reached twice, such as the same
        // directory passed as two roots, is counted once. If the entry has vanished, the exception
        // it throws aborts this pass for a retry.
        if (!visited.add(path.toRealPath())) return;
        if (attrs.isRegularFile()) {
            counter.bytes = add(counter.bytes, attrs.size());
            return;
        }
        // Devices, sockets and other special entries abort the pass.
        if (!attrs.isDirectory()) throw new IOException("Unexpected recording file type");
        // try-with-resources closes the stream even when a nested walk throws.
        try (DirectoryStream<Path> children =
                 Files.newDirectoryStream(path)) {
            for (Path child : children) {
                walk(child, depth + 1, counter, visited);
            }
        }
    }

    /**
     * When complete is false, bytes is Long.MAX_VALUE, so every quota check against it fails.
     */
    public static final class Snapshot {
        public final long bytes;
        public final boolean complete;

        private Snapshot(long bytes, boolean complete) {
            this.bytes = bytes;
            this.complete = complete;
        }
    }

    /**
     * quotaPressure and spacePressure describe the state before trimming, while quotaBlocked and
     * spaceBlocked hold the state after it. On paths that stop mid-trim, both blocked flags are
     * set to true.
     */
    public static final class TrimResult {
        public final Snapshot usage;
        public final int removed;
        public final boolean allowed;
        public final long initialBytes;
        public final long removedBytes;
        public final long usableBytes;
        public final long requiredFreeBytes;
        public final int eligibleFiles;
        public final int protectedFiles;
        public final int activeFiles;
        public final int recentFiles;
        public final int unrecognizedFiles;
        public final int validationFailures;
        public final int deletionFailures;
        public final boolean quotaPressure;
        public final boolean spacePressure;
        public final boolean quotaBlocked;
        public final boolean spaceBlocked;

        private TrimResult(
            Snapshot usage,
            int removed,
            boolean allowed,
            long initialBytes,
            long usableBytes,
            long requiredFreeBytes,
            boolean initialQuotaPressure,
            boolean initialSpacePressure,
            boolean finalQuotaPressure,
            boolean finalSpacePressure,
            Metrics metrics
        ) {
            this.usage = usage;
            this.removed = removed;
            this.allowed = allowed;
            this.initialBytes = initialBytes;
            this.usableBytes = usableBytes;
            this.requiredFreeBytes = requiredFreeBytes;
            this.quotaPressure = initialQuotaPressure;
            this.spacePressure = initialSpacePressure;
            this.quotaBlocked = finalQuotaPressure;
            this.spaceBlocked = finalSpacePressure;
            this.removedBytes = metrics.removedBytes;
            this.eligibleFiles = metrics.eligible;
            this.protectedFiles = metrics.protectedFiles;
            this.activeFiles = metrics.active;
            this.recentFiles = metrics.recent;
            this.unrecognizedFiles = metrics.unrecognized;
            this.validationFailures = metrics.validationFailures;
            this.deletionFailures = metrics.deletionFailures;
        }

        /**
         * An incomplete snapshot outranks every other outcome. "retention" is reached only when
         * trim is refused while no pressure is recorded, for example when the arguments are
         * rejected on storage that already fits.
         */
        public String reason() {
            if (!usage.complete) return "unavailable";
            if (allowed) return removed > 0 ? "cleaned" : "ready";
            if (quotaBlocked && spaceBlocked) return "quota_and_disk";
            if (quotaBlocked) return "quota";
            if (spaceBlocked) return "disk";
            return "retention";
        }
    }

    /**
     * Counters filled while listing and deleting and copied into TrimResult; eligible is
     * decremented when a queued candidate turns protected or active before deletion.
     */
    private static final class Metrics {
        long removedBytes;
        int eligible;
        int protectedFiles;
        int active;
        int recent;
        int unrecognized;
        int validationFailures;
        int deletionFailures;
    }

    /**
     * Convenience overload with no reclaim target and every recording treated as unprotected.
     */
    public static synchronized TrimResult trim(
        File[] roots,
        long nowMs,
        long limitBytes,
        long incomingBytes,
        long requiredFreeBytes,
        Validator validator
    ) {
        return trim(
            roots,
            nowMs,
            limitBytes,
            incomingBytes,
            requiredFreeBytes,
            validator,
            0,
            recording -> UNPROTECTED
        );
    }

    /**
     * Deletes eligible recordings oldest-first until three goals hold: the latest snapshot plus
     * incomingBytes fits limitBytes, usable space covers incomingBytes plus requiredFreeBytes, and
     * at least requiredReclaimBytes have been removed by this call. Only direct children of each
     * root are candidates, although snapshot counts whole trees.
     */
    public static synchronized TrimResult trim(
        File[] roots,
        long nowMs,
        long limitBytes,
        long incomingBytes,
        long requiredFreeBytes,
        Validator validator,
        long requiredReclaimBytes,
        Protection protection
    ) {
        Snapshot initial = snapshot(roots);
        Metrics metrics = new Metrics();
        // A saturated sum of Long.MAX_VALUE means the request overflowed, and the guard below
        // rejects it.
        long immediateRequired = add(incomingBytes, requiredFreeBytes);
        long initialUsable = usable(roots);
        boolean quotaPressure = !fits(initial.bytes, incomingBytes, limitBytes);
        boolean spacePressure = !free(initialUsable, immediateRequired);
        // Incomplete usage or invalid arguments return before any deletion, and the blocked flags
        // repeat the initial pressures.
        if (
            !initial.complete || limitBytes < 0 || incomingBytes < 0 ||
            requiredFreeBytes < 0 || requiredReclaimBytes < 0 ||
            validator == null || protection == null ||
            immediateRequired == Long.MAX_VALUE
        ) {
            return new TrimResult(
                initial,
                0,
                false,
                initial.bytes,
                initialUsable,
                immediateRequired,
                quotaPressure,
                spacePressure,
                quotaPressure,
                spacePressure,
                metrics
            );
        }
        // With no pressure, trim succeeds at once even if requiredReclaimBytes is positive,
        // because the reclaim target is only checked inside the deletion loop.
        if (!quotaPressure && !spacePressure) {
            return new TrimResult(
                initial,
                0,
                true,
                initial.bytes,
                initialUsable,
                immediateRequired,
                quotaPressure,
                spacePressure,
                false,
                false,
                metrics
            );
        }
        ArrayList<File> candidates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (File root : roots) {
            // listFiles returns null for a missing or unreadable root, which then contributes no
            // candidates.
            File[] children = root.listFiles();
            if (children == null) continue;
            // First pass finds the newest completed recording in this root by lastModified, with
            // ties going to the larger name, so that file is never queued from this root.
            File newestCompleted = null;
            for (File child : children) {
                if (!plainFile(child) || !child.getName().matches(COMPLETED)) {
                    continue;
                }
                if (
                    newestCompleted == null ||
                        child.lastModified() > newestCompleted.lastModified() ||
                        (
                            child.lastModified() ==
                                newestCompleted.lastModified() &&
                                child.getName().compareTo(
                                    newestCompleted.getName()
                                ) > 0
                        )
                ) {
                    newestCompleted = child;
                }
            }
            for (File child : children) {
                if (!plainFile(child)) continue;
                String lower = child.getName().toLowerCase(Locale.US);
                // The .partial- prefix and .mp4 suffix are compared case-insensitively; the
                // PROTECTED- prefix below must match case exactly while its suffix need not.
                if (lower.startsWith(".partial-") && lower.endsWith(".mp4")) {
                    metrics.active++;
                    continue;
                }
                if (child.getName().startsWith("PROTECTED-") && lower.endsWith(".mp4")) {
                    metrics.protectedFiles++;
                    continue;
                }
                if (!child.getName().matches(COMPLETED)) {
                    if (lower.endsWith(".mp4")) metrics.unrecognized++;
                    continue;
                }
                // Only names matching COMPLETED reach Protection; its answer is normalized by the
                // private classify.
                int recordingState = classify(protection, child);
                if (recordingState == ACTIVE) {
                    metrics.active++;
                    continue;
                }
                if (recordingState != UNPROTECTED) {
                    metrics.protectedFiles++;
                    continue;
                }
                // Files under RECENT_MS old, or whose timestamp is zero or in the future according
                // to old(), count as recent alongside the newest one.
                if (child.equals(newestCompleted) || !old(child, nowMs)) {
                    metrics.recent++;
                    continue;
                }
                metrics.eligible++;
                String path;
                // Canonical paths keep a file reached through two roots from being queued twice.
                // If canonicalization fails, trim stops with nothing deleted and both blocked
                // flags set.
                try {
                    path = child.getCanonicalPath();
                } catch (IOException e) {
                    Snapshot changed = snapshot(roots);
                    return new TrimResult(
                        changed,
                        0,
                        false,
                        initial.bytes,
                        usable(roots),
                        immediateRequired,
                        quotaPressure,
                        spacePressure,
                        true,
                        true,
                        metrics
                    );
                }
                if (seen.add(path)) candidates.add(child);
            }
        }
        // Oldest first by lastModified, with ties broken by absolute path so the order is
        // deterministic.
        candidates.sort(
            Comparator.comparingLong(File::lastModified)
                .thenComparing(File::getAbsolutePath)
        );
        int removed = 0;
        for (File candidate : candidates) {
            // A fresh snapshot before every deletion picks up changes from other writers; if it
            // becomes incomplete, the loop stops and reports both pressures as blocked.
            Snapshot current = snapshot(roots);
            if (!current.complete) {
                return new TrimResult(
                    current,
                    removed,
                    false,
                    initial.bytes,
                    usable(roots),
                    immediateRequired,
                    quotaPressure,
                    spacePressure,
                    true,
                    true,
                    metrics
                );
            }
            // Stops as soon as all three goals hold, so later candidates survive. The effect of
            // the last deletion is measured only by the final snapshot.
            if (
                fits(current.bytes, incomingBytes, limitBytes) &&
                    free(usable(roots), immediateRequired) &&
                    metrics.removedBytes >= requiredReclaimBytes
            ) break;
            // Size and time are captured before validation, so a file that changes while being
            // validated is caught by the check below.
            long bytes = candidate.length();
            long modified = candidate.lastModified();
            // Re-checked because the file may have been replaced, turned into a link or modified
            // since listing; such files are counted as active.
            if (!plainFile(candidate) || !old(candidate, nowMs)) {
                metrics.eligible = Math.max(0, metrics.eligible - 1);
                metrics.active++;
                continue;
            }
            // Protection is asked both before and after validation; a non-UNPROTECTED answer at
            // either point moves the file out of eligible.
            int preValidationState = classify(protection, candidate);
            if (preValidationState != UNPROTECTED) {
                metrics.eligible = Math.max(0, metrics.eligible - 1);
                if (preValidationState == ACTIVE) {
                    metrics.active++;
                } else {
                    metrics.protectedFiles++;
                }
                continue;
            }
            if (!validator.finished(candidate)) {
                metrics.validationFailures++;
                continue;
            }
            // Any change in type, size or timestamp during validation is treated as the file still
            // being written.
            if (
                !plainFile(candidate) ||
                    candidate.length() != bytes ||
                    candidate.lastModified() != modified
            ) {
                metrics.eligible = Math.max(0, metrics.eligible - 1);
                metrics.active++;
                continue;
            }
            int recordingState = classify(protection, candidate);
            if (recordingState != UNPROTECTED) {
                metrics.eligible = Math.max(0, metrics.eligible - 1);
                if (recordingState == ACTIVE) {
                    metrics.active++;
                } else {
                    metrics.protectedFiles++;
                }
                continue;
            }
            // A failed delete counts as a failure only if the file still exists; a file removed by
            // someone else is skipped and not counted as removed.
            if (!candidate.delete()) {
                if (candidate.exists()) metrics.deletionFailures++;
                continue;
            }
            removed++;
            // Uses the size captured before validation, which the unchanged check above confirmed
            // still held.
            metrics.removedBytes = add(metrics.removedBytes, bytes);
            // Strips the four-character .mp4 suffix that COMPLETED guarantees, to find same-named
            // .ppm and .log sidecars. These sidecars are deleted only if plain and old, and they
            // are not counted in removed or removedBytes.
            String base = candidate.getName().substring(
                0,
                candidate.getName().length() - 4
            );
            for (String suffix : new String[] { ".ppm", ".log" }) {
                File sidecar = new File(candidate.getParentFile(), base + suffix);
                if (plainFile(sidecar) && old(sidecar, nowMs)) sidecar.delete();
            }
        }
        // The final measurement decides allowed however the loop ended, including when candidates
        // ran out first; the reclaim target is not part of this test.
        Snapshot finalSnapshot = snapshot(roots);
        long finalUsable = usable(roots);
        boolean finalQuotaPressure = !fits(
            finalSnapshot.bytes,
            incomingBytes,
            limitBytes
        );
        boolean finalSpacePressure = !free(finalUsable, immediateRequired);
        return new TrimResult(
            finalSnapshot,
            removed,
            finalSnapshot.complete &&
                !finalQuotaPressure &&
                !finalSpacePressure,
            initial.bytes,
            finalUsable,
            immediateRequired,
            quotaPressure,
            spacePressure,
            finalQuotaPressure,
            finalSpacePressure,
            metrics
        );
    }

    /**
     * A thrown RuntimeException is treated as ACTIVE, so a failing Protection makes trim skip the
     * file rather than delete it.
     */
    private static int classify(Protection protection, File file) {
        try {
            int state = protection.classify(file);
            if (state == ACTIVE) return ACTIVE;
            return state == UNPROTECTED ? UNPROTECTED : PROTECTED;
        } catch (RuntimeException failed) {
            return ACTIVE;
        }
    }

    /**
     * True only for a regular file that is not itself a symbolic link; a missing file gives false.
     */
    private static boolean plainFile(File file) {
        return !Files.isSymbolicLink(file.toPath()) &&
            Files.isRegularFile(file.toPath(), NOFOLLOW);
    }

    /**
     * A zero timestamp, which covers a missing file, or a future one is never old. For example,
     * modified at 1000 with now at 121000 gives 120000 >= RECENT_MS, so the file counts as old.
     */
    private static boolean old(File file, long now) {
        long modified = file.lastModified();
        return modified > 0 && now >= modified &&
            now - modified >= RECENT_MS;
    }

    /**
     * Smallest usable space across roots, walking up to the nearest existing ancestor for roots
     * not yet created. Returns -1 for null roots, a null element, a root with no existing
     * ancestor, or an empty array.
     */
    private static long usable(File[] roots) {
        if (roots == null) return -1;
        long result = Long.MAX_VALUE;
        for (File root : roots) {
            File usable = root;
            while (usable != null && !usable.exists()) {
                usable = usable.getParentFile();
            }
            if (usable == null) return -1;
            result = Math.min(result, usable.getUsableSpace());
        }
        return result == Long.MAX_VALUE ? -1 : result;
    }

    /**
     * Unknown space (-1) or a saturated requirement never counts as enough.
     */
    private static boolean free(long usable, long required) {
        return usable >= 0 && required != Long.MAX_VALUE && usable >= required;
    }

    /**
     * Mutable totals for one walk pass; entries counts every visited path, including links that
     * are then skipped.
     */
    private static final class Counter {
        long bytes;
        int entries;
    }
}
