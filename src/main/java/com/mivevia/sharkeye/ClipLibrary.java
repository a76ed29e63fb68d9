/*
 * Manages recorded MP4 clips in app storage: listing them from three directories, locking them by
 * renaming with the PROTECTED- prefix, deleting them with their sidecar files, describing them,
 * and copying them to Downloads. Incident locking uses a time window kept in the "sharksight"
 * preferences. lockIncident writes the window, and reconcile and onCompleted compare each clip's
 * start time, parsed from its name, against that window. reconcile first runs partial-recording
 * recovery under the maintenance capture lock and reports the counts to InternalClipStore. Only
 * clips that InternalClipStore.finished accepts are listed or locked.
 */
package com.mivevia.sharkeye;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.Toast;

import com.mivevia.sharkeye.sentry.CameraCoordinator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Lists, locks, deletes and exports recorded clips. A locked clip is renamed
 * with the PROTECTED- prefix.
 */
public final class ClipLibrary {
    private ClipLibrary() {}

    /**
     * Scans the internal clips directory, plus parked-sentry and capture under external storage
     * when that is available, and sorts the newest modification first.
     */
    public static List<File> list(Context ctx, boolean protectedOnly) {
        List<File> out = new ArrayList<>();
        addRoot(out, new File(ctx.getFilesDir(), "clips"), protectedOnly);
        File external = ctx.getExternalFilesDir(null);
        if (external != null) {
            addRoot(out, new File(external, "parked-sentry"), protectedOnly);
            addRoot(out, new File(external, "capture"), protectedOnly);
        }
        Collections.sort(out, new Comparator<File>() {
            public int compare(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }
        });
        return out;
    }

    private static void addRoot(List<File> out, File root, boolean protectedOnly) {
        // A missing or unreadable directory gives null and is skipped.
        File[] files = root.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.isFile() || f.getName().startsWith(".") ||
                    !f.getName().toLowerCase(Locale.US).endsWith(".mp4") || !InternalClipStore.finished(f)) continue;
            // The protected-only view also includes sentry clips recognized by name, even without
            // the PROTECTED- prefix.
            boolean isProtected = isProtected(f) || f.getName().startsWith("sentry-") || f.getName().contains("SENTRY");
            if (!protectedOnly || isProtected) out.add(f);
        }
    }

    public static boolean isProtected(File file) {
        return file != null && file.getName().startsWith("PROTECTED-");
    }

    /** Renames a finished clip with the PROTECTED- prefix and returns the locked file. */
    public static File protect(Context ctx, File file) {
        // Files that cannot be locked come back unchanged, so callers compare the result with the
        // input to see whether the rename happened.
        if (file == null || !file.isFile() || !InternalClipStore.finished(file)) return file;
        if (isProtected(file)) return file;
        File locked = new File(file.getParentFile(), "PROTECTED-" + file.getName());
        // When a locked file of that name already exists it is returned, and the unprefixed file
        // stays in place.
        if (locked.exists()) return locked;
        if (!file.renameTo(locked)) return file;
        // Keeps the "last_clip" entry in the MainActivity preferences pointing at the renamed
        // file.
        updateLastClip(ctx, file.getName(), locked.getName());
        return locked;
    }

    private static void updateLastClip(Context ctx, String oldName, String newName) {
        SharedPreferences prefs = ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        if (oldName.equals(prefs.getString("last_clip", "")))
            prefs.edit().putString("last_clip", newName).apply();
    }

    /** User-requested lock of the clips around the current moment. */
    public static void requestProtect(Context ctx) {
        // Records the event as "manual" with zero acceleration.
        lockIncident(ctx, "manual", 0);
        Toast.makeText(ctx, "Recording clips locked", Toast.LENGTH_SHORT).show();
    }

    /** Preserve the already-recorded ~3 minutes before and ~30 seconds after this moment. */
    public static void lockIncident(Context ctx, String type, double dynamicMps2) {
        Context app = ctx.getApplicationContext();
        final long now = System.currentTimeMillis();
        // For example, now 1,000,000 ms gives from 820,000 and until 1,030,000. apply updates the
        // in-memory preferences at once, so the thread below already sees the new window.
        app.getSharedPreferences("sharksight", Context.MODE_PRIVATE).edit()
                .putLong("lock_from_ms", now - 180_000L)
                .putLong("lock_until_ms", now + 30_000L)
                .putBoolean("protect_pending", false)
                .apply();
        // Runs off the caller's thread because reconcile scans directories and may wait for the
        // capture lock.
        new Thread(() -> {
            // Recover partial recordings and lock the clips inside the window,
            // then append the event to the impact log.
            reconcile(app);
            try {
                JSONObject e = new JSONObject();
                e.put("event", type); e.put("time_ms", now);
                e.put("dynamic_mps2", dynamicMps2); e.put("cameras", RecordingCameras.label(app));
                // Opens in append mode and writes one JSON object per line; any failure is
                // swallowed.
                try (FileWriter fw = new FileWriter(new File(app.getFilesDir(), "impact-events.jsonl"), true)) {
                    fw.write(e.toString() + "\n");
                }
            } catch (Exception ignored) {}
        }, "SharkSight-lock-pair").start();
    }

    /**
     * Takes the number after "camera-<digits>-" as the start in ms, so "camera-2-900000-x.mp4"
     * gives 900000. find is not anchored, so a PROTECTED- prefix still matches. Returns 0 when
     * there is no match or the number overflows.
     */
    private static long clipStart(String name) {
        try {
            Matcher m = Pattern.compile("camera-[0-9]+-([0-9]+)-").matcher(name);
            return m.find() ? Long.parseLong(m.group(1)) : 0;
        } catch (Exception ignored) { return 0; }
    }

    private static boolean shouldLock(Context ctx, String name) {
        final long start = clipStart(name);
        android.content.SharedPreferences prefs =
                ctx.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
        final long from = prefs.getLong("lock_from_ms", 0);
        final long until = prefs.getLong("lock_until_ms", 0);
        // Lock any clip whose assumed three-minute span, taken from the start
        // time in its name, overlaps the lock window.
        return start > 0 && from > 0 && start <= until && start + 180_000L >= from;
    }

    /** Locks a just-completed clip when it falls inside the lock window. */
    public static void onCompleted(Context ctx, String name) {
        if (name == null || !shouldLock(ctx, name)) return;
        // Tries the name in each recording root; protectFromService rejects the paths where no
        // such file exists.
        for (File root : recordingRoots(ctx)) if (root != null) protectFromService(ctx, new File(root, name));
    }

    private static File[] recordingRoots(Context ctx) {
        // The external capture directory can be null and callers skip it. parked-sentry is not
        // among these roots.
        return new File[] { new File(ctx.getFilesDir(), "clips"), ctx.getExternalFilesDir("capture") };
    }

    /** Recovers partial recordings, then locks every clip inside the lock window. */
    public static void reconcile(Context ctx) {
        recoverPartialsForStorage(ctx, System.currentTimeMillis());
        for (File root : recordingRoots(ctx)) {
            File[] files = root == null ? null : root.listFiles();
            if (files == null) continue;
            for (File f : files) if (shouldLock(ctx, f.getName())) protectFromService(ctx, f);
        }
    }

    /**
     * Without the maintenance lock, recovery runs non-exclusively. With it, and inside the
     * CameraCoordinator monitor, recovery is exclusive only when neither camera reservation is
     * held. Scan timing is recorded at begin and in finally.
     */
    static RecordingPartialRecovery.Result recoverPartialsForStorage(Context ctx, long nowMs) {
        File root = ctx.getExternalFilesDir("capture");
        CaptureLocks capture = CaptureLocks.acquireMaintenance(ctx);
        long scanStart = SystemClock.elapsedRealtime();
        boolean captureLockHeld = capture != null;
        CameraRecoveryTiming.partialScanBegin(ctx, scanStart, captureLockHeld);
        RecordingPartialRecovery.Result result = null;
        try {
            if (capture != null) synchronized (CameraCoordinator.class) {
                boolean exclusive = !CameraCoordinator.healthReserved()
                        && !CameraCoordinator.reserved();
                result = RecordingPartialRecovery.reconcile(
                        root, nowMs, exclusive, InternalClipStore::finished);
            } else {
                result = RecordingPartialRecovery.reconcile(
                        root, nowMs, false, InternalClipStore::finished);
            }
        } finally {
            // The lock is released before the end timing is recorded and before counts are
            // reported.
            if (capture != null) capture.close();
            int scanned = result == null ? 0 : result.scanned;
            CameraRecoveryTiming.partialScanEnd(
                    ctx, SystemClock.elapsedRealtime(), captureLockHeld, scanned);
        }
        InternalClipStore.notePartialRecovery(result.exclusive, result.rootAvailable,
                result.scanned, result.locked, result.recent, result.recovered,
                result.malformed, result.conflicts, result.changed, result.errors,
                result.unsupported, result.recoveredBytes, result.retainedBytes);
        return result;
    }

    /**
     * Performs the same rename as protect but leaves last_clip alone and also rejects hidden files
     * and names not ending in .mp4; that check is case-sensitive.
     */
    private static File protectFromService(Context ctx, File source) {
        if (source == null || !source.isFile() || isProtected(source) || source.getName().startsWith(".") ||
                !source.getName().endsWith(".mp4")) return source;
        // Recordings that are not finished yet are left alone.
        if (!InternalClipStore.finished(source)) return source;
        File locked = new File(source.getParentFile(), "PROTECTED-" + source.getName());
        if (locked.exists()) return locked;
        if (!source.renameTo(locked)) return source;
        return locked;
    }

    /** Delete a clip and its sidecar files; returns true only when the video was removed. */
    public static boolean delete(File file) {
        if (file == null || !file.isFile()) return false;
        boolean removed = file.delete();
        if (removed) {
            String fullName = file.getName();
            // dot > 0 leaves names like ".mp4" with no base. Sidecars share the base name, so
            // a.mp4 also removes a.ppm and a.log, and the results of those deletes are ignored.
            int dot = fullName.lastIndexOf('.');
            if (dot > 0) {
                String base = fullName.substring(0, dot);
                String[] sidecars = {".ppm", ".log"};
                for (String suffix : sidecars) {
                    File sidecar = new File(file.getParentFile(), base + suffix);
                    if (sidecar.isFile()) sidecar.delete();
                }
            }
        }
        return removed;
    }

    /**
     * Builds "W × H   mm:ss   size" and uses "?" for a missing dimension. On any failure it
     * returns only the size, and the retriever is always released.
     */
    public static String metadata(File file) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(file.getAbsolutePath());
            String w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long ms = duration == null ? 0 : Long.parseLong(duration);
            return (w == null ? "?" : w) + " × " + (h == null ? "?" : h) + "   " +
                    formatDuration(ms) + "   " + formatBytes(file.length());
        } catch (Exception e) {
            return formatBytes(file.length());
        } finally { try { r.release(); } catch (Exception ignored) {} }
    }

    public static String formatDuration(long ms) {
        // For example, 125,900 ms gives 125 s, shown as "02:05". Minutes are not folded into
        // hours, so 3,700 s is shown as "61:40".
        long s = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    public static String formatBytes(long bytes) {
        // Uses decimal units: 1,500,000,000 gives "1.50 GB" and 400,000 gives "0 MB".
        if (bytes >= 1_000_000_000) return String.format(Locale.US, "%.2f GB", bytes / 1_000_000_000.0);
        return String.format(Locale.US, "%.0f MB", bytes / 1_000_000.0);
    }

    /**
     * Copies into Downloads without checking that the clip is finished and without a read-back
     * check. The pending row is deleted if the copy fails.
     */
    public static Uri exportToDownloads(Context ctx, File source) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, source.getName());
        v.put(MediaStore.Downloads.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Downloads.RELATIVE_PATH, "Download/SharkSight");
        v.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new IOException("Could not create export");
        try {
            try (FileInputStream in = new FileInputStream(source);
                 OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException("Could not open export");
                byte[] buffer = new byte[1024 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.Downloads.IS_PENDING, 0);
            ctx.getContentResolver().update(uri, done, null, null);
            return uri;
        } catch (Exception e) {
            ctx.getContentResolver().delete(uri, null, null);
            throw e;
        }
    }
}
