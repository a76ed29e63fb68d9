/*
 * Keeps small marker files in the app's private files directory. Each marker holds a decimal boot
 * epoch, and the methods here answer which combinations of markers exist and whether they match a
 * given boot. Writers (ensure, terminal and prepareReplacementSource, all through ensureFile)
 * create a marker, fsync it and then fsync the directory before reporting success. Readers refuse
 * symlinks, non-regular files and oversized content. The snapshot helpers fold file key, size,
 * modification time and raw content into identity strings, so a caller can later tell whether a
 * marker was replaced. Interruption windows combine marker modification times with an observation
 * time kept in shared preferences.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Owner-private marker files in the app's files directory that record an unresolved camera fault
 * and its companion lifecycle markers. Each marker holds the boot epoch it was written in.
 */
final class CameraFaultFiles {
    /**
     * Marker file names, all resolved under getFilesDir(). Which of them exist together decides
     * the result of every query below.
     */
    static final String FAULT = "camera-fault.pending";
    static final String RECORDING = "camera-recording.pending";
    static final String PREVIEW = "camera-preview.pending";
    static final String TERMINAL = "camera-terminal.pending";
    static final String REACQUIRE = "camera-reacquire.proof";
    static final String UPDATE = "camera-update.pending";
    private static File file(Context c, String n) { return new File(c.getFilesDir(), n); }
    /**
     * Checks the entry itself without following links, so a dangling symlink still counts as
     * present. Only NoSuchFileException means absent. Any other failure is treated as present, so
     * the predicates below report a marker rather than miss one.
     */
    private static boolean exists(File f) {
        try {
            Files.readAttributes(f.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return true;
        } catch (NoSuchFileException ignored) {
            return false;
        } catch (Exception ex) { return true; }
    }
    /**
     * True when any of the six markers is present, whatever its content.
     */
    static boolean pending(Context c) {
        return exists(file(c, FAULT)) || exists(file(c, RECORDING)) || exists(file(c, PREVIEW))
                || exists(file(c, TERMINAL)) || exists(file(c, REACQUIRE)) || exists(file(c, UPDATE));
    }
    static boolean updatePending(Context c) { return exists(file(c, UPDATE)); }
    static boolean faultPending(Context c) { return exists(file(c, FAULT)); }
    /**
     * Tests for an exact set: the fault marker and no companion. The fault marker's content is not
     * checked.
     */
    static boolean loneFault(Context c) {
        return exists(file(c, FAULT)) && !exists(file(c, RECORDING)) && !exists(file(c, PREVIEW))
                && !exists(file(c, TERMINAL)) && !exists(file(c, REACQUIRE))
                && !exists(file(c, UPDATE));
    }
    /**
     * Requires the recording marker to be the only marker, with trimmed ASCII content that parses
     * to exactly boot. A negative boot, a symlink, a non-regular file, more than 32 bytes or
     * unparsable text all give false.
     */
    static boolean loneRecordingForBoot(Context c, int boot) {
        if (boot < 0 || exists(file(c, FAULT)) || exists(file(c, PREVIEW))
                || exists(file(c, TERMINAL)) || exists(file(c, REACQUIRE))
                || exists(file(c, UPDATE)))
            return false;
        File marker = file(c, RECORDING);
        if (!exists(marker)) return false;
        try {
            if (Files.isSymbolicLink(marker.toPath()) || !marker.isFile()
                    || marker.length() > 32) return false;
            String raw = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.US_ASCII).trim();
            return Integer.parseInt(raw) == boot;
        } catch (Exception ex) { return false; }
    }

    /** Deletes a recording marker written in an earlier boot when it is the only marker left. */
    static boolean retireStaleRecordingAfterBoot(Context c, int boot) {
        // Uses the same sole-marker preconditions as loneRecordingForBoot.
        if (boot < 0 || exists(file(c, FAULT)) || exists(file(c, PREVIEW))
                || exists(file(c, TERMINAL)) || exists(file(c, REACQUIRE))
                || exists(file(c, UPDATE)))
            return false;
        File marker = file(c, RECORDING);
        if (!exists(marker)) return false;
        try {
            if (Files.isSymbolicLink(marker.toPath()) || !marker.isFile()
                    || marker.length() > 32) return false;
            int older = Integer.parseInt(new String(Files.readAllBytes(marker.toPath()),
                    StandardCharsets.US_ASCII).trim());
            // Only strictly earlier epochs are retired. With boot 7, a marker holding 6 is
            // deleted, while 7 or 8 is kept; a negative stored value is also kept.
            if (older < 0 || older >= boot) return false;
            Files.deleteIfExists(marker.toPath());
            syncDirectory(c);
            // The result comes from re-checking presence after the directory fsync, not from
            // deleteIfExists' return value.
            return !exists(marker);
        } catch (Exception ex) { return false; }
    }

    /** True only when the fault, recording and terminal markers all hold this boot and neither a
     * preview nor an update marker exists. */
    static boolean retiredRecording(Context c, int boot) {
        // A missing marker fails isFile() and gives false. The reacquire marker is not consulted,
        // so it may be present or absent.
        if (boot < 0 || exists(file(c, PREVIEW)) || exists(file(c, UPDATE))) return false;
        try {
            for (String name : new String[] {FAULT, RECORDING, TERMINAL}) {
                File marker = file(c, name);
                if (Files.isSymbolicLink(marker.toPath()) || !marker.isFile()
                        || marker.length() > 32) return false;
                String raw = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.US_ASCII).trim();
                if (Integer.parseInt(raw) != boot) return false;
            }
            return true;
        } catch (Exception ex) { return false; }
    }

    /** True only when the fault and recording markers hold this boot and no preview, terminal,
     * reacquire or update marker exists. */
    static boolean interruptedRecording(Context c, int boot) {
        // The loop stops at the first marker that is missing, not a regular file, over 32 bytes or
        // holding another epoch.
        if (boot < 0 || exists(file(c, PREVIEW)) || exists(file(c, TERMINAL))
                || exists(file(c, REACQUIRE)) || exists(file(c, UPDATE))) return false;
        try {
            for (String name : new String[] {FAULT, RECORDING}) {
                File marker = file(c, name);
                if (Files.isSymbolicLink(marker.toPath()) || !marker.isFile()
                        || marker.length() > 32) return false;
                String raw = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.US_ASCII).trim();
                if (Integer.parseInt(raw) != boot) return false;
            }
            return true;
        } catch (Exception ex) { return false; }
    }

    /**
     * Parsed reacquire marker. session holds the proof's finished timestamp, modified the file's
     * mtime in ms, identity a string of metadata plus content, and summary the trimmed line.
     */
    private static final class ReacquireProof {
        final int boot;
        final long session, modified;
        final String identity, summary;
        ReacquireProof(int b, long s, long m, String i, String u) {
            boot = b; session = s; modified = m; identity = i; summary = u;
        }
    }

    /**
     * A validated marker's mtime in ms, plus an identity string that changes if the file is
     * replaced, resized, touched or rewritten.
     */
    private static final class MarkerSnapshot {
        final long modified;
        final String identity;
        MarkerSnapshot(long m, String i) { modified = m; identity = i; }
    }

    /**
     * Returned to callers. modified is the latest mtime among the markers that form the source.
     */
    static final class ReplacementSourceSnapshot {
        final long modified;
        final String identity;
        ReplacementSourceSnapshot(long modified, String identity) {
            this.modified = modified;
            this.identity = identity;
        }
    }

    /**
     * sourceModified is the source mtime and earliest is the window's lower bound: equal to the
     * source mtime for the update case, 999 ms later otherwise. observed is the upper bound;
     * preview and update record which markers formed the source.
     */
    static final class ExternalInterruptionWindow {
        final long sourceModified, earliest, observed;
        final String identity;
        final boolean preview, update;
        ExternalInterruptionWindow(long sourceModified, long earliest, long observed,
                String identity, boolean preview, boolean update) {
            this.sourceModified = sourceModified;
            this.earliest = earliest;
            this.observed = observed;
            this.identity = identity;
            this.preview = preview;
            this.update = update;
        }
    }

    /**
     * Accepts a regular file of 1 to 32 bytes that has a file key and holds 1 to 10 digits, with
     * an optional newline, equal to boot. Otherwise it returns null. A missing file throws from
     * readAttributes, so every caller catches.
     */
    private static MarkerSnapshot snapshot(Context c, String name, int boot) throws Exception {
        Path p = file(c, name).toPath();
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (!a.isRegularFile() || a.size() < 1 || a.size() > 32 || a.fileKey() == null)
            return null;
        String raw = new String(Files.readAllBytes(p), StandardCharsets.US_ASCII);
        // Parsing as long keeps a 10-digit value above Integer.MAX_VALUE from throwing; such a
        // value just fails the comparison.
        if (!raw.matches("[0-9]{1,10}\\n?")
                || Long.parseLong(raw.trim()) != boot) return null;
        // Re-read the attributes so a file replaced while it was being read is rejected.
        BasicFileAttributes b = Files.readAttributes(p, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (!b.isRegularFile() || !a.fileKey().equals(b.fileKey())
                || a.size() != b.size()
                || !a.lastModifiedTime().equals(b.lastModifiedTime())) return null;
        // The key's length prefixes the key so the fields cannot run together ambiguously. The raw
        // content goes in as read, including any newline.
        String key = a.fileKey().toString();
        return new MarkerSnapshot(a.lastModifiedTime().toMillis(), name + ":" + key.length()
                + ":" + key + ":" + a.size() + ":" + a.lastModifiedTime() + ":"
                + raw.length() + ":" + raw);
    }

    /** Identity of the replacement source for this boot: the update marker alone, or the
     * recording marker together with the preview marker when one exists. It is built only from
     * file metadata and marker contents. */
    static ReplacementSourceSnapshot replacementSourceSnapshotWithTime(Context c, int boot) {
        try {
            // A terminal or reacquire marker means no replacement source exists.
            if (boot < 0 || exists(file(c, TERMINAL)) || exists(file(c, REACQUIRE))) return null;
            if (exists(file(c, UPDATE))) {
                // An update marker together with a preview marker is rejected.
                if (exists(file(c, PREVIEW))) return null;
                MarkerSnapshot replacement = snapshot(c, UPDATE, boot);
                return replacement == null ? null
                        : new ReplacementSourceSnapshot(replacement.modified,
                        boot + ":" + replacement.identity + "|no-preview");
            }
            // Without an update marker, the recording marker is required. A preview marker is
            // optional but must itself validate when present.
            MarkerSnapshot old = snapshot(c, RECORDING, boot);
            if (old == null) return null;
            boolean present = exists(file(c, PREVIEW));
            MarkerSnapshot preview = present ? snapshot(c, PREVIEW, boot) : null;
            if (present && preview == null) return null;
            // Example: a recording mtime of 1000 and a preview mtime of 1500 give modified 1500.
            long modified = preview == null ? old.modified
                    : Math.max(old.modified, preview.modified);
            return new ReplacementSourceSnapshot(modified, boot + ":" + old.identity + "|"
                    + (preview == null ? "no-preview" : preview.identity));
        } catch (Exception ignored) { return null; }
    }

    static String replacementSourceSnapshot(Context c, int boot) {
        ReplacementSourceSnapshot s = replacementSourceSnapshotWithTime(c, boot);
        // Gives only the identity, with an empty string when there is no valid source.
        return s == null ? "" : s.identity;
    }

    /** Creates the update marker only while capture admission is held exclusively and no marker
     * exists yet, then returns its source identity. */
    static ReplacementSourceSnapshot prepareReplacementSource(Context c, int boot) {
        // Every marker must be absent, so the update marker is only ever created into an otherwise
        // empty state. ensureFile then writes the epoch and syncs it.
        if (boot < 0 || !CaptureLocks.exclusiveAdmissionHeld()
                || exists(file(c, FAULT)) || exists(file(c, RECORDING))
                || exists(file(c, PREVIEW)) || exists(file(c, TERMINAL))
                || exists(file(c, REACQUIRE)) || exists(file(c, UPDATE))
                || !ensureFile(c, UPDATE, boot)) return null;
        // The snapshot is taken after creation, so the identity reflects the new file's key and
        // mtime. If the snapshot fails to validate, the caller gets null while the marker stays on
        // disk.
        return replacementSourceSnapshotWithTime(c, boot);
    }

    /** Removes the update marker only if the current source identity still equals the one the
     * caller obtained when creating it. */
    static boolean cancelReplacementSource(Context c, int boot, String creationIdentity) {
        try {
            ReplacementSourceSnapshot now = replacementSourceSnapshotWithTime(c, boot);
            // The whole identity string is compared. Any change since creation in file key, size,
            // mtime or content, or in which markers form the source, prevents deletion.
            if (now == null || creationIdentity == null
                    || !creationIdentity.equals(now.identity)) return false;
            Files.deleteIfExists(file(c, UPDATE).toPath());
            syncDirectory(c);
            // Success means the update marker is gone after the directory sync.
            return !exists(file(c, UPDATE));
        } catch (Exception ignored) { return false; }
    }

    /** Interval between the source markers' modification time and the fault time, where the
     * fault time is replaced by the stored observation time when that lies within two seconds
     * after the fault marker. Terminal and reacquire markers exclude any window. */
    static ExternalInterruptionWindow externalInterruptionWindow(Context c, int boot) {
        try {
            if (boot < 0 || exists(file(c, TERMINAL)) || exists(file(c, REACQUIRE))) return null;
            if (exists(file(c, UPDATE))) {
                // Update and preview markers together are rejected here too.
                if (exists(file(c, PREVIEW))) return null;
                MarkerSnapshot s = snapshot(c, UPDATE, boot);
                MarkerSnapshot f = snapshot(c, FAULT, boot);
                if (s == null || f == null) return null;
                // -1 when the observation time is unset, and -1 never passes the check below.
                long observed = c.getSharedPreferences("sharksight", Context.MODE_PRIVATE).getLong("camera_fault_observed_at", -1);
                // Example: a fault mtime of 10000 with observed 11200 moves the end to 11200.
                // Observed 12000 or 9000 leaves the end at 10000.
                if (observed >= f.modified && observed - f.modified < 2000L) {
                    f = new MarkerSnapshot(observed, f.identity);
                }
                // For the update source, the window starts at the update mtime itself. It must end
                // strictly later and not in the future.
                if (s.modified <= 0 || s.modified >= f.modified
                        || f.modified > System.currentTimeMillis()) return null;
                return new ExternalInterruptionWindow(s.modified, s.modified, f.modified,
                        boot + ":" + observed + ":" + s.identity + "|no-preview|"
                                + f.identity, false, true);
            }
            MarkerSnapshot old = snapshot(c, RECORDING, boot);
            MarkerSnapshot f = snapshot(c, FAULT, boot);
            if (old == null || f == null) return null;
            boolean hasPreview = exists(file(c, PREVIEW));
            MarkerSnapshot preview = hasPreview ? snapshot(c, PREVIEW, boot) : null;
            if (hasPreview && preview == null) return null;
            long source = preview == null ? old.modified
                    : Math.max(old.modified, preview.modified);
            long observed = c.getSharedPreferences("sharksight", Context.MODE_PRIVATE).getLong("camera_fault_observed_at", -1);
            if (observed >= f.modified && observed - f.modified < 2000L) {
                f = new MarkerSnapshot(observed, f.identity);
            }
            // The start is pushed 999 ms past the source mtime, with a guard against overflow. For
            // example, source 5000 needs a fault end of at least 6000.
            if (source <= 0 || source > Long.MAX_VALUE - 999L || source + 999L >= f.modified
                    || f.modified > System.currentTimeMillis()) return null;
            // The identity includes the raw observation value, so a change in the stored
            // preference also changes the window's identity.
            return new ExternalInterruptionWindow(source, source + 999L, f.modified,
                    boot + ":" + observed + ":" + old.identity + "|"
                            + (preview == null ? "no-preview" : preview.identity) + "|"
                            + f.identity, preview != null, false);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Accepts a regular file of 1 to 256 bytes holding eight space-separated fields. The first is
     * the literal 1, the next four are numbers, and the last three are single digits in the ranges
     * the pattern lists.
     */
    private static ReacquireProof reacquireProof(Context c) throws Exception {
        Path p = file(c, REACQUIRE).toPath();
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (!a.isRegularFile() || a.size() < 1 || a.size() > 256 || a.fileKey() == null)
            return null;
        String raw = new String(Files.readAllBytes(p), StandardCharsets.US_ASCII);
        if (!raw.matches("1 [0-9]{1,10} [0-9]{1,19} [0-9]{1,19} "
                + "[0-9]{1,19} [123] [0-3] [12]\\n?")) return null;
        String[] parsed = raw.trim().split(" ");
        long proofBoot = Long.parseLong(parsed[1]);
        long finished = Long.parseLong(parsed[2]);
        long started = Long.parseLong(parsed[3]);
        long observed = Long.parseLong(parsed[4]);
        int state = Integer.parseInt(parsed[6]);
        int quality = Integer.parseInt(parsed[7]);
        // Requires started > 0, finished > started, and observed within [started, finished] and at
        // most 60 s before finished; quality 1 requires state 3. Example: started 100, observed
        // 50100 and finished 110100 pass, since the gap of 60000 is not above 60000. The proof
        // boot must also fit in an int.
        if (proofBoot > Integer.MAX_VALUE || started <= 0 || finished <= started
                || observed < started || observed > finished
                || finished - observed > 60_000L
                || (quality == 1 && state != 3)) return null;
        // Re-reading the attributes rejects a file replaced while it was read, as in snapshot.
        BasicFileAttributes b = Files.readAttributes(p, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (!b.isRegularFile() || !a.fileKey().equals(b.fileKey())
                || a.size() != b.size()
                || !a.lastModifiedTime().equals(b.lastModifiedTime())) return null;
        long m = a.lastModifiedTime().toMillis();
        // The file's mtime must be positive, not in the future, and at most 999 ms behind
        // finished. For example, finished 20000 needs an mtime of at least 19001.
        if (m <= 0 || m > System.currentTimeMillis() || finished - m > 999L) return null;
        String k = a.fileKey().toString();
        // The int cast cannot overflow, because larger values were rejected above.
        return new ReacquireProof((int) proofBoot, finished, m, REACQUIRE + ":"
                + k.length() + ":" + k + ":" + a.size() + ":" + a.lastModifiedTime()
                + ":" + raw.length() + ":" + raw, raw.trim());
    }

    /** Summary of the reacquire proof when it matches this boot and session, otherwise empty. */
    static String reacquireProofStatus(Context c, int boot, long session) {
        try {
            ReacquireProof p = reacquireProof(c);
            // The session argument is matched against the proof's finished timestamp, which
            // ReacquireProof keeps in session.
            return p != null && p.boot == boot && p.session == session
                    ? "reacquire_proof " + p.summary : "";
        } catch (Exception ignored) { return ""; }
    }

    /** Combined identity of the reacquire proof and the fault, recording and terminal markers for
     * this boot and session; empty when a preview marker exists or any part does not match. */
    static String reacquireSnapshot(Context c, int boot, long session) {
        try {
            // A preview marker, a negative boot or a non-positive session rules the snapshot out
            // before any file is read.
            if (boot < 0 || session <= 0 || exists(file(c, PREVIEW))) return "";
            ReacquireProof p = reacquireProof(c);
            if (p == null || p.boot != boot || p.session != session) return "";
            MarkerSnapshot fault = snapshot(c, FAULT, boot);
            MarkerSnapshot old = snapshot(c, RECORDING, boot);
            MarkerSnapshot terminal = snapshot(c, TERMINAL, boot);
            if (fault == null || old == null || terminal == null) return "";
            return boot + ":" + session + ":" + p.identity + "|" + fault.identity + "|"
                    + old.identity + "|" + terminal.identity;
        } catch (Exception ignored) { return ""; }
    }

    /** Interval from the recording marker to the fault marker for this boot. The end is replaced
     * by the stored observation time when that lies within two seconds after the fault marker. */
    static long[] interruptionWindow(Context c, int boot) {
        try {
            // Unlike externalInterruptionWindow, this ignores the update marker and uses plain
            // reads instead of snapshots.
            if (boot < 0 || exists(file(c, PREVIEW)) || exists(file(c, TERMINAL))
                    || exists(file(c, REACQUIRE))) return null;
            long[] w = new long[2];
            String[] names = new String[] { RECORDING, FAULT };
            for (int i = 0; i < names.length; i++) {
                File marker = file(c, names[i]);
                if (Files.isSymbolicLink(marker.toPath()) || !marker.isFile()
                        || marker.length() > 32) return null;
                String raw = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.US_ASCII).trim();
                if (Integer.parseInt(raw) != boot) return null;
                // w[0] becomes the recording mtime and w[1] the fault mtime, both read without
                // following links.
                w[i] = Files.getLastModifiedTime(marker.toPath(), LinkOption.NOFOLLOW_LINKS).toMillis();
            }
            long observed = c.getSharedPreferences("sharksight", Context.MODE_PRIVATE).getLong("camera_fault_observed_at", -1);
            if (observed >= w[1] && observed - w[1] < 2000L) w[1] = observed;
            // The lower bound is moved 999 ms past the recording marker's modification time.
            w[0] += 999L;
            // w[0] <= 999 rejects a zero mtime after the shift. Example: recording 4000 and fault
            // 4500 give [4999, 4500] and null, while fault 6000 gives [4999, 6000].
            if (w[0] <= 999L || w[1] <= w[0] || w[1] > System.currentTimeMillis())
                return null;
            return w;
        } catch (Exception ignored) { return null; }
    }

    /** Highest boot epoch held by any marker; -1 when there is none or any marker is invalid. */
    static int boot(Context c) {
        // Starting at -1 makes the result -1 when no marker exists.
        int boot = -1;
        String[] names = new String[] {
            FAULT, RECORDING, PREVIEW, TERMINAL, UPDATE
        };
        for (String name : names) {
            File marker = file(c, name);
            // An absent marker is skipped, but a present invalid one stops the loop and returns
            // -1.
            if (!exists(marker)) continue;
            try {
                if (Files.isSymbolicLink(marker.toPath()) || !marker.isFile()
                        || marker.length() > 32) return -1;
                String raw = new String(Files.readAllBytes(marker.toPath()),
                        StandardCharsets.US_ASCII).trim();
                int parsed = Integer.parseInt(raw);
                if (parsed < 0) return -1;
                boot = Math.max(boot, parsed);
            } catch (Exception ignored) { return -1; }
        }
        // The reacquire marker is checked against the stricter proof format, and its boot field
        // takes part in the maximum.
        if (exists(file(c, REACQUIRE))) {
            try {
                ReacquireProof proof = reacquireProof(c);
                if (proof == null) return -1;
                boot = Math.max(boot, proof.boot);
            } catch (Exception ignored) { return -1; }
        }
        return boot;
    }

    /**
     * Opens the files directory read-only and fsyncs it, so the creation and deletion of entries
     * reach storage. The descriptor is closed even when fsync throws.
     */
    private static void syncDirectory(Context c) throws Exception {
        if (!c.getFilesDir().isDirectory()) throw new IOException("Camera state directory unavailable");
        FileDescriptor directory = Os.open(c.getFilesDir().getPath(), OsConstants.O_RDONLY, 0);
        try { Os.fsync(directory); }
        finally { Os.close(directory); }
    }

    /**
     * Creates the fault marker for boot. An existing marker keeps its earlier epoch.
     */
    static boolean ensure(Context c, int boot) { return ensureFile(c, FAULT, boot); }

    /**
     * Creates the terminal marker, following the same rules as ensure.
     */
    static boolean terminal(Context c, int boot) { return ensureFile(c, TERMINAL, boot); }

    /** Writes the boot epoch into a newly created marker; an existing marker keeps its content
     * and is only synced. */
    private static boolean ensureFile(Context c, String name, int boot) {
        try {
            File marker = file(c, name);
            // createNewFile returns false when the entry already exists. Its content is then left
            // untouched and only flushed, and a symlink or directory at that path makes the call
            // fail.
            if (!marker.createNewFile()) {
                if (Files.isSymbolicLink(marker.toPath()) || !marker.isFile()) return false;
                try (RandomAccessFile handle = new RandomAccessFile(marker, "rw")) {
                    handle.getFD().sync();
                }
            } else {
                try (FileOutputStream out = new FileOutputStream(marker)) {
                    // The content is the epoch plus a newline, for example "12\n", which
                    // snapshot's pattern accepts.
                    out.write((boot + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.getFD().sync();
                }
            }
            // The directory sync makes the new entry itself durable, not just its data.
            syncDirectory(c);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /** Clear companions first and FAULT last, so an interrupted clear still leaves the fault
     * marker in place. */
    static boolean clear(Context c) {
        try {
            for (String companion : new String[] { RECORDING, PREVIEW, TERMINAL, REACQUIRE, UPDATE })
                Files.deleteIfExists(file(c, companion).toPath());
            // This sync makes the companion deletions durable before the fault marker is removed.
            syncDirectory(c);
            Files.deleteIfExists(file(c, FAULT).toPath());
            syncDirectory(c);
            return true;
        } catch (Exception ignored) { return false; }
    }
}
