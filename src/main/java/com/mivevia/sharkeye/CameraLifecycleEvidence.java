/*
 * Keeps a per-process lifecycle record as JSON in private shared preferences, advances it through
 * named events, and mirrors a short ASCII summary into Android's process-state summary so that
 * ApplicationExitInfo can return it after the process has died. ensure creates the record once per
 * process generation and moves the prior record to "previous". note applies one event, folds in
 * the live fault revision, persists the result and queues a summary. snapshot reports the current
 * and previous records. Summaries go through one daemon worker that keeps only the newest pending
 * value, and the class lock guards both the record cache and that queue.
 */
package com.mivevia.sharkeye;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Tokens-only Android process lifecycle state.
 */
final class CameraLifecycleEvidence {
    private static final String PREFS = "sharksight_diagnostic_lifecycle_v1";
    private static final int SCHEMA = 1;
    /** Largest process-state summary this class publishes. */
    private static final int MAX_SUMMARY_BYTES = 128;
    /**
     * A single daemon thread keeps setProcessStateSummary off the caller's thread and does not by
     * itself keep the JVM running.
     */
    private static final ExecutorService SUMMARY_WORKER =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "SharkSight-lifecycle-summary");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Newest summary not yet sent, or null when nothing is pending. queueSummary overwrites it, so
     * intermediate summaries are dropped. It is guarded by the class lock.
     */
    private static byte[] pendingSummary;
    private static Context summaryContext;
    /**
     * True from the moment a drain task is submitted until that task finds nothing pending, so at
     * most one task is queued at a time.
     */
    private static boolean summaryScheduled;
    /**
     * Together with processGeneration, this ties the in-memory state to the stored "current"
     * record, which ensure checks on every call.
     */
    private static boolean initialized;
    private static long processGeneration;

    private CameraLifecycleEvidence() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject object(String value) {
        // Null or malformed input gives an empty object instead of an exception, so a corrupt
        // stored record fails the schemaVersion check and counts as absent.
        try { return new JSONObject(value); } catch (Exception ignored) { return new JSONObject(); }
    }

    private static JSONObject copy(JSONObject source) {
        // Round-trips through text so that applyEvent edits its own copy and never the caller's
        // object.
        try { return new JSONObject(source == null ? "{}" : source.toString()); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    private static String token(String value, String fallback) {
        // Accepts 1 to 40 characters of lowercase letters, digits and underscores. For example,
        // "Drive Loop" fails and the fallback is returned.
        return value != null && value.matches("[a-z0-9_]{1,40}") ? value : fallback;
    }

    private static long nonnegative(long value) { return Math.max(0, value); }

    /** Keep only the exact allow-listed recorder projection fields. */
    private static JSONObject compactBridge(JSONObject bridge) {
        // Unlisted keys are dropped and absent keys stay absent. Listed numbers go through optLong
        // with -1 for non-numeric values, flags go through optBoolean with false, and text goes
        // through CameraDiagnosticData.token.
        JSONObject output = new JSONObject();
        if (bridge == null) return output;
        try {
            for (String key : new String[]{"protocol", "boot_id", "updated_elapsed_ms",
                    "session_id", "camera", "second_camera", "front_samples", "rear_samples",
                    "front_exit_code", "rear_exit_code", "front_signal", "rear_signal",
                    "front_encoded_samples", "rear_encoded_samples",
                    "front_muxed_samples", "rear_muxed_samples",
                    "front_encoder_stage", "rear_encoder_stage",
                    "front_encoder_rc", "rear_encoder_rc",
                    "front_tail_salvage", "rear_tail_salvage"}) {
                if (bridge.has(key)) output.put(key, bridge.optLong(key, -1));
            }
            for (String key : new String[]{"busy", "ready", "dual", "owners_retired",
                    "front_strict_release", "rear_strict_release"}) {
                if (bridge.has(key)) output.put(key, bridge.optBoolean(key, false));
            }
            for (String key : new String[]{"state", "failure_reason", "front_phase", "rear_phase"}) {
                if (bridge.has(key)) output.put(key, CameraDiagnosticData.token(bridge.optString(key, "")));
            }
        } catch (Exception ignored) { }
        return output;
    }

    /**
     * An explicit recorder state wins first, then ready is checked before busy, then the display
     * status. For example, state "offline" with both flags false gives "idle", and an empty state
     * gives "starting".
     */
    private static String bridgePhase(JSONObject bridge, String status) {
        String state = bridge.optString("state", "");
        if ("recording".equals(state)) return "recording";
        if ("stopping".equals(state)) return "stopping";
        if ("complete".equals(state)) return "complete";
        if ("error".equals(state)) return "fault";
        if (bridge.optBoolean("ready")) return "ready";
        if (bridge.optBoolean("busy")) return "preparing";
        if ("SLEEPING".equals(status) || "SAVING".equals(status)) return "display_off";
        if ("CAMERA WAKING".equals(status)) return "waking";
        return "offline".equals(state) ? "idle" : "starting";
    }

    /**
     * Builds the record for a new process: sequence starts at 1, counters at 0, and the screen-off
     * fields at -1 until a sleep or wake event sets them. Any JSON failure yields an empty object.
     */
    static JSONObject startState(long generation, long code, String versionName, int bootId,
                                 long timeMs, long elapsedMs) {
        try {
            return new JSONObject()
                    .put("schemaVersion", SCHEMA).put("processGeneration", generation)
                    .put("sequence", 1).put("versionCode", code)
                    .put("versionName", CameraDiagnosticData.token(versionName))
                    .put("bootId", bootId)
                    .put("processStartedTimeMs", timeMs).put("processStartedElapsedMs", elapsedMs)
                    .put("lastEventTimeMs", timeMs).put("lastEventElapsedMs", elapsedMs)
                    .put("serviceGeneration", 0).put("serviceState", "not_created")
                    .put("phase", "starting").put("lastIntent", "none")
                    .put("intentSource", "none").put("lastObservation", "process_start")
                    .put("displayState", "unknown").put("screenOffElapsedMs", -1)
                    .put("screenOffDurationMs", -1).put("faultRevision", 0)
                    .put("sessionId", 0).put("bridge", new JSONObject());
        } catch (Exception ignored) { return new JSONObject(); }
    }

    static JSONObject applyEvent(JSONObject input, String event, JSONObject data,
                                 long timeMs, long elapsedMs) {
        JSONObject output = copy(input);
        JSONObject fields = data == null ? new JSONObject() : data;
        try {
            // Sequence grows on every call, including unrecognised events. A negative stored value
            // is clamped to 0 first, so it becomes 1.
            output.put("schemaVersion", SCHEMA).put("sequence", nonnegative(output.optLong("sequence")) + 1)
                    .put("lastEventTimeMs", timeMs).put("lastEventElapsedMs", elapsedMs);
            if ("service_created".equals(event)) {
                output.put("serviceGeneration", nonnegative(output.optLong("serviceGeneration")) + 1)
                        .put("serviceState", "running").put("phase", "starting")
                        .put("lastObservation", event);
            } else if ("service_destroy_requested".equals(event)) {
                output.put("serviceState", "destroying").put("phase", "stopping")
                        .put("lastIntent", "service_destroy").put("intentSource", "android_service")
                        .put("lastObservation", event);
            } else if ("record_requested".equals(event)) {
                output.put("phase", "preparing").put("lastIntent", "record_request")
                        .put("intentSource", token(fields.optString("source", "drive_loop"), "drive_loop"))
                        .put("lastObservation", event);
            } else if ("recording_stop_requested".equals(event)) {
                // The source falls back to "drive_loop" when the field is absent but to "unknown"
                // when it is present and fails the token check.
                output.put("phase", "stopping")
                        .put("lastIntent", token(fields.optString("trigger", "unknown_request"), "unknown_request"))
                        .put("intentSource", token(fields.optString("source", "drive_loop"), "unknown"))
                        .put("lastObservation", event);
            } else if ("screen_sleep".equals(event)) {
                // The sleep time is recorded, but the wake duration is taken from the caller's
                // data and is not computed from this value.
                output.put("displayState", "off_observed").put("screenOffElapsedMs", elapsedMs)
                        .put("lastObservation", event);
            } else if ("screen_wake".equals(event)) {
                output.put("displayState", "on_observed")
                        .put("screenOffDurationMs", fields.optLong("screenOffDurationMs", -1))
                        .put("lastObservation", event);
            } else if ("camera_workers_retired".equals(event)) {
                output.put("lastObservation", event);
            } else if ("recording_save_verified".equals(event)) {
                output.put("lastObservation", event).put("sessionId", fields.optLong("sessionId", output.optLong("sessionId")));
            } else if ("recorder_loop_exception".equals(event)) {
                output.put("phase", "fault").put("lastObservation", event);
            } else if ("camera_fault_observed".equals(event)) {
                output.put("phase", "fault").put("lastObservation", event)
                        .put("faultRevision", fields.optLong("revision", output.optLong("faultRevision")))
                        .put("sessionId", fields.optLong("sessionId", output.optLong("sessionId")));
            } else if ("recorder_state".equals(event)) {
                // The session id follows the bridge's session_id when present and is otherwise
                // kept unchanged.
                JSONObject bridge = compactBridge(fields.optJSONObject("bridge"));
                output.put("bridge", bridge).put("phase", bridgePhase(bridge, fields.optString("status", "")))
                        .put("sessionId", bridge.optLong("session_id", output.optLong("sessionId")))
                        .put("lastObservation", event);
            }
            // Any event whose data has a numeric revision overwrites faultRevision. A revision
            // sent as a string is not a Number and is ignored here.
            if (fields.opt("revision") instanceof Number) {
                output.put("faultRevision", fields.optLong("revision", output.optLong("faultRevision")));
            }
        } catch (Exception ignored) { }
        return output;
    }

    /**
     * Tells only whether the previous process's service reached the destroying state. A missing
     * record or a schema mismatch gives "not_available".
     */
    static String priorTermination(JSONObject previous) {
        if (previous == null || previous.optInt("schemaVersion") != SCHEMA) return "not_available";
        return "destroying".equals(previous.optString("serviceState"))
                ? "service_destroy_observed" : "no_clean_lifecycle_observed";
    }

    /**
     * Maps phases and intents onto the short codes allowed in the summary. The three storage
     * reasons collapse to "storage", and anything unlisted becomes "unknown", so every value still
     * fits the parser's [a-z0-9_] pattern.
     */
    private static String code(String value) {
        String token = token(value, "unknown");
        if ("recording_disabled".equals(token)) return "disabled";
        if ("factory_camera_priority".equals(token)) return "avm";
        if ("head_unit_sleep".equals(token)) return "sleep";
        if ("storage_unavailable".equals(token)) return "storage";
        if ("storage_checking".equals(token)) return "storage";
        if ("storage_full".equals(token)) return "storage";
        if ("bridge_recovery".equals(token)) return "recovery";
        if ("service_destroy".equals(token)) return "destroy";
        if ("external_request".equals(token)) return "external";
        if ("record_request".equals(token)) return "record";
        if ("recording".equals(token) || "stopping".equals(token) || "complete".equals(token)
                || "fault".equals(token) || "ready".equals(token) || "preparing".equals(token)
                || "display_off".equals(token) || "waking".equals(token)
                || "idle".equals(token) || "starting".equals(token)
                || "camera_fault".equals(token) || "license".equals(token)
                || "sentry".equals(token) || "update".equals(token)
                || "none".equals(token)) return token;
        return "unknown";
    }

    /** Tokens-only v1 process summary, retaining the newest lifecycle sequence. */
    static byte[] processSummary(JSONObject current) {
        // Numbers are clamped to 0 and written in base 36. For example, versionCode 100 becomes
        // "2s" (2×36+28) and sequence 37 becomes "11". The format must match the pattern in
        // parseProcessSummary.
        byte[] value = String.format(Locale.US,
                "d1|v=%s|b=%s|g=%s|p=%s|a=%s|s=%s|r=%s|q=%s",
                Long.toString(nonnegative(current.optLong("versionCode")), 36),
                Long.toString(nonnegative(current.optLong("bootId")), 36),
                Long.toString(nonnegative(current.optLong("processGeneration")), 36),
                code(current.optString("phase", "unknown")), code(current.optString("lastIntent", "none")),
                Long.toString(nonnegative(current.optLong("sessionId")), 36),
                Long.toString(nonnegative(current.optLong("faultRevision")), 36),
                Long.toString(nonnegative(current.optLong("sequence")), 36)).getBytes(StandardCharsets.US_ASCII);
        // An oversized result becomes an empty array, which publishSummary skips, so the last
        // published summary stays in place.
        return value.length <= MAX_SUMMARY_BYTES ? value : new byte[0];
    }

    static JSONObject parseProcessSummary(byte[] value) {
        JSONObject out = new JSONObject();
        try {
            if (value == null || value.length == 0 || value.length > MAX_SUMMARY_BYTES) return out;
            String text = new String(value, StandardCharsets.US_ASCII);
            // Requires the "d1" prefix followed by exactly eight key=value fields from the known
            // key set.
            if (!text.matches("d1(?:\\|[vbgpasrq]=[a-z0-9_]+){8}")) return out;
            out.put("schemaVersion", 1);
            for (String part : text.split("\\|")) {
                if (part.equals("d1")) continue;
                String[] kv = part.split("=", 2);
                if (kv.length != 2) continue;
                if ("p".equals(kv[0])) out.put("phase", kv[1]);
                else if ("a".equals(kv[0])) out.put("lastIntent", kv[1]);
                else {
                    // Every key other than p and a is parsed as base 36. A value that is not valid
                    // base 36, such as one containing an underscore, or one that overflows a long,
                    // throws, and the catch returns an empty object.
                    long number = Long.parseLong(kv[1], 36);
                    // Any key not matched earlier, which by the pattern can only be q, is stored
                    // as sequence.
                    out.put("v".equals(kv[0]) ? "versionCode"
                            : "b".equals(kv[0]) ? "bootId"
                            : "g".equals(kv[0]) ? "processGeneration"
                            : "s".equals(kv[0]) ? "sessionId"
                            : "r".equals(kv[0]) ? "faultRevision" : "sequence", number);
                }
            }
            return out;
        } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Turns ApplicationExitInfo reason constants into fixed tokens, and any other value into
     * "unknown".
     */
    static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "exit_self";
            case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "low_memory";
            case ApplicationExitInfo.REASON_CRASH: return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native_crash";
            case ApplicationExitInfo.REASON_ANR: return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization_failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission_change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive_resource";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "user_stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency_died";
            case ApplicationExitInfo.REASON_OTHER: return "other";
            case ApplicationExitInfo.REASON_FREEZER: return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package_state_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package_updated";
            default: return "unknown";
        }
    }

    /** Conservative initiator category; Android's free-form description is never exposed. */
    static String exitInitiator(String packageName, int reason, String description) {
        // Only these exact description shapes are recognised. The description text itself is never
        // copied into any output.
        if (description != null && description.equals("stop " + packageName + " due to installPackageLI")) {
            return "package_installer";
        }
        // Pattern.quote makes dots in the package name match literally and not as wildcards.
        if (description != null && description.matches(
                "stop " + Pattern.quote(packageName)
                        + " due to from pid [1-9][0-9]*")) {
            return "external_unknown";
        }
        if (reason == ApplicationExitInfo.REASON_USER_STOPPED) return "android_user_stop";
        if (reason == ApplicationExitInfo.REASON_EXIT_SELF) return "app_self";
        return "not_available";
    }

    /**
     * If building the result throws, it is rebuilt without the process summary, so reason and
     * initiator are still reported where possible.
     */
    static JSONObject exitSummary(String packageName, ApplicationExitInfo info) {
        JSONObject out = new JSONObject();
        try {
            JSONObject process = parseProcessSummary(info.getProcessStateSummary());
            out.put("reasonName", reasonName(info.getReason()))
                    .put("initiator", exitInitiator(packageName,
                            info.getReason(), info.getDescription()))
                    .put("processSummaryAvailable", process.length() > 0)
                    .put("processSummary", process);
        } catch (Exception ignored) {
            try {
                out.put("reasonName", reasonName(info.getReason()))
                        .put("initiator", exitInitiator(packageName,
                                info.getReason(), info.getDescription()))
                        .put("processSummaryAvailable", false)
                        .put("processSummary", new JSONObject());
            } catch (Exception ignoredAgain) { }
        }
        return out;
    }

    /**
     * Takes the newest value under the lock and makes the system call outside it. The scheduled
     * flag is cleared under the same lock that queueSummary uses, so a value queued after the
     * final empty check starts a new task and is not lost.
     */
    private static void drainSummaries() {
        while (true) {
            Context context;
            byte[] value;
            synchronized (CameraLifecycleEvidence.class) {
                if (pendingSummary == null) {
                    summaryScheduled = false;
                    return;
                }
                context = summaryContext;
                value = pendingSummary;
                pendingSummary = null;
            }
            try {
                // An empty summary clears stale data even after diagnostics are disabled.
                if (value.length == 0 || SharkSightDiagnostics.enabled(context)) {
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (manager != null) manager.setProcessStateSummary(value);
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Stores the application context when one is available, so the static field does not hold on
     * to a shorter-lived context. When a drain is already scheduled, the newer value simply
     * replaces the pending one.
     */
    private static void queueSummary(Context context, byte[] value) {
        try {
            if (context == null || value == null) return;
            Context application = context.getApplicationContext();
            if (application != null) context = application;
            synchronized (CameraLifecycleEvidence.class) {
                summaryContext = context;
                pendingSummary = value;
                if (summaryScheduled) return;
                summaryScheduled = true;
            }
            try {
                // If the executor refuses the task, the pending state is reset so a later call can
                // schedule again. The refused value is dropped.
                SUMMARY_WORKER.execute(CameraLifecycleEvidence::drainSummaries);
            } catch (Exception ignored) {
                synchronized (CameraLifecycleEvidence.class) {
                    summaryScheduled = false;
                    pendingSummary = null;
                    summaryContext = null;
                }
            }
        } catch (Exception ignored) { }
    }

    private static void publishSummary(Context context, JSONObject current) {
        byte[] value = processSummary(current);
        if (value.length > 0) queueSummary(context, value);
    }

    /**
     * The first call in a process starts a new generation and writes a fresh record. Later calls
     * reread the stored record and rebuild it when its generation no longer matches this process.
     * The recursion ends because initialized is false on the retry.
     */
    private static JSONObject ensure(Context context) {
        SharedPreferences preferences = prefs(context);
        if (!initialized) {
            JSONObject saved = object(preferences.getString("current", "{}"));
            // For example, a stored next_generation of 4 makes this process generation 5. After
            // clear, the count restarts at 1.
            long generation = preferences.getLong("next_generation", 0) + 1;
            long code = 0;
            String versionName = "unknown";
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                code = info.getLongVersionCode();
                versionName = info.versionName;
            } catch (Exception ignored) { }
            JSONObject state = startState(generation, code, versionName, CameraBoot.read(context),
                    System.currentTimeMillis(), SystemClock.elapsedRealtime());
            SharedPreferences.Editor editor = preferences.edit()
                    .putLong("next_generation", generation)
                    .putString("current", state.toString());
            // The old record becomes "previous" only if it has the current schema. Otherwise the
            // earlier "previous" is left as it was.
            if (saved.optInt("schemaVersion") == SCHEMA) editor.putString("previous", saved.toString());
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so the next ensure in this process reads the new record.
            editor.apply();
            initialized = true;
            processGeneration = generation;
            publishSummary(context, state);
            return state;
        }
        JSONObject cached = object(preferences.getString("current", "{}"));
        if (cached.optInt("schemaVersion") == SCHEMA
                && cached.optLong("processGeneration", -1) == processGeneration) return cached;
        initialized = false;
        return ensure(context);
    }

    static synchronized void note(Context context, String event, JSONObject data) {
        // When diagnostics are disabled, no record is created, saved or published.
        if (context == null || !SharkSightDiagnostics.enabled(context)) return;
        try {
            JSONObject state = applyEvent(ensure(context), event, data,
                    System.currentTimeMillis(), SystemClock.elapsedRealtime());
            // The live revision from the "sharksight" preferences can only raise the recorded
            // faultRevision, never lower it.
            long liveRevision = context.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                    .getLong("camera_fault_revision", 0);
            if (liveRevision > state.optLong("faultRevision", 0)) {
                state.put("faultRevision", liveRevision);
            }
            prefs(context).edit().putString("current", state.toString()).apply();
            publishSummary(context, state);
        } catch (Exception ignored) { }
    }

    /**
     * Calling this also creates the current record if none exists, even when diagnostics are
     * disabled.
     */
    static synchronized JSONObject snapshot(Context context) {
        JSONObject out = new JSONObject();
        try {
            JSONObject current = ensure(context);
            JSONObject previous = object(prefs(context).getString("previous", "{}"));
            out.put("schemaVersion", SCHEMA)
                    .put("previousTermination", priorTermination(previous))
                    .put("previousProcess", previous).put("currentProcess", current);
        } catch (Exception ignored) { }
        return out;
    }

    static synchronized boolean clear(Context context) {
        boolean cleared = true;
        if (context != null) {
            // The commit is retried once. With a null context nothing is cleared, but the method
            // still returns true.
            cleared = prefs(context).edit().clear().commit();
            if (!cleared) cleared = prefs(context).edit().clear().commit();
        }
        initialized = false;
        processGeneration = 0;
        // An empty summary bypasses the diagnostics check in drainSummaries, so the published
        // summary is cleared. With a null context, queueSummary returns at once and nothing is
        // queued.
        queueSummary(context, new byte[0]);
        return cleared;
    }
}
