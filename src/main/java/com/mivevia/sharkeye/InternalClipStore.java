/*
 * Keeps all app recordings under one user-set byte limit by adding file-tree usage of the clip,
 * capture and parked folders to the MediaStore video rows the app owns under Movies/SharkEye.
 * recordingAllowed trims and admits synchronously on the caller's thread, while maintain starts at
 * most one background trim per minute. Both take the MediaStore bytes off the limit before
 * trimming folders, and both store the combined total in cachedUsage for the label and dialog.
 * MediaStore that is unreadable or has pending rows skips trimming. Unusual outcomes go to the
 * diagnostic journal, deduplicated by status.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.mivevia.sharkeye.sentry.RecordingQuota;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InternalClipStore {
    /**
     * This fixed cap is used only by the single-folder enforce path; the other paths use
     * limit(context).
     */
    public static final long LIMIT_BYTES = 15_000_000_000L;
    /**
     * Passed as the floor argument to trim during admission and maintenance; enforce passes 0
     * instead.
     */
    private static final long FREE_FLOOR = 500_000_000L;
    private static final long CHECK_INTERVAL_MS = 60_000L;
    /**
     * Set during a synchronous admission so that maintain does not start a concurrent trim of the
     * same folders.
     */
    private static volatile boolean admissionRunning;
    private static volatile RecordingPartialRecovery.Result lastPartialRecovery;
    /**
     * running and lastCheck are guarded by the class lock and throttle maintain to one background
     * pass per CHECK_INTERVAL_MS.
     */
    private static boolean running;
    private static long lastCheck = -1L;
    /**
     * The last logged status and when it was logged, used to drop repeats within a minute.
     */
    private static long lastEvidenceElapsed = -1L;
    // -1 while not yet measured, Long.MAX_VALUE while storage cannot be measured.
    private static volatile long cachedUsage = -1L;
    private static String lastEvidence = "";

    public static long limit(Context context) {
        int gb = context.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                .getInt("storage_gb", 25);
        // Stored values outside the range fall back to 25, so the limit always lies between 1 GB
        // and 1000 GB; for example, 40 gives 40_000_000_000 bytes.
        if (gb < 1 || gb > 1000) gb = 25;
        return gb * 1_000_000_000L;
    }

    private static File[] roots(Context context, boolean includeParked) {
        File external = context.getExternalFilesDir(null);
        File capture = new File(context.getFilesDir(), "clips");
        File screen = external == null ? null : new File(external, "capture");
        // The external entries are null when there is no external files directory, so the returned
        // array may contain nulls.
        if (!includeParked) return new File[] {capture, screen};
        return new File[] {
                capture, screen,
                external == null ? null : new File(external, "parked-sentry")
        };
    }

    private static MediaUsage mediaStoreUsage(Context context) {
        // Both forms of the relative path, with and without the trailing slash, are matched so
        // that either form is counted.
        String[] projection = {"_size", "is_pending"};
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                "owner_package_name = ? AND (relative_path = ? OR relative_path = ?)",
                new String[] {context.getPackageName(), "Movies/SharkEye/", "Movies/SharkEye"},
                null)) {
            // -1 bytes with available false marks MediaStore as unreadable; callers then show
            // Long.MAX_VALUE usage and refuse recording.
            if (cursor == null) return new MediaUsage(-1L, 0, 0, false);
            int rows = 0;
            int pending = 0;
            long bytes = 0L;
            while (cursor.moveToNext()) {
                rows++;
                // A row without size or pending state cannot be accounted for.
                if (cursor.isNull(0) || cursor.isNull(1)) {
                    return new MediaUsage(-1L, rows, pending, false);
                }
                // Pending rows are still summed, but any pending row keeps ready() false, which
                // blocks both admission and trimming.
                if (cursor.getInt(1) != 0) pending++;
                bytes = RecordingQuota.add(bytes, cursor.getLong(0));
            }
            return new MediaUsage(bytes, rows, pending, true);
        } catch (Exception ignored) {
            return new MediaUsage(-1L, 0, 0, false);
        }
    }

    /**
     * Same sum as totalUsage but without the parked folder. Unknown usage returns Long.MAX_VALUE,
     * so it exceeds any limit it is compared against.
     */
    public static long nonParkedUsage(Context context) {
        MediaUsage media = mediaStoreUsage(context);
        return media.ready()
                ? RecordingQuota.add(RecordingQuota.snapshot(roots(context, false)).bytes, media.bytes)
                : Long.MAX_VALUE;
    }

    public static long totalUsage(Context context) {
        MediaUsage media = mediaStoreUsage(context);
        return media.ready()
                ? RecordingQuota.add(RecordingQuota.snapshot(roots(context, true)).bytes, media.bytes)
                : Long.MAX_VALUE;
    }

    public static boolean recordingAllowed(Context context, long requiredBytes) {
        return recordingAllowed(context, requiredBytes, limit(context));
    }

    /**
     * MediaStore files are counted here but never passed to trim, so trim gets the limit minus
     * their bytes. Example: a 25 GB limit with 3 GB in MediaStore leaves trim a 22 GB budget for
     * the folders.
     */
    static boolean recordingAllowed(Context context, long requiredBytes, long limitBytes) {
        admissionRunning = true;
        try {
            MediaUsage media = mediaStoreUsage(context);
            // If MediaStore is already over the limit, pending or unreadable, trimming is skipped
            // and recording is refused outright.
            if (media.ready() && media.bytes <= limitBytes) {
                RecordingQuota.TrimResult result = RecordingQuota.trim(
                        roots(context, true), System.currentTimeMillis(),
                        limitBytes - media.bytes, requiredBytes, FREE_FLOOR,
                        InternalClipStore::finished, RecordingCleanupProtection.CLEANUP_BATCH_BYTES,
                        cleanupProtection(context));
                // The recovery is read once, so the report and its noteworthy filter see the same
                // value.
                RecordingPartialRecovery.Result recovery = lastPartialRecovery;
                cachedUsage = RecordingQuota.add(result.usage.bytes, media.bytes);
                report(context, result, limitBytes, media, recovery);
                return result.allowed;
            }
            // Readable but pending MediaStore still shows its byte count; only unreadable storage
            // shows as unavailable.
            cachedUsage = media.available ? media.bytes : Long.MAX_VALUE;
            report(context, null, limitBytes, media, null);
        } finally {
            admissionRunning = false;
        }
        return false;
    }

    public static String menuLabel(Context context) {
        // This only starts a throttled background refresh. The label shows the previous cached
        // value, not the result of that refresh.
        maintain(context);
        long bytes = cachedUsage;
        // A negative value means no measurement has finished yet.
        if (bytes < 0L) return "Internal recordings: checking storage";
        if (bytes == Long.MAX_VALUE) return "Internal recordings: storage unavailable";
        RecordingPartialRecovery.Result recovery = lastPartialRecovery;
        String retained = recovery != null && recovery.manualReview() > 0
                ? " \u00b7 " + recovery.manualReview() + " incomplete retained"
                : "";
        // Example: 12_340_000_000 bytes with a 25 GB limit renders as 12.34 GB / 25 GB.
        return String.format(Locale.US,
                "Internal recordings: %.2f GB / %d GB",
                bytes / 1_000_000_000d, limit(context) / 1_000_000_000L) + retained;
    }

    static void refreshUsage(Context context) {
        cachedUsage = totalUsage(context);
    }

    public static void show(Activity activity) {
        maintain(activity);
        long bytes = cachedUsage;
        String usage = bytes < 0L ? "Checking\u2026"
                : bytes == Long.MAX_VALUE ? "Unavailable"
                : String.format(Locale.US, "%.2f GB", bytes / 1_000_000_000d);
        RecordingPartialRecovery.Result recovery = lastPartialRecovery;
        String recoveryNote = "";
        if (recovery != null) {
            if (recovery.manualReview() > 0) {
                recoveryNote = "\n\nIncomplete recording recovery: " + recovery.manualReview()
                        + " file(s) were retained for manual/support review and still count toward the"
                        + " limit. They were not deleted, quarantined or hidden from storage accounting.";
            } else if (recovery.recovered > 0) {
                recoveryNote = "\n\nIncomplete recording recovery: " + recovery.recovered
                        + " validated clip(s) were restored to normal retention.";
            }
        }
        String message = "SharkEye recordings share one internal storage limit."
                + "\n\nUsed: " + usage
                + "\nLimit: " + limit(activity) / 1_000_000_000L + " GB"
                + "\n\nThe total includes live captures, saved clips, screen recordings and parked"
                + " Sentry clips. When storage pressure begins, oldest validated completed app clips"
                + " are removed in roughly 1 GB batches to restore reserve and hysteresis. The newest,"
                + " recent, active-session, incident-locked and incomplete clips are protected. Legacy"
                + " screen recordings in Movies/SharkEye count toward this limit but require manual"
                + " review and deletion because they have no protection metadata. Recording pauses"
                + " when safe space cannot be made. Exports and unrelated files are never"
                + " auto-deleted. Mivevia storage is separate."
                + recoveryNote;
        new AlertDialog.Builder(activity)
                .setTitle("Internal recording storage")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void maintain(Context context) {
        // A synchronous admission is already trimming the same folders, so this pass returns
        // without touching lastCheck.
        if (admissionRunning) return;
        Context application = context.getApplicationContext();
        synchronized (InternalClipStore.class) {
            long now = SystemClock.elapsedRealtime();
            // If now is below lastCheck the throttle does not apply, and a new pass runs.
            if (running || (lastCheck >= 0L && now >= lastCheck
                    && now - lastCheck < CHECK_INTERVAL_MS)) return;
            running = true;
            lastCheck = now;
        }
        // The thread captures only the application context, so an Activity passed in is not held
        // while the pass runs.
        new Thread(() -> {
            try {
                long limitBytes = limit(application);
                MediaUsage media = mediaStoreUsage(application);
                if (media.ready() && media.bytes <= limitBytes) {
                    // The same trim as admission but with zero required bytes; its allowed result
                    // is not used.
                    RecordingQuota.TrimResult result = RecordingQuota.trim(
                            roots(application, true), System.currentTimeMillis(),
                            limitBytes - media.bytes, 0L, FREE_FLOOR,
                            InternalClipStore::finished, RecordingCleanupProtection.CLEANUP_BATCH_BYTES,
                            cleanupProtection(application));
                    RecordingPartialRecovery.Result recovery = lastPartialRecovery;
                    cachedUsage = RecordingQuota.add(result.usage.bytes, media.bytes);
                    report(application, result, limitBytes, media, recovery);
                } else {
                    cachedUsage = media.available ? media.bytes : Long.MAX_VALUE;
                    report(application, null, limitBytes, media, null);
                }
            } finally {
                // Cleared in finally so a failing pass does not block later ones, while lastCheck
                // still spaces passes a minute apart.
                synchronized (InternalClipStore.class) {
                    running = false;
                }
            }
        }, "SharkEye-Retention").start();
    }

    /**
     * Each call replaces the previous summary, which the label, dialog and reports read.
     */
    static void notePartialRecovery(boolean exclusive, boolean rootAvailable,
                                    int scanned, int locked, int recent, int recovered, int malformed,
                                    int conflicts, int changed, int errors, int unsupported,
                                    long recoveredBytes, long retainedBytes) {
        lastPartialRecovery = new RecordingPartialRecovery.Result(exclusive, rootAvailable,
                scanned, locked, recent, recovered, malformed, conflicts, changed, errors, unsupported,
                recoveredBytes, retainedBytes);
    }

    private static void report(Context context,
                               RecordingQuota.TrimResult result,
                               long limitBytes,
                               MediaUsage media,
                               RecordingPartialRecovery.Result recovery) {
        // A clean pass is not logged: allowed, nothing removed, no failures and no noteworthy
        // recovery. A null result always gets past this check.
        if (result != null && result.allowed && result.removed == 0
                && result.validationFailures == 0 && result.deletionFailures == 0
                && (recovery == null || !recovery.noteworthy())) return;
        try {
            JSONObject details = StorageCleanupEvidence.details(
                    result, limitBytes, media.bytes, media.state(), media.rows, recovery);
            JSONObject bridge = CameraDiagnosticJournal.bridge(context);
            // Camera ids are attached only when scope accepts the bridge. getInt and getLong throw
            // on missing keys, and the outer catch then drops the whole entry.
            if (CameraDiagnosticRetention.scope(bridge)) {
                int camera = bridge.getInt("camera");
                int second = bridge.getInt("second_camera");
                details.put("camera", camera).put("bridge", new JSONObject()
                        .put("session_id", bridge.getLong("session_id"))
                        .put("camera", camera)
                        .put("second_camera", second));
            }
            // Deduplication keys on status alone, so a repeated status within a minute is dropped
            // even when other details differ.
            String key = details.optString("status", "");
            long now = SystemClock.elapsedRealtime();
            synchronized (InternalClipStore.class) {
                if (key.equals(lastEvidence) && lastEvidenceElapsed >= 0L
                        && now >= lastEvidenceElapsed
                        && now - lastEvidenceElapsed < CHECK_INTERVAL_MS) return;
                lastEvidence = key;
                lastEvidenceElapsed = now;
            }
            CameraDiagnosticJournal.note(context, "recorder_state", details);
        } catch (Exception ignored) {
            // Recorder evidence is best-effort and must not perturb capture/retention.
        }
    }

    private static RecordingQuota.Protection cleanupProtection(Context context) {
        Context application = context.getApplicationContext();
        // Evaluated per candidate file, re-reading the bridge, boot counter and lock window each
        // time so every decision uses current state.
        return file -> {
            JSONObject bridge = CameraDiagnosticJournal.bridge(application);
            long now = SystemClock.elapsedRealtime();
            long sessionId = bridge.optLong("session_id", 0L);
            int boot = CameraBoot.read(application);
            long bootId = BridgeClock.integer(bridge, "boot_id");
            // The bridge counts as busy only with a valid boot id and a fresh clock.
            boolean busy = bridge.optBoolean("busy", false)
                    && bootId >= Integer.MIN_VALUE && bootId <= Integer.MAX_VALUE
                    && BridgeClock.valid(bridge, boot, now, 3_500L);
            JSONArray list = bridge.optJSONArray("cameras");
            int[] cameras;
            // An explicit list of one to four cameras takes precedence. Otherwise the dual flag,
            // defaulting to true, supplies one or both camera fields. Missing entries become -1.
            if (list != null && list.length() >= 1 && list.length() <= 4) {
                int count = list.length();
                cameras = new int[count];
                for (int i = 0; i < count; i++) {
                    cameras[i] = list.optInt(i, -1);
                }
            } else {
                cameras = bridge.optBoolean("dual", true)
                        ? new int[] {bridge.optInt("camera", -1), bridge.optInt("second_camera", -1)}
                        : new int[] {bridge.optInt("camera", -1)};
            }
            SharedPreferences prefs = application.getSharedPreferences("sharksight",
                    Context.MODE_PRIVATE);
            return RecordingCleanupProtection.classify(file, busy, sessionId, cameras,
                    prefs.getLong("lock_from_ms", 0L), prefs.getLong("lock_until_ms", 0L));
        };
    }

    static long usage(File root) {
        return RecordingQuota.snapshot(root).bytes;
    }

    static int enforce(File root, long nowMillis) {
        return enforce(root, nowMillis, true);
    }

    /**
     * Trims one folder against LIMIT_BYTES with no required bytes and a zero floor. When
     * requireFinished is false, unfinished files also become candidates.
     */
    static int enforce(File root, long nowMillis, boolean requireFinished) {
        RecordingQuota.TrimResult result = RecordingQuota.trim(
                new File[] {root}, nowMillis, LIMIT_BYTES,
                0L, 0L,
                candidate -> !requireFinished || finished(candidate));
        return result.removed;
    }

    public static boolean finished(File file) {
        return Mp4Index.finished(file);
    }

    /**
     * bytes is -1 when unreadable, rows counts the rows scanned, and pending counts the rows
     * flagged as still pending.
     */
    private static final class MediaUsage {
        final long bytes;
        final int rows;
        final int pending;
        final boolean available;

        MediaUsage(long bytes, int rows, int pending, boolean available) {
            this.bytes = bytes;
            this.rows = rows;
            this.pending = pending;
            this.available = available;
        }

        /**
         * legacy means readable with no pending rows but at least one app-owned row; ok means
         * there are no rows.
         */
        String state() {
            if (!available) return "unavailable";
            if (pending > 0) return "pending";
            return rows > 0 ? "legacy" : "ok";
        }

        boolean ready() {
            return available && pending == 0;
        }
    }

}
