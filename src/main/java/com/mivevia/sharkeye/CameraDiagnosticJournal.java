/*
 * Keeps a bounded camera-fault diagnostic journal in a private preferences file and builds
 * evidence reports from it. note, noteHealth and fault add timeline entries, update the retained
 * native and health snapshots and store the fault record. The retained snapshots live in one
 * Pending object per preferences instance, and a single daemon writer thread flushes it with
 * version checks and backoff retries. sample calls collapse into one latest Sample that the same
 * writer drains into recorder_state notes and follow-up or recording-verified reports, and a
 * generation counter bumped by clear and resetSampleWorker makes in-flight work stale. evidence
 * reads all of this back, together with capture files, marker files and process exit history, into
 * one JSON report.
 */
package com.mivevia.sharkeye;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Iterator;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder. Methods that touch Pending or the timeline lock the class object, while
 * sampling state is guarded by sampleLock and report retry state by the reports map.
 */
final class CameraDiagnosticJournal {
    /**
     * Preference keys for the retained native and health snapshots. Only writeSnapshot writes
     * them, always both in the same commit.
     */
    private static final String NATIVE = "critical_native_v1";
    private static final String HEALTH = "critical_health_v1";

    /**
     * One thread runs snapshot writes, sample drains and clear's deferred cleanup one at a time in
     * queue order. The daemon flag means pending work does not keep the JVM alive.
     */
    private static final ScheduledExecutorService writer =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "SharkSight-diagnostic-store");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Weak keys let an entry disappear with its SharedPreferences instance. An entry exists only
     * after persist registers it; until then retained() builds a fresh, unregistered Pending from
     * the stored JSON on every call.
     */
    private static final WeakHashMap<SharedPreferences, Pending> pending =
            new WeakHashMap<>();

    /**
     * Every method uses this one file name, so the pending and reports maps are keyed by the
     * instance the platform hands back for that name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sharksight_diagnostic_evidence",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the registered Pending, or a detached one loaded from prefs. A detached object
     * becomes current only when a caller passes it to persist; writeSnapshot skips any Pending
     * that is not the registered one. Callers hold the class lock.
     */
    private static Pending retained(SharedPreferences prefs) {
        Pending result = pending.get(prefs);
        return result == null ? new Pending(prefs) : result;
    }

    /**
     * Keeps at most one write task per Pending queued or running. A persist that arrives during a
     * write only bumps version, and writeSnapshot reschedules when it sees the version has
     * changed.
     */
    private static void schedule(SharedPreferences prefs,
                                 Pending state,
                                 long delayMs) {
        if (state.scheduled || state.writing) return;
        state.scheduled = true;
        try {
            // The task captures this exact Pending, so a later replacement in the map makes it
            // return early.
            writer.schedule(() -> writeSnapshot(prefs, state),
                    delayMs,
                    TimeUnit.MILLISECONDS);
        } catch (RuntimeException ignored) {
            // The executor rejected the task; a later persist may schedule again.
            state.scheduled = false;
        }
    }

    /**
     * Registers state as current for prefs, replacing any earlier Pending, whose queued write then
     * does nothing. Raising version marks an in-flight write as outdated, and resetting failures
     * restarts the backoff for this new content.
     */
    private static void persist(SharedPreferences prefs,
                                Pending state,
                                String timelineSnapshot) {
        pending.put(prefs, state);
        state.version++;
        state.dirty = true;
        state.failures = 0;
        if (timelineSnapshot != null) {
            // The timeline goes through apply here, separately from the snapshot commit on the
            // writer thread, so the two keys are not written as one unit.
            prefs.edit().putString("timeline", timelineSnapshot).apply();
        }
        // A zero delay means the write is queued at once, unless one is already scheduled or
        // running.
        schedule(prefs, state, 0L);
    }

    /**
     * Runs on the writer thread. It copies version and references under the lock, serializes and
     * commits outside it so callers are not blocked on disk I/O, then decides under the lock:
     * success with an unchanged version clears dirty, success with a newer version writes again,
     * and failure retries with backoff.
     */
    private static void writeSnapshot(SharedPreferences prefs,
                                      Pending state) {
        long version;
        JSONObject native_;
        JSONObject health;
        synchronized (CameraDiagnosticJournal.class) {
            // A newer Pending has replaced this one (clear installs an empty one), so this task
            // does nothing.
            if (pending.get(prefs) != state) return;
            state.scheduled = false;
            state.writing = true;
            // The version captured here is compared after the commit to detect persists that
            // happened during the write.
            version = state.version;
            native_ = state.native_;
            health = state.health;
        }
        String nativeJson = native_.toString();
        String healthJson = health.toString();
        boolean ok;
        try {
            // commit is synchronous and reports whether the write reached disk. Both keys go in
            // one edit, so they are stored together or not at all.
            ok = prefs.edit().putString(NATIVE, nativeJson)
                    .putString(HEALTH, healthJson).commit();
        } catch (Exception ignored) {
            ok = false;
        }
        synchronized (CameraDiagnosticJournal.class) {
            if (pending.get(prefs) != state) return;
            state.writing = false;
            if (ok) {
                state.failures = 0;
                // An equal version means nothing was persisted during the write, so disk now
                // matches memory.
                if (version == state.version) {
                    state.dirty = false;
                } else {
                    // A persist during the write could not schedule because writing was true, so
                    // the newer content is written from here.
                    schedule(prefs, state, 0L);
                }
            } else {
                state.dirty = true;
                // Dirty stays true after a failure, so evidence reports that the stored snapshot
                // may lag memory.
                state.failures++;
                if (state.failures <= 5) {
                    // Backoff doubles from 250 ms: failures 1 to 5 give 250, 500, 1000, 2000 and
                    // 4000 ms. After the fifth failure nothing is scheduled until the next persist
                    // resets failures.
                    long delay = 250L << (state.failures - 1);
                    schedule(prefs, state, delay);
                }
            }
        }
    }

    /**
     * In-memory retained snapshots plus the writer's bookkeeping flags. Every field is read and
     * written while the class lock is held.
     */
    private static final class Pending {
        JSONObject native_;
        JSONObject health;
        long version;
        boolean dirty;
        boolean scheduled;
        boolean writing;
        int failures;

        /**
         * Loads the persisted snapshots. A missing or malformed value becomes an empty object
         * through object().
         */
        Pending(SharedPreferences prefs) {
            native_ = object(prefs.getString(NATIVE, "{}"));
            health = object(prefs.getString(HEALTH, "{}"));
        }

        /**
         * Empty state used by clear, so the next write overwrites both stored snapshots with empty
         * objects.
         */
        Pending() {
            native_ = new JSONObject();
            health = new JSONObject();
        }
    }

    private CameraDiagnosticJournal() {}

    /**
     * Lenient parse: any exception while parsing yields an empty object, so callers never have to
     * handle a parse failure.
     */
    static JSONObject object(String value) {
        try { return new JSONObject(value); } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Same lenient rule for arrays; unparseable text becomes an empty array.
     */
    static JSONArray array(String value) {
        try { return new JSONArray(value); } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Stamps an entry with the app version, bootId from CameraBoot.read, wall time and elapsed
     * time. If a step throws, the fields already put stay and the rest are missing, which is why
     * callers read bootId with a -1 default.
     */
    static JSONObject identity(Context context) {
        JSONObject result = new JSONObject();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            result.put("versionCode", info.getLongVersionCode())
                    .put("versionName", info.versionName)
                    .put("bootId", CameraBoot.read(context))
                    .put("timeMs", System.currentTimeMillis())
                    .put("elapsedMs", SystemClock.elapsedRealtime());
        } catch (Exception ignored) {
            // Identity fields are best effort.
        }
        return result;
    }

    /**
     * Synchronized on the class, so the timeline read-modify-write and Pending updates cannot
     * interleave with noteHealth, fault or clear. The entry is appended to a timeline capped at
     * 16, and to a 12-entry OTA list for "ota_" kinds. Then either a changed native snapshot is
     * persisted, installer milestones are committed, or the edit is applied.
     */
    synchronized static void note(Context context, String kind, JSONObject data) {
        if (!SharkSightDiagnostics.enabled(context)) return;
        try {
            // Lifecycle evidence is noted first and keeps its own record even if a later step here
            // throws.
            CameraLifecycleEvidence.note(context, kind, data);
            JSONObject entry = identity(context)
                    .put("kind", CameraDiagnosticData.token(kind))
                    .put("data", data == null ? new JSONObject() : data);
            SharedPreferences prefs = prefs(context);
            JSONArray timeline = CameraDiagnosticData.append(
                    array(prefs.getString("timeline", "[]")), entry, 16);
            SharedPreferences.Editor editor = prefs.edit()
                    .putString("timeline", timeline.toString());
            if (kind != null && kind.startsWith("ota_")) {
                editor.putString("ota_milestones_v1", CameraDiagnosticData.append(
                        array(prefs.getString("ota_milestones_v1", "[]")), entry, 12)
                        .toString());
            }
            // A non-empty native key means the entry is eligible for native retention; other
            // entries only reach the timeline.
            if (!CameraDiagnosticRetention.nativeKey(entry).isEmpty()) {
                JSONObject fault = object(prefs.getString("fault", "{}"));
                Pending retained = retained(prefs);
                JSONObject previous = retained.native_;
                retained.native_ = CameraDiagnosticRetention.retainNative(
                        previous,
                        entry.optInt("bootId", -1),
                        entry,
                        fault.optLong("sessionId", -1L));
                // Reference comparison: retainNative signals "nothing changed" by returning the
                // object it was given. Only a new object is persisted, and persist writes the same
                // timeline string the editor holds.
                if (retained.native_ != previous) {
                    persist(prefs, retained, timeline.toString());
                } else {
                    editor.apply();
                }
            } else if ("ota_installer_pending_user_action".equals(kind)
                    || "ota_installer_confirmation_launch_requested".equals(kind)
                    || "ota_installer_confirmation_started".equals(kind)
                    || "ota_installer_result".equals(kind)) {
                // These installer milestones use a synchronous commit, so they are on disk before
                // note returns; other kinds use the asynchronous apply.
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception ignored) {
            // Diagnostics must be inert when storage or parsing fails.
        }
    }

    /**
     * Records a health state only when it changes the retained health snapshot. The incoming data
     * is copied through a toString round trip, so adding trigger never changes the caller's
     * object.
     */
    synchronized static void noteHealth(Context context,
                                        long revision,
                                        int bootId,
                                        long generation,
                                        String state,
                                        JSONObject data) {
        try {
            if (!SharkSightDiagnostics.enabled(context)) return;
            JSONObject health = data == null
                    ? new JSONObject()
                    : new JSONObject(data.toString());
            // healthTag derives the trigger from revision, boot and generation, so the stored
            // entry carries the scope it was recorded for.
            health.put("trigger", CameraDiagnosticRetention.healthTag(
                    revision, bootId, generation));
            JSONObject entry = identity(context)
                    .put("kind", state)
                    .put("data", health);
            // Drops the entry when the current boot differs from the caller's bootId, and also
            // when identity could not read a boot and left -1.
            if (entry.optInt("bootId", -1) != bootId) return;
            SharedPreferences prefs = prefs(context);
            Pending retained = retained(prefs);
            JSONObject previous = retained.health;
            JSONObject next = CameraDiagnosticRetention.retainHealth(
                    previous, revision, bootId, generation, entry);
            // An unchanged snapshot means neither the timeline nor the snapshot is written, so
            // repeated identical health states leave no trace.
            if (next == previous) return;
            JSONArray timeline = CameraDiagnosticData.append(
                    array(prefs.getString("timeline", "[]")), entry, 16);
            // The new snapshot is set before persist so the queued write serializes it; persist
            // also writes the timeline with this entry.
            retained.health = next;
            persist(prefs, retained, timeline.toString());
        } catch (Exception ignored) {
            // Diagnostics must be inert when storage or parsing fails.
        }
    }

    /**
     * Reads bridge-state.json from the external capture directory. A missing directory or file, a
     * file over 8192 bytes, or a read or parse failure yields an empty object; otherwise the
     * content passes through CameraDiagnosticData.bridge.
     */
    static JSONObject bridge(Context context) {
        try {
            File directory = context.getExternalFilesDir("capture");
            if (directory == null) return new JSONObject();
            File file = new File(directory, "bridge-state.json");
            if (!file.isFile() || file.length() > 8192) return new JSONObject();
            return CameraDiagnosticData.bridge(object(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * For each fixed marker name in the files directory, reports existence and last-modified time.
     * bootId is added only for a regular, non-link file of at most 32 bytes whose trimmed ASCII
     * text parses as a long. For example, "42\n" gives bootId 42, while "abc" gives modifiedMs
     * only.
     */
    static JSONObject markers(Context context) {
        JSONObject result = new JSONObject();
        for (String name : new String[] {
                "camera-fault.pending", "camera-recording.pending",
                "camera-preview.pending", "camera-terminal.pending",
                "camera-update.pending"
        }) {
            try {
                java.io.File file = new java.io.File(context.getFilesDir(), name);
                // NOFOLLOW_LINKS makes a symbolic link count by its own presence and timestamp
                // rather than its target's.
                if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) continue;
                JSONObject marker = new JSONObject().put("modifiedMs",
                        Files.getLastModifiedTime(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                                .toMillis());
                if (file.isFile() && !Files.isSymbolicLink(file.toPath())
                        && file.length() <= 32) {
                    try {
                        marker.put("bootId", Long.parseLong(new String(
                                Files.readAllBytes(file.toPath()),
                                StandardCharsets.US_ASCII).trim()));
                    } catch (Exception ignored) {
                        // Malformed local marker contributes existence and age only.
                    }
                }
                // A marker that exists is reported even when its content cannot be read; only an
                // exception before this point omits it.
                result.put(name, marker);
            } catch (Exception ignored) {
                // Omit unreadable marker state.
            }
        }
        return result;
    }

    /**
     * Asks for up to 8 recent exit records for this package and keeps only those whose process
     * name equals the package name, stopping at 3. The platform returns them newest first.
     */
    static JSONArray exits(Context context) {
        JSONArray result = new JSONArray();
        try {
            ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return result;
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 8)) {
                // Null records and exits of the package's other processes are skipped and do not
                // count toward the limit of 3.
                if (exit == null || !context.getPackageName()
                        .equals(exit.getProcessName())) continue;
                JSONObject exitSummary = CameraLifecycleEvidence.exitSummary(
                        context.getPackageName(), exit);
                result.put(new JSONObject().put("timeMs", exit.getTimestamp())
                        .put("reason", exit.getReason())
                        .put("status", exit.getStatus())
                        .put("importance", exit.getImportance())
                        .put("kind", exitKind(context.getPackageName(), exit.getDescription()))
                        .put("reasonName", exitSummary.optString("reasonName", "unknown"))
                        .put("initiator", exitSummary.optString("initiator", "not_available"))
                        .put("processSummaryAvailable",
                                exitSummary.optBoolean("processSummaryAvailable", false))
                        .put("processSummary", exitSummary.optJSONObject("processSummary")));
                if (result.length() == 3) break;
            }
        } catch (Exception ignored) {
            // Historical process evidence is optional.
        }
        return result;
    }

    /**
     * Classifies the exit description without exporting its text. For package "a.b": "stop a.b due
     * to installPackageLI" gives package_install, "stop a.b due to from pid 123" gives
     * external_stop_request, and "from pid 0" gives unclassified_present because the pid must
     * start with 1 to 9.
     */
    static String exitKind(String packageName, String description) {
        if (description == null || description.isEmpty()) return "none";
        if (description.equals("stop " + packageName + " due to installPackageLI")) {
            return "package_install";
        }
        // Pattern.quote makes dots in the package name match literally, and matches requires the
        // whole description to fit the pattern.
        if (description.matches("stop " + Pattern.quote(packageName)
                + " due to from pid [1-9][0-9]*")) {
            return "external_stop_request";
        }
        return "unclassified_present";
    }

    /**
     * Scans the tail of the session's per-camera flat log for native codes. Nothing is read
     * without a positive session_id. When dual is absent or true, camera and second_camera are
     * scanned (defaults 8 and 5); when dual is false, only camera is. Ids outside 0 to 9 are
     * skipped.
     */
    static JSONArray codes(Context context, JSONObject bridge) {
        JSONArray result = new JSONArray();
        long session = bridge.optLong("session_id", 0L);
        if (session <= 0L) return result;
        try {
            java.io.File directory = context.getExternalFilesDir("capture");
            if (directory == null) return result;
            int[] selected = bridge.optBoolean("dual", true)
                    ? new int[] {bridge.optInt("camera", 8),
                    bridge.optInt("second_camera", 5)}
                    : new int[] {bridge.optInt("camera", 8)};
            for (int camera : selected) {
                if (camera < 0 || camera > 9) continue;
                java.io.File log = new java.io.File(directory,
                        "camera-" + camera + "-" + session + "-flat.log");
                // Non-files and symbolic links are skipped, so only regular log files under the
                // capture directory are read.
                if (!log.isFile() || Files.isSymbolicLink(log.toPath())) continue;
                try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
                    // At most the last 32768 bytes are read. A 100000-byte log seeks to 67232, and
                    // a 1000-byte log seeks to 0 and is read whole; the int cast holds because the
                    // value is capped.
                    int length = (int) Math.min(file.length(), 32768L);
                    file.seek(file.length() - length);
                    byte[] bytes = new byte[length];
                    file.readFully(bytes);
                    // The tail may start in the middle of a line or a multi-byte character; the
                    // UTF-8 decode replaces malformed bytes instead of failing.
                    JSONArray codes = CameraDiagnosticData.nativeCodes(
                            new String(bytes, StandardCharsets.UTF_8), camera);
                    for (int index = 0; index < codes.length(); index++) {
                        result.put(codes.optJSONObject(index));
                    }
                }
            }
        } catch (Exception ignored) {
            // Native logs may be damaged, truncated, or removed.
        }
        return result;
    }

    /**
     * Same session, camera selection and 32768-byte tail as codes, but only camera ids 0, 4, 5, 8
     * and 9 are read. Each yields at most one teardown object, and null means none was found.
     */
    static JSONArray teardowns(Context context, JSONObject bridge) {
        JSONArray result = new JSONArray();
        long session = bridge.optLong("session_id", 0L);
        if (session <= 0L) return result;
        try {
            java.io.File directory = context.getExternalFilesDir("capture");
            if (directory == null) return result;
            int[] selected = bridge.optBoolean("dual", true)
                    ? new int[] {bridge.optInt("camera", 8),
                    bridge.optInt("second_camera", 5)}
                    : new int[] {bridge.optInt("camera", 8)};
            for (int camera : selected) {
                if (camera != 0 && camera != 4 && camera != 5
                        && camera != 8 && camera != 9) continue;
                java.io.File log = new java.io.File(directory,
                        "camera-" + camera + "-" + session + "-flat.log");
                if (!log.isFile() || Files.isSymbolicLink(log.toPath())) continue;
                try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
                    int length = (int) Math.min(file.length(), 32768L);
                    file.seek(file.length() - length);
                    byte[] bytes = new byte[length];
                    file.readFully(bytes);
                    JSONObject teardown = CameraDiagnosticData.nativeTeardown(
                            new String(bytes, StandardCharsets.UTF_8), camera, session);
                    if (teardown != null) result.put(teardown);
                }
            }
        } catch (Exception ignored) {
            // Termination markers improve attribution but can be absent.
        }
        return result;
    }

    /**
     * Builds and commits the fault record. restored marks a fault rebuilt from an unresolved
     * earlier session: it changes source, leaves the original identity unknown, omits teardowns
     * and stamps worker notes with the boot from faultBoot instead of the current boot.
     * Synchronized on the class, so withWorkerNotes re-enters the same monitor.
     */
    synchronized static void fault(Context context,
                                   String reason,
                                   long sessionId,
                                   long revision,
                                   boolean restored) {
        if (!SharkSightDiagnostics.enabled(context)) return;
        try {
            CameraLifecycleEvidence.note(context, "camera_fault_observed", new JSONObject()
                    .put("revision", revision)
                    .put("sessionId", sessionId));
            SharedPreferences prefs = prefs(context);
            JSONObject bridge = bridge(context);
            // lastCapture is written by observeSample whenever the bridge reports busy, so it
            // holds the latest busy snapshot before the fault.
            JSONObject previous = object(prefs.getString("lastCapture", "{}"));
            JSONObject fault = new JSONObject()
                    .put("revision", revision)
                    .put("reason", reason)
                    .put("sessionId", sessionId)
                    .put("source", restored
                            ? "unresolved_previous_session" : "observed_failure")
                    .put("firstObserved", identity(context))
                    .put("originalIdentityKnown", !restored)
                    .put("markers", markers(context))
                    .put("bridgeAtDetection", bridge)
                    .put("previousCapture", previous)
                    .put("processExits", exits(context))
                    .put("lifecycle", CameraLifecycleEvidence.snapshot(context))
                    .put("nativeCodes", codes(context, bridge))
                    .put("nativeTeardown", restored || sessionId <= 0L
                            || bridge.optLong("session_id", 0L) != sessionId
                            ? new JSONArray() : teardowns(context, bridge));
            // Only a live observation records originalIdentity; a restored fault keeps just
            // firstObserved.
            if (!restored) fault.put("originalIdentity", identity(context));
            // For a restored fault, the boot is derived from the fault object being built rather
            // than from the current boot.
            int timestampBoot = restored
                    ? CameraDiagnosticRetention.faultBoot(fault) : CameraBoot.read(context);
            fault.put("timeline", withWorkerNotes(
                    context, array(prefs.getString("timeline", "[]")),
                    bridge, timestampBoot));
            // commit puts the fault on disk before fault returns; any failure on the way is
            // swallowed by the catch.
            prefs.edit().putString("fault", fault.toString()).commit();
        } catch (Exception ignored) {
            // A fault report must not introduce a recovery failure.
        }
    }

    /**
     * Composes the report for revision. The stored fault is used only when its revision matches;
     * otherwise a placeholder marked legacy_saved_fault stands in. Any failure becomes one
     * IOException, so callers handle a single checked type.
     */
    static JSONObject evidence(Context context, long revision, String trigger)
            throws IOException {
        JSONObject result = new JSONObject();
        try {
            SharedPreferences prefs = prefs(context);
            JSONObject storedFault = object(prefs.getString("fault", "{}"));
            JSONObject fault = storedFault.optLong("revision", -1L) == revision
                    ? storedFault
                    : new JSONObject().put("source", "legacy_saved_fault")
                            .put("originalIdentityKnown", false)
                            .put("revision", revision);
            JSONObject currentBridge = bridge(context);
            JSONArray timeline = array(prefs.getString("timeline", "[]"));
            JSONObject originalBridge = CameraDiagnosticRetention.originalScope(fault);
            JSONObject teardown = new JSONObject();
            // Finalization evidence is looked up only when scope accepts the fault's original
            // bridge; otherwise the report carries an empty object.
            if (CameraDiagnosticRetention.scope(originalBridge)) {
                long teardownSession = originalBridge.optLong("session_id", -1L);
                JSONObject freshTeardown = NativeFinalizationTerminalState.read(
                        context.getExternalFilesDir("capture"),
                        teardownSession,
                        revision);
                // A fresh terminal state wins and is cached under nativeFinalization. The cached
                // copy is used only when both revision and session match, so a cache left by
                // another fault is ignored.
                if (freshTeardown.length() > 0) {
                    prefs.edit().putString("nativeFinalization", freshTeardown.toString()).commit();
                    teardown = freshTeardown;
                } else {
                    JSONObject stored = object(prefs.getString("nativeFinalization", "{}"));
                    if (stored.optLong("revision", -1L) == revision
                            && stored.optLong("sessionId", -1L) == teardownSession) {
                        teardown = stored;
                    }
                }
            }
            // The original session counts as complete when the bridge now shows a different
            // session id; its worker notes are then added, stamped with the fault's boot.
            boolean originalSessionComplete = CameraDiagnosticRetention.scope(originalBridge)
                    && originalBridge.optLong("session_id")
                    != currentBridge.optLong("session_id", -1L);
            if (originalSessionComplete) {
                int timestampBoot = CameraDiagnosticRetention.faultBoot(fault);
                timeline = withWorkerNotes(context, timeline, originalBridge, timestampBoot);
            }
            // Notes for the current session are stamped with the fault's boot when it is the
            // fault's session, and with the current boot otherwise. The -1 default on the current
            // side and the 0 default on the original side keep two missing ids from counting as
            // equal.
            timeline = withWorkerNotes(
                    context, timeline, currentBridge,
                    CameraDiagnosticRetention.scope(originalBridge)
                            && originalBridge.optLong("session_id")
                            == currentBridge.optLong("session_id", -1L)
                            ? CameraDiagnosticRetention.faultBoot(fault)
                            : CameraBoot.read(context));
            JSONObject nativeSnapshot;
            JSONObject healthSnapshot;
            boolean dirty;
            // References and the dirty flag are read together under the lock, so select sees a
            // consistent pair; dirty tells it the stored snapshots may lag memory.
            synchronized (CameraDiagnosticJournal.class) {
                Pending retained = retained(prefs);
                nativeSnapshot = retained.native_;
                healthSnapshot = retained.health;
                dirty = retained.dirty;
            }
            JSONObject selection = CameraDiagnosticRetention.select(
                    timeline, nativeSnapshot, healthSnapshot,
                    fault, currentBridge, revision, CameraBoot.read(context), dirty);
            JSONArray retainedTimeline = selection.getJSONArray("entries");
            // history is marked truncated when select warns, or when its entries differ from the
            // full timeline in length or content.
            boolean truncated = selection.optBoolean("warning")
                    || retainedTimeline.length() != timeline.length()
                    || !retainedTimeline.toString().equals(timeline.toString());
            JSONObject recordingProof = object(prefs.getString("recordingProof", "{}"));
            // Proofs are reported only for a positive revision that equals the one stored with
            // them; anything else is reported as empty.
            if (revision <= 0L || BridgeClock.integer(recordingProof, "revision") != revision) {
                recordingProof = new JSONObject();
            }
            JSONObject savedProof = object(prefs.getString("savedClipProof", "{}"));
            if (revision <= 0L || BridgeClock.integer(savedProof, "revision") != revision) {
                savedProof = new JSONObject();
            }
            String savedImage = FactoryPictureEvidence.current(
                    prefs.getString("factoryLiveImage", "unknown"),
                    prefs.getLong("factoryConfirmedBoot", -1L),
                    prefs.getLong("factoryConfirmedRevision", -1L),
                    prefs.getLong("factoryConfirmedSession", -1L),
                    prefs.getLong("factoryConfirmedElapsed", -1L),
                    CameraBoot.read(context), revision,
                    fault.optLong("sessionId", -1L), SystemClock.elapsedRealtime());
            SharedPreferences shark = context.getSharedPreferences("sharksight",
                    Context.MODE_PRIVATE);
            long followupRevision = shark.getLong("camera_fault_auto_followup_revision", -1L);
            long followupBoot = shark.getLong("camera_fault_auto_followup_boot", -1L);
            long followupSession = shark.getLong("camera_fault_auto_followup_session", -1L);
            long followupGeneration = shark.getLong("camera_fault_auto_followup_generation", -1L);
            // The automatic follow-up is current only when its recorded revision, boot and session
            // equal the live fault's and its generation is positive. The -2 defaults keep missing
            // fault keys from matching the -1 defaults of the follow-up keys.
            boolean current = followupRevision == revision
                    && followupRevision == shark.getLong("camera_fault_revision", -2L)
                    && followupBoot == shark.getLong("camera_fault_boot", -2L)
                    && followupSession == shark.getLong("camera_fault_session", -2L)
                    && followupGeneration > 0L;
            // An attempt counts only if it was recorded for the same revision, boot and
            // generation, and retirement additionally needs revision, boot and session to match.
            boolean attemptRecorded = current
                    && shark.getLong("camera_fault_attempt", -1L) == followupRevision
                    && shark.getLong("camera_fault_attempt_boot", -1L) == followupBoot
                    && shark.getLong("camera_fault_attempt_generation", -1L) == followupGeneration;
            boolean retired = attemptRecorded
                    && shark.getLong("camera_fault_retired_revision", -1L) == followupRevision
                    && shark.getLong("camera_fault_retired_boot", -1L) == followupBoot
                    && shark.getLong("camera_fault_retired_session", -1L) == followupSession;
            long requestedElapsed = current
                    ? shark.getLong("camera_fault_auto_followup_requested_elapsed", -1L) : -1L;
            long now = SystemClock.elapsedRealtime();
            // Age is -1 when nothing was requested or when now is before the request time, which
            // happens when the elapsed clock restarted. Otherwise it is capped at 86400000 ms. For
            // example, requested 5000 and now 12000 give 7000.
            long ageMs = requestedElapsed < 0L || now < requestedElapsed
                    ? -1L
                    : Math.min(86400000L, now - requestedElapsed);
            boolean consumed = current && shark.getLong(
                    "camera_fault_auto_followup_consumed_generation", -1L) == followupGeneration;
            // Precedence: not_current, then attempt_recorded, then consumed_without_attempt, then
            // pending or expired_before_start as decided by CameraAutomaticRetryPolicy.within.
            String followupState = !current ? "not_current"
                    : attemptRecorded ? "attempt_recorded"
                    : consumed ? "consumed_without_attempt"
                    : CameraAutomaticRetryPolicy.within(requestedElapsed, now)
                            ? "pending" : "expired_before_start";
            JSONObject automaticRecovery = new JSONObject()
                    .put("revision", followupRevision)
                    .put("bootId", followupBoot)
                    .put("sessionId", followupSession)
                    .put("generation", followupGeneration)
                    .put("requestedElapsedMs", requestedElapsed)
                    .put("ageMs", ageMs)
                    .put("state", followupState)
                    .put("attemptElapsedMs", attemptRecorded
                            ? shark.getLong("camera_fault_attempt_began", -1L) : -1L)
                    .put("retiredElapsedMs", retired
                            ? shark.getLong("camera_fault_retired_elapsed", -1L) : -1L)
                    .put("consumed", consumed);
            // Package replacement values are copied as stored. The identity strings themselves are
            // not exported; the report only says whether each is non-empty.
            JSONObject packageRecovery = new JSONObject()
                    .put("revision", shark.getLong(
                            "camera_fault_package_retired_revision", -1L))
                    .put("bootId", shark.getLong(
                            "camera_fault_package_retired_boot", -1L))
                    .put("retiredElapsedMs", shark.getLong(
                            "camera_fault_package_retired_elapsed", -1L))
                    .put("exitTimeMs", shark.getLong(
                            "camera_fault_package_retired_exit", -1L))
                    .put("retirementProofPresent", shark.getString(
                            "camera_fault_package_retired_identity", "").length() > 0)
                    .put("attemptProofPresent", shark.getString(
                            "camera_fault_package_attempt_identity", "").length() > 0);
            JSONObject recoveryTiming = new JSONObject();
            CameraRecoveryTiming.Snapshot timing = CameraRecoveryTiming.snapshot(
                    context, revision);
            // A null timing snapshot leaves recoveryTiming as an empty object rather than omitting
            // the key.
            if (timing != null) {
                recoveryTiming.put("schemaVersion", timing.schemaVersion)
                        .put("source", timing.source)
                        .put("bootId", timing.bootId)
                        .put("revision", timing.revision)
                        .put("sessionId", timing.sessionId)
                        .put("generation", timing.generation)
                        .put("requestedElapsedMs", timing.requestedElapsedMs)
                        .put("lockWaitStartedElapsedMs", timing.lockWaitStartedElapsedMs)
                        .put("lockAcquiredElapsedMs", timing.lockAcquiredElapsedMs)
                        .put("lockWaitPolls", timing.lockWaitPolls)
                        .put("partialScanBeginElapsedMs", timing.partialScanBeginElapsedMs)
                        .put("partialScanEndElapsedMs", timing.partialScanEndElapsedMs)
                        .put("partialScanned", timing.partialScanned)
                        .put("partialScanCount", timing.partialScanCount)
                        .put("partialExclusive", timing.partialExclusive)
                        .put("beginTestElapsedMs", timing.beginTestElapsedMs)
                        .put("beginResult", timing.beginResult)
                        .put("outcomeElapsedMs", timing.outcomeElapsedMs)
                        .put("outcome", timing.outcome);
            }
            JSONObject healthReceipt = CameraDiagnosticRetention.healthReceipt(
                    healthSnapshot, revision, CameraBoot.read(context));
            result.put("recordingProof", recordingProof)
                    .put("savedClipProof", savedProof)
                    .put("nativeFinalization", teardown)
                    .put("automaticRecovery", automaticRecovery)
                    .put("recoveryTiming", recoveryTiming)
                    .put("packageReplacementRecovery", packageRecovery)
                    .put("healthReceipt", healthReceipt)
                    .put("schemaVersion", 2)
                    .put("eventKind", trigger)
                    .put("originalFault", fault)
                    .put("timeline", retainedTimeline)
                    .put("otaTimeline", array(prefs.getString("ota_milestones_v1", "[]")))
                    .put("currentBridge", currentBridge)
                    .put("currentMarkers", markers(context))
                    .put("currentNativeCodes", codes(context, currentBridge))
                    .put("currentNativeTeardown", teardowns(context, currentBridge))
                    .put("currentProcessExits", exits(context))
                    .put("currentLifecycle", CameraLifecycleEvidence.snapshot(context))
                    .put("factoryLiveImage", savedImage)
                    .put("factoryConfirmedAtMs", "unknown".equals(savedImage)
                            ? 0L : prefs.getLong("factoryConfirmedAtMs", 0L));
            // Generation and process id are added only when running inside a sample drain, so
            // eventCurrent can later drop this report if clear bumps the generation.
            Long sampleGeneration = reportGeneration.get();
            if (sampleGeneration != null) {
                result.put("sampleGeneration", sampleGeneration)
                        .put("sampleProcess", sampleProcess);
            }
            if (truncated) {
                result.put("historyTruncated", true);
            }
            return result;
        } catch (Exception exception) {
            throw new IOException("diagnostic composition failed", exception);
        }
    }

    /**
     * Appends recorder_state entries from CameraWorkerEvidence for the bridge's session and
     * cameras, and for the current generation also feeds them into native retention. The bridge
     * must have numeric session_id, camera and second_camera and a boolean dual; otherwise the
     * timeline is returned unchanged.
     */
    private static JSONArray withWorkerNotes(Context context,
                                             JSONArray timeline,
                                             JSONObject bridge,
                                             int bootId) {
        Long admitted = reportGeneration.get();
        // Outside a drain there is no thread-local value, so the current generation is used and
        // the retention update below always runs.
        long generation = admitted == null ? sampleGeneration : admitted;
        try {
            Object session = bridge.opt("session_id");
            Object front = bridge.opt("camera");
            Object rear = bridge.opt("second_camera");
            Object dual = bridge.opt("dual");
            if (!(session instanceof Number)
                    || !(front instanceof Number)
                    || !(rear instanceof Number)
                    || !(dual instanceof Boolean)) {
                return timeline;
            }
            long frontCamera = bridge.getLong("camera");
            long rearCamera = bridge.getLong("second_camera");
            // Range check before the int cast, so a value such as 4294967304 is rejected instead
            // of wrapping to 8.
            if (frontCamera < Integer.MIN_VALUE || frontCamera > Integer.MAX_VALUE
                    || rearCamera < Integer.MIN_VALUE || rearCamera > Integer.MAX_VALUE) {
                return timeline;
            }
            Iterator<CameraWorkerEvidence.Record> records = CameraWorkerEvidence.read(
                    context.getExternalFilesDir("capture"),
                    bridge.getLong("session_id"),
                    (int) frontCamera,
                    (int) rearCamera,
                    bridge.getBoolean("dual")).iterator();
            while (records.hasNext()) {
                CameraWorkerEvidence.Record record = records.next();
                JSONObject reference = new JSONObject()
                        .put("session_id", record.session)
                        .put("camera", record.camera)
                        .put("second_camera", record.second);
                JSONObject entry = identity(context)
                        .put("kind", "recorder_state")
                        .put("data", new JSONObject()
                                .put("trigger", record.trigger)
                                .put("camera", record.camera)
                                .put("status", record.status)
                                .put("bridge", reference));
                SharedPreferences prefs = prefs(context);
                JSONObject fault = object(prefs.getString("fault", "{}"));
                // Optimistic loop: retainNative runs outside the lock, and its result is applied
                // only if the registered Pending and its native_ are still the ones that were
                // read; otherwise it retries with the newer value. With no registered Pending, the
                // detached one is applied and persist registers it.
                for (;;) {
                    Pending retained;
                    JSONObject previous;
                    synchronized (CameraDiagnosticJournal.class) {
                        retained = retained(prefs);
                        previous = retained.native_;
                    }
                    JSONObject next = CameraDiagnosticRetention.retainNative(
                            previous, bootId, entry, fault.optLong("sessionId", -1L));
                    synchronized (CameraDiagnosticJournal.class) {
                        // Stale generations still annotate the timeline but leave retained state alone.
                        if (generation == sampleGeneration) {
                            Pending current = pending.get(prefs);
                            if (current != null
                                    && (current != retained || current.native_ != previous)) {
                                // Another thread changed the retained state in between, so the
                                // computation is redone from the new value.
                                continue;
                            }
                            if (next != previous) {
                                retained.native_ = next;
                                // A null timeline means only the snapshot write is scheduled; the
                                // caller owns the timeline being built.
                                persist(prefs, retained, null);
                            }
                        }
                    }
                    // The timeline gets the entry for every record, stale generation or not,
                    // capped at 16.
                    timeline = CameraDiagnosticData.append(timeline, entry, 16);
                    break;
                }
            }
        } catch (Exception ignored) {
            // Worker evidence can be absent or malformed.
        }
        return timeline;
    }

    /**
     * Bumped by clear and resetSampleWorker under sampleLock; work tagged with an older value is
     * skipped. volatile so reads outside the lock see the latest value.
     */
    private static volatile long sampleGeneration;
    /**
     * Set only while drainSamples runs observeSample, carrying that sample's generation to report
     * code on the same thread.
     */
    private static final ThreadLocal<Long> reportGeneration = new ThreadLocal<>();
    /**
     * Random id per process, so eventCurrent compares generations only for events stamped by this
     * process and keeps events from any other run.
     */
    private static final String sampleProcess = UUID.randomUUID().toString();

    /**
     * Immutable capture of one sample call, passed from the caller's thread to the writer thread.
     */
    private static final class Sample {
        final Context context;
        final JSONObject bridge;
        final String status;
        final int avm;
        final boolean ready;
        final long elapsed;
        final long generation;
        final long revision;

        Sample(Context context,
               JSONObject bridge,
               String status,
               int avm,
               boolean ready,
               long elapsed,
               long generation,
               long revision) {
            this.context = context;
            this.bridge = bridge;
            this.status = status;
            this.avm = avm;
            this.ready = ready;
            this.elapsed = elapsed;
            this.generation = generation;
            this.revision = revision;
        }
    }
    /**
     * Guards nextSample, sampleScheduled, lastState, lastSample and pendingClears, and makes
     * generation bumps and generation checks atomic with them.
     */
    private static final Object sampleLock = new Object();
    /**
     * Only the newest undrained sample is kept; a newer call overwrites it, so bursts collapse to
     * one observation.
     */
    private static Sample nextSample;
    /**
     * True while a drain is queued or running, so sample queues at most one drain at a time;
     * awaitSamples waits for it to clear.
     */
    private static boolean sampleScheduled;
    /**
     * Dedup state for recorder_state notes; reset to empty and zero so the first sample after a
     * reset is always noted.
     */
    private static String lastState = "";
    private static long lastSample;
    /**
     * Frame progress tracker, guarded by its own monitor and tied to the revision, boot and
     * generation below.
     */
    private static final CameraDiagnosticData.Progress progress =
            new CameraDiagnosticData.Progress();
    private static long progressRevision = -1L;
    private static long progressBoot = -1L;
    private static long progressGeneration = -1L;
    /**
     * Number of clear cleanup tasks queued on the writer and not yet finished; awaitSamples waits
     * for it to reach zero.
     */
    private static int pendingClears;

    /**
     * Takes the latest sample, skips it if its generation is stale, and runs observeSample with
     * the thread-local set. The outer finally then either clears sampleScheduled and wakes
     * waiters, or queues another drain for a sample that arrived meanwhile, even if observeSample
     * threw.
     */
    private static void drainSamples() {
        Sample sample;
        synchronized (sampleLock) {
            sample = nextSample;
            nextSample = null;
        }
        try {
            if (sample == null || !active(sample)) {
                return;
            }
            reportGeneration.set(sample.generation);
            try {
                observeSample(sample);
            } finally {
                // Removed so later tasks on the same writer thread, such as writeSnapshot or
                // clear, do not inherit a generation.
                reportGeneration.remove();
            }
        } finally {
            synchronized (sampleLock) {
                if (nextSample == null) {
                    sampleScheduled = false;
                    sampleLock.notifyAll();
                } else {
                    try {
                        writer.execute(CameraDiagnosticJournal::drainSamples);
                    } catch (RuntimeException ignored) {
                        // If the executor refuses the task, the waiting sample is dropped and the
                        // flag cleared, so awaitSamples does not wait forever.
                        sampleScheduled = false;
                        nextSample = null;
                        sampleLock.notifyAll();
                    }
                }
            }
        }
    }

    private static boolean active(Sample sample) {
        synchronized (sampleLock) {
            return sample.generation == sampleGeneration;
        }
    }

    /**
     * True on threads that are not draining; inside a drain, true only while that drain's
     * generation is still current.
     */
    static boolean reportCurrent() {
        Long admitted = reportGeneration.get();
        return admitted == null || admitted == sampleGeneration;
    }

    /**
     * An event is kept unless its evidence carries this process's sampleProcess and a different
     * generation. For example, evidence from this process with generation 3 while the current one
     * is 4 gives false, and an event without evidence gives true.
     */
    static boolean eventCurrent(JSONObject event) {
        JSONObject diagnostic = event == null
                ? null : event.optJSONObject("diagnostic");
        JSONObject evidence = diagnostic == null
                ? null : diagnostic.optJSONObject("evidence");
        return evidence == null
                || !sampleProcess.equals(evidence.optString("sampleProcess"))
                || evidence.optLong("sampleGeneration", -1L) == sampleGeneration;
    }

    static ReportOperation admitReportOperation(Context context,
                                                JSONObject report) {
        return admitReportOperation(context, report, null);
    }

    /**
     * Under sampleLock, returns a token holding the current generation, or null when the given
     * active operation is stale, diagnostics are disabled, the calling drain is stale, or the
     * report's evidence is stale. The holder can later call current() to check again.
     */
    static ReportOperation admitReportOperation(Context context,
                                                JSONObject report,
                                                ReportOperation active) {
        synchronized (sampleLock) {
            if ((active != null && active.generation != sampleGeneration)
                    || !SharkSightDiagnostics.enabled(context)
                    || !reportCurrent()
                    || !eventCurrent(report)) {
                return null;
            }
            return new ReportOperation(sampleGeneration);
        }
    }

    /**
     * Generation token for a report in progress; current() turns false once clear or
     * resetSampleWorker bumps the generation.
     */
    static final class ReportOperation {
        private final long generation;

        ReportOperation(long generation) {
            this.generation = generation;
        }

        boolean current() {
            synchronized (sampleLock) {
                return generation == sampleGeneration;
            }
        }
    }

    /**
     * Makes queued and running samples stale and resets dedup so the next sample is noted.
     * sampleScheduled is left alone because any drain still in flight clears it itself.
     */
    static void resetSampleWorker() {
        synchronized (sampleLock) {
            sampleGeneration++;
            nextSample = null;
            lastState = "";
            lastSample = 0L;
        }
    }

    /**
     * Waits until no drain is queued or running and no clear cleanup is pending, returning false
     * on timeout. The nanoTime deadline keeps spurious wakeups from extending the total wait; a
     * timeout of zero or less returns false at once if work is pending.
     */
    static boolean awaitSamples(long timeoutMs) throws InterruptedException {
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (sampleLock) {
            while (sampleScheduled || pendingClears > 0) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(sampleLock, remaining);
            }
            return true;
        }
    }

    /**
     * Does little work on the caller's thread: captures a bridge copy, elapsed time and the
     * current fault revision as nextSample, and queues a drain only when none is pending. A null
     * context or bridge is ignored.
     */
    static void sample(Context context,
                       JSONObject bridge,
                       String status,
                       int avm,
                       boolean ready) {
        if (context == null || bridge == null) {
            return;
        }
        // The application context is kept, so a queued sample does not hold on to a shorter-lived
        // context.
        Context safeContext = context.getApplicationContext();
        if (safeContext == null) {
            safeContext = context;
        }
        JSONObject safeBridge = CameraDiagnosticData.bridge(bridge);
        long elapsed = SystemClock.elapsedRealtime();
        // The revision captured now lets observeSample drop the sample if a new fault was recorded
        // before it drained.
        long revision = safeContext.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                .getLong("camera_fault_revision", 0L);
        synchronized (sampleLock) {
            nextSample = new Sample(
                    safeContext,
                    safeBridge,
                    status,
                    avm,
                    ready,
                    elapsed,
                    sampleGeneration,
                    revision);
            if (sampleScheduled) {
                return;
            }
            sampleScheduled = true;
            try {
                writer.execute(CameraDiagnosticJournal::drainSamples);
            } catch (RuntimeException ignored) {
                sampleScheduled = false;
                nextSample = null;
                sampleLock.notifyAll();
            }
        }
    }

    /**
     * Runs on the writer thread. It drops samples whose revision changed since capture or whose
     * bridge boot_id differs from the current boot, notes recorder_state on change or every 30 s,
     * then tries the follow-up report and the recording-verified report. Each report is gated by
     * ReportRetry backoff, with active(sample) checked again between slow steps.
     */
    private static void observeSample(Sample sample) {
        try {
            Context context = sample.context;
            if (!SharkSightDiagnostics.enabled(context)) return;
            JSONObject bridge = sample.bridge;
            long elapsed = sample.elapsed;
            String status = sample.status;
            int avm = sample.avm;
            long revision = context.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                    .getLong("camera_fault_revision", 0L);
            int boot = CameraBoot.read(context);
            if (revision != sample.revision || (bridge.has("boot_id")
                    && BridgeClock.integer(bridge, "boot_id") != boot)) return;
            synchronized (progress) {
                if (progressRevision != revision
                        || progressBoot != boot
                        || progressGeneration != sample.generation) {
                    // When the revision, boot or generation changes, the tracker is given an
                    // empty, not-ready observation before it starts following the new scope.
                    progress.observe(new JSONObject(), elapsed, false);
                    progressRevision = revision;
                    progressBoot = boot;
                    progressGeneration = sample.generation;
                }
            }
            // The dedup key joins status, avm and selected bridge fields; a change in any of them
            // admits a new note.
            String state = status + "|" + avm + "|" + bridge.optString("state")
                    + "|" + bridge.optString("failure_reason") + "|"
                    + bridge.optBoolean("ready") + "|" + bridge.optLong("session_id")
                    + "|" + bridge.optString("front_phase") + "|"
                    + bridge.optString("rear_phase");
            boolean admitted = false;
            synchronized (sampleLock) {
                if (!active(sample)) return;
                // With lastSample 0 and an unchanged key, a sample at 10000 is skipped and one at
                // 30000 is noted. An elapsed value below lastSample is always admitted.
                if (!state.equals(lastState)
                        || elapsed - lastSample >= 30000L
                        || elapsed < lastSample) {
                    lastState = state;
                    lastSample = elapsed;
                    admitted = true;
                }
            }
            if (admitted) {
                note(context, "recorder_state", new JSONObject()
                        .put("status", status)
                        .put("avm", avm)
                        .put("bridge", bridge));
                // Busy bridges are saved as lastCapture, which fault later reports as
                // previousCapture.
                if (bridge.optBoolean("busy")) {
                    prefs(context).edit().putString("lastCapture",
                            identity(context).put("bridge", bridge).toString()).apply();
                }
            }
            SharedPreferences prefs = prefs(context);
            ReportRetries reports = reports(prefs);
            long reportElapsed = SystemClock.elapsedRealtime();
            // The follow-up is sent once per revision: the marker must be below revision, the
            // retry must be due (10 s after this revision and boot were first seen), the sample
            // must still be current, and begin must reserve the attempt, moving the next retry
            // forward before sending.
            if (revision > 0L && prefs.getLong("followupSentRevision", 0L) < revision
                    && reports.followup.due(revision, boot, reportElapsed, 10000L)
                    && active(sample)
                    && reports.followup.begin(revision, boot, reportElapsed)) {
                boolean submitted = false;
                boolean marked = false;
                try {
                    submitted = SharkSightDiagnostics.reportKindExact(context,
                            "camera_fault", "fault_followup",
                            "state after fault or restart", bridge.optLong("session_id"),
                            revision) && active(sample);
                    if (submitted) {
                        marked = prefs.edit().putLong("followupSentRevision",
                                revision).commit();
                    }
                } finally {
                    // Backoff is cleared only when the report was both submitted and marked, so a
                    // failed marker commit leaves the revision eligible for a later retry.
                    reports.followup.finished(revision, boot, SystemClock.elapsedRealtime(),
                            submitted && marked);
                }
            }
            boolean advanced;
            synchronized (progress) {
                // Progress is fed on every admitted-scope sample, whether or not a report follows;
                // the result says whether frames advanced.
                advanced = progress.observe(bridge, elapsed, sample.ready);
            }
            reportElapsed = SystemClock.elapsedRealtime();
            if (revision > 0L
                    && prefs.getLong("recordingVerifiedRevision", 0L) < revision
                    && reports.recording.due(revision, boot, reportElapsed, 0L)) {
                JSONObject stored = object(prefs.getString("recordingProof", "{}"));
                JSONObject after = stored.optJSONObject("after");
                // A stored proof is reused when it has the same revision, a positive
                // after.session_id, and a bootId (falling back to after.boot_id) equal to the
                // current boot.
                boolean currentStored = BridgeClock.integer(stored, "revision") == revision
                        && after != null
                        && after.optLong("session_id", 0L) > 0L
                        && stored.optLong("bootId", after.optLong("boot_id", -1L)) == boot;
                // Without a reusable proof or fresh advancement there is nothing to verify yet, so
                // the sample ends here.
                if (!currentStored && !advanced) return;
                if (!active(sample)
                        || !reports.recording.begin(revision, boot, reportElapsed)) return;
                boolean submitted = false;
                boolean marked = false;
                try {
                    if (!currentStored) {
                        synchronized (progress) {
                            // The proof is copied through a string round trip, so the tracker's
                            // internal object is never stored or changed.
                            stored = new JSONObject(progress.proof().toString())
                                    .put("revision", revision).put("bootId", boot);
                        }
                    }
                    // The proof is committed before the report, so recordingSaved can compare
                    // against it even if the report fails.
                    if (prefs.edit().putString("recordingProof", stored.toString())
                            .commit() && active(sample)) {
                        submitted = SharkSightDiagnostics.reportKindExact(context,
                                "camera_recovered", "recording_verified",
                                "fresh frames advancing on selected cameras",
                                stored.getJSONObject("after").optLong("session_id"),
                                revision) && active(sample);
                        if (submitted) {
                            marked = prefs.edit().putLong("recordingVerifiedRevision",
                                    revision).commit();
                        }
                    }
                } finally {
                    reports.recording.finished(revision, boot, SystemClock.elapsedRealtime(),
                            submitted && marked);
                }
            }
        } catch (Exception ignored) {
            // Diagnostic sampling is observational only.
        }
    }

    /**
     * Accepts a saved-clip proof only for the current positive revision, after recording was
     * verified and before a save was verified, with the same session and camera selection as the
     * stored recording proof. It commits the proof, notes it, reports it and then marks
     * saveVerifiedRevision, returning true only when the report was accepted.
     */
    static boolean recordingSaved(Context context, SavedClipProof.Result proof) {
        if (!SharkSightDiagnostics.enabled(context)
                || proof == null || proof.proof == null || proof.bytes <= 0) {
            return false;
        }
        try {
            SharedPreferences prefs = prefs(context);
            long revision = context.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                    .getLong("camera_fault_revision", 0L);
            long session = proof.proof.optLong("sessionId", 0L);
            JSONObject candidateProof = object(prefs.getString("recordingProof", "{}"));
            JSONObject candidateAfter = candidateProof.optJSONObject("after");
            if (revision <= 0L
                    || proof.proof.optLong("revision", -1L) != revision
                    || session <= 0L
                    || BridgeClock.integer(candidateProof, "revision") != revision
                    || candidateAfter == null
                    || candidateAfter.optLong("session_id", -1L) != session
                    || !sameSelection(candidateAfter, proof.proof.optJSONArray("cameras"))
                    || prefs.getLong("recordingVerifiedRevision", 0L) != revision
                    || prefs.getLong("saveVerifiedRevision", 0L) >= revision
                    || !prefs.edit().putString("savedClipProof",
                    proof.proof.toString()).commit()) return false;
            note(context, "recording_save_verified", new JSONObject()
                    .put("sessionId", session)
                    .put("savedBytes", proof.bytes)
                    .put("selectedCount", proof.proof.optInt("selectedCount", 0))
                    .put("allSelected", true));
            if (SharkSightDiagnostics.reportKindExact(context, "camera_recovered",
                    "recording_save_verified", "completed recording saved after recovery",
                    session, revision)) {
                prefs.edit().putLong("saveVerifiedRevision", revision).commit();
                return true;
            }
        } catch (Exception ignored) {
            // Storage or report failure leaves the save unconfirmed.
        }
        return false;
    }

    /**
     * With an explicit cameras list, the proof must list the same ids in the same order. Without
     * one, bridges with a protocol of 6 or more, camera_count or workers are rejected, and the
     * legacy fields are compared. For example, {camera 8, second_camera 5} with dual absent
     * matches proof cameras 8 then 5, but not 5 then 8.
     */
    private static boolean sameSelection(JSONObject active, JSONArray proof) {
        if (active == null || proof == null) return false;
        JSONArray activeCameras = active.optJSONArray("cameras");
        if (activeCameras != null) {
            if (activeCameras.length() != proof.length()) return false;
            for (int index = 0; index < activeCameras.length(); index++) {
                // A proof entry that is not an object throws here, and recordingSaved's catch
                // turns that into false.
                if (activeCameras.optInt(index, -1) != proof.optJSONObject(index)
                        .optInt("camera", -2)) return false;
            }
            return true;
        }
        if (active.optInt("protocol", 0) >= BridgeClock.PROTOCOL
                || active.has("camera_count") || active.has("workers")) return false;
        // dual defaults to true, so a legacy bridge without it expects two proof entries.
        int expected = active.optBoolean("dual", true) ? 2 : 1;
        if (proof.length() != expected) return false;
        return proof.optJSONObject(0).optInt("camera", -1) == active.optInt("camera", -2)
                && (expected == 1
                || proof.optJSONObject(1).optInt("camera", -1)
                == active.optInt("second_camera", -2));
    }
    static void factoryConfirmed(Context context) {
        // Without a polarity, -1 is recorded as the note's avm value.
        factoryConfirmed(context, -1);
    }

    static void factoryConfirmed(Context context, int polarity) {
        factoryObserved(context, "driver_confirmed_working", polarity, true);
    }

    static void factoryFailed(Context context, int polarity) {
        factoryObserved(context, "driver_confirmed_blank", polarity, false);
    }

    /**
     * Records the owner's verdict on the factory picture for the stored fault's scope. Nothing
     * happens if FactoryPictureEvidence.current already reports the same image for this boot,
     * revision, session and elapsed time. All fields are committed together before the note, and
     * resetSavingVehicle only selects the note kind.
     */
    private static void factoryObserved(Context context,
                                        String image,
                                        int polarity,
                                        boolean resetSavingVehicle) {
        try {
            if (!SharkSightDiagnostics.enabled(context)) return;
            SharedPreferences prefs = prefs(context);
            JSONObject fault = object(prefs.getString("fault", "{}"));
            int boot = CameraBoot.read(context);
            long revision = fault.optLong("revision", -1L);
            long session = fault.optLong("sessionId", -1L);
            long elapsed = SystemClock.elapsedRealtime();
            // Requires a readable boot, a positive fault revision and a non-negative session;
            // without a stored fault the revision defaults to -1 and nothing is recorded.
            if (boot < 0 || revision <= 0L || session < 0L || elapsed < 0L) return;
            if (image.equals(FactoryPictureEvidence.current(
                    prefs.getString("factoryLiveImage", "unknown"),
                    prefs.getLong("factoryConfirmedBoot", -1L),
                    prefs.getLong("factoryConfirmedRevision", -1L),
                    prefs.getLong("factoryConfirmedSession", -1L),
                    prefs.getLong("factoryConfirmedElapsed", -1L),
                    boot, revision, session, elapsed))) return;
            long now = System.currentTimeMillis();
            // If the commit fails, no note is written, so the timeline never claims a verdict that
            // was not stored.
            if (!prefs.edit().putString("factoryLiveImage", image)
                    .putLong("factoryConfirmedAtMs", now)
                    .putLong("factoryConfirmedElapsed", elapsed)
                    .putLong("factoryConfirmedBoot", boot)
                    .putLong("factoryConfirmedRevision", revision)
                    .putLong("factoryConfirmedSession", session).commit()) return;
            note(context, resetSavingVehicle
                    ? "manual_reset_requested" : "factory_picture_observed",
                    new JSONObject()
                    .put("status", "driver_confirmed_working".equals(image)
                            ? "owner_confirmed_factory_picture_working"
                            : "owner_confirmed_factory_picture_blank")
                    .put("avm", polarity)
                    .put("bridge", bridge(context)));
        } catch (Exception ignored) {
            // Diagnostics must not introduce recovery work.
        }
    }

    /**
     * Wipes the journal preferences, lifecycle evidence and retry trackers, then bumps the
     * generation so running samples stop. It queues writer cleanup that removes sampling keys and
     * drops stale queued diagnostic events, and finally registers an empty Pending so both
     * snapshots are rewritten as empty. Synchronized on the class, so no note or fault
     * interleaves.
     */
    synchronized static void clear(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().clear().apply();
        CameraLifecycleEvidence.clear(context);
        synchronized (reports) {
            reports.remove(prefs);
        }
        Context safeContext = context.getApplicationContext() == null
                ? context : context.getApplicationContext();
        synchronized (sampleLock) {
            sampleGeneration++;
            nextSample = null;
            lastState = "";
            lastSample = 0L;
            // Counted under sampleLock before the task is queued, so awaitSamples sees the pending
            // clear at once.
            pendingClears++;
            writer.execute(() -> {
                try {
                    // Running on the writer, this removal comes after any drain queued earlier, so
                    // keys rewritten by that drain are removed again.
                    prefs.edit().remove("lastCapture").remove("recordingProof")
                            .remove("recordingVerifiedRevision")
                            .remove("followupSentRevision")
                            .remove("report_retry_recording_v1")
                            .remove("report_retry_followup_v1")
                            .apply();
                    // The diagnostic queue is rewritten while holding SharkSightDiagnostics's
                    // class monitor, so the read-filter-write is not interleaved with other
                    // holders of that monitor.
                    synchronized (SharkSightDiagnostics.class) {
                        SharedPreferences shark =
                                safeContext.getSharedPreferences("sharksight",
                                        Context.MODE_PRIVATE);
                        JSONArray queue = array(shark.getString("diagnostic_queue", "[]"));
                        JSONArray retained = new JSONArray();
                        for (int index = 0; index < queue.length(); index++) {
                            JSONObject event = queue.optJSONObject(index);
                            JSONObject diagnostic = event == null
                                    ? null : event.optJSONObject("diagnostic");
                            if (diagnostic != null) {
                                diagnostic.optJSONObject("evidence");
                            }
                            // The generation was just bumped, so events stamped by this process
                            // under an earlier generation are removed, while events from other
                            // processes or without evidence stay.
                            if (eventCurrent(event)) retained.put(event);
                        }
                        // The queue is rewritten only if something was removed.
                        if (retained.length() != queue.length()) {
                            shark.edit().putString("diagnostic_queue", retained.toString())
                                    .apply();
                        }
                    }
                    // Drops any tracker created since the first removal, so the next reports()
                    // call reloads from the now-cleared keys.
                    synchronized (reports) {
                        reports.remove(prefs);
                    }
                } finally {
                    synchronized (sampleLock) {
                        // Decremented in finally, so awaitSamples is released even if the cleanup
                        // throws.
                        pendingClears--;
                        sampleLock.notifyAll();
                    }
                }
            });
        }
        // The new Pending replaces any registered one, so a write already in flight for the old
        // one abandons its bookkeeping.
        persist(prefs, new Pending(), null);
    }

    /**
     * Retry schedule for one report kind, persisted as JSON under report_retry_<name>_v1. The
     * scope is a revision and boot pair, due is the elapsed time when the next attempt is allowed,
     * and all methods synchronize on the instance.
     */
    static final class ReportRetry {
        private final SharedPreferences prefs;
        private final String key;
        private long revision = -1L;
        private long boot = -1L;
        private long lastObserved = -1L;
        private long due;
        private int failures;

        /**
         * Without prefs, save does nothing and returns true, so the schedule lives only in memory.
         */
        ReportRetry() {
            prefs = null;
            key = "";
        }

        ReportRetry(SharedPreferences prefs, String name) {
            this.prefs = prefs;
            key = "report_retry_" + name + "_v1";
            JSONObject stored = object(prefs.getString(key, "{}"));
            revision = stored.optLong("revision", -1L);
            boot = stored.optLong("boot", -1L);
            lastObserved = stored.optLong("elapsed", -1L);
            due = stored.optLong("due", 0L);
            // Stored failures are clamped to 0 to 5, so a corrupt value cannot push the backoff
            // shift in begin out of range.
            failures = Math.max(0, Math.min(5, stored.optInt("failures", 0)));
        }

        /**
         * A new scope, or elapsed going backwards as when the elapsed clock restarts, resets
         * failures and sets due to elapsed plus initialDelayMs. For example, first seeing revision
         * 7 at 20000 with a 10000 delay gives due 30000, and the method returns false until then.
         * save's result is not checked here.
         */
        synchronized boolean due(long revision,
                                 long boot,
                                 long elapsed,
                                 long initialDelayMs) {
            if (this.revision != revision || this.boot != boot
                    || elapsed < lastObserved) {
                this.revision = revision;
                this.boot = boot;
                failures = 0;
                due = after(elapsed, initialDelayMs);
                lastObserved = elapsed;
                save();
            }
            lastObserved = elapsed;
            return elapsed >= due;
        }

        /**
         * Reserves an attempt and moves due forward before the caller sends. Failures 1 to 5 give
         * delays of 5000, 10000, 20000, 40000 and then 60000, capped from 80000. A failed save
         * returns false, so no attempt runs without a persisted reservation.
         */
        synchronized boolean begin(long revision, long boot, long elapsed) {
            if (this.revision != revision || this.boot != boot || elapsed < due) {
                return false;
            }
            lastObserved = elapsed;
            failures = Math.min(5, failures + 1);
            long delay = Math.min(60_000L, 5000L << (failures - 1));
            due = after(elapsed, delay);
            return save();
        }

        /**
         * Success clears failures and sets due to now, so the next due check passes at once.
         * Failure leaves the backoff set by begin; a call for another scope is ignored.
         */
        synchronized void finished(long revision,
                                   long boot,
                                   long elapsed,
                                   boolean submitted) {
            if (this.revision != revision || this.boot != boot) return;
            if (submitted) {
                lastObserved = elapsed;
                failures = 0;
                due = elapsed;
                save();
            }
        }

        private boolean save() {
            if (prefs == null) return true;
            try {
                return prefs.edit().putString(key, new JSONObject()
                        .put("revision", revision)
                        .put("boot", boot)
                        .put("elapsed", lastObserved)
                        .put("due", due)
                        .put("failures", failures).toString()).commit();
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Saturating add: with elapsed Long.MAX_VALUE minus 100 and delay 5000, the result stays
         * at Long.MAX_VALUE instead of wrapping to a negative value.
         */
        private static long after(long elapsed, long delay) {
            return elapsed > Long.MAX_VALUE - delay ? Long.MAX_VALUE : elapsed + delay;
        }
    }

    /**
     * Both trackers are loaded from the same preferences instance and keep separate keys.
     */
    private static final class ReportRetries {
        final ReportRetry followup;
        final ReportRetry recording;

        ReportRetries(SharedPreferences prefs) {
            followup = new ReportRetry(prefs, "followup");
            recording = new ReportRetry(prefs, "recording");
        }
    }

    private static final WeakHashMap<SharedPreferences, ReportRetries> reports =
            new WeakHashMap<>();

    /**
     * Double-checked lookup. The tracker is built outside the lock because its constructor reads
     * prefs; if another thread registered one meanwhile, that instance is returned, so all callers
     * share one tracker per prefs.
     */
    private static ReportRetries reports(SharedPreferences prefs) {
        synchronized (reports) {
            ReportRetries value = reports.get(prefs);
            if (value != null) return value;
        }
        ReportRetries created = new ReportRetries(prefs);
        synchronized (reports) {
            ReportRetries existing = reports.get(prefs);
            if (existing == null) {
                reports.put(prefs, created);
                return created;
            }
            return existing;
        }
    }

}
