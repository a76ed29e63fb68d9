/*
 * Queues diagnostic events in the "diagnostic_queue" preference (a JSON array in "sharksight")
 * and uploads them off the main thread to the server named by the "diagnostics_url" setting.
 * Diagnostics are on unless "diagnostics_enabled" is turned off. The queue is rewritten only
 * while holding this class's monitor, which CameraDiagnosticJournal.clear also takes. Nothing
 * here throws or waits on the network.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharkSightDiagnostics {
    /** Oldest events are dropped past this many, as the journal's own lists are capped. */
    private static final int MAX_QUEUE = 16;
    /** One upload at a time, in call order; a daemon so it never keeps the process alive. */
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SharkSight-diagnostic-upload");
        thread.setDaemon(true);
        return thread;
    });

    private SharkSightDiagnostics() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
    }

    /** Takes no lock: callers hold CameraDiagnosticJournal's locks. */
    static boolean enabled(Context context) {
        return prefs(context).getBoolean("diagnostics_enabled", true);
    }

    /** Called from the recorder loop's catch block; the journal's note never throws. */
    static void note(Context context, String kind) {
        CameraDiagnosticJournal.note(context, kind, null);
    }

    /** Queues an event of the given type for the exact fault revision; true once it is queued. */
    static boolean reportKindExact(Context context, String type, String trigger, String summary,
                                   long sessionId, long revision) {
        try {
            JSONObject identity = CameraDiagnosticJournal.identity(context);
            JSONObject report = new JSONObject()
                    .put("eventKey", UUID.randomUUID().toString())
                    .put("eventType", type)
                    .put("faultReason", trigger)
                    .put("summary", summary)
                    .put("sessionId", sessionId)
                    .put("revision", revision)
                    .put("versionCode", identity.optLong("versionCode", -1L))
                    .put("versionName", identity.optString("versionName", ""))
                    .put("clientTimeMs", System.currentTimeMillis())
                    .put("bootId", CameraBoot.read(context))
                    .put("diagnostic", new JSONObject().put("evidence",
                            CameraDiagnosticJournal.evidence(context, revision, trigger)));
            CameraDiagnosticRetention.bound(report);
            return enqueue(context, report);
        } catch (Exception ignored) {
            return false;
        }
    }

    static void reportOperational(Context context, String kind) {
        reportKindExact(context, "operational", kind, kind,
                CameraDiagnosticJournal.bridge(context).optLong("session_id", 0L),
                CameraFaultGate.revision(context));
    }

    /**
     * Queues the fault that CameraFaultGate keeps paused as a report; a journal that holds no fault
     * record for its revision gets one rebuilt as restored first.
     */
    static void reportStoredFault(Context context) {
        if (!prefs(context).getBoolean("camera_fault_paused", false)) return;
        long revision = CameraFaultGate.revision(context);
        long session = CameraFaultGate.faultSession(context);
        String reason = CameraFaultGate.reason(context);
        if (CameraDiagnosticJournal.object(context.getSharedPreferences(
                "sharksight_diagnostic_evidence", Context.MODE_PRIVATE).getString("fault", "{}"))
                .optLong("revision", -1L) != revision) {
            CameraDiagnosticJournal.fault(context, reason, session, revision, true);
        }
        // fault and reportKindExact catch their own failures, so reporting never disturbs the
        // caller.
        reportKindExact(context, "camera_fault", reason, "stored camera fault", session,
                revision);
    }

    /**
     * Queues the OTA milestone event that OtaMilestonePayload builds from this device and app; a
     * refused identity, kind or size is not queued and never reaches the caller.
     */
    static void reportOtaMilestone(Context context, String kind, JSONObject details) {
        try {
            JSONObject identity = CameraDiagnosticJournal.identity(context);
            enqueue(context, OtaMilestonePayload.build(SharkSightLicense.deviceHash(context),
                    identity.optLong("versionCode", -1L), identity.optString("versionName", ""),
                    kind, identity, details));
        } catch (Exception ignored) {
            // Reporting never disturbs the updater.
        }
    }

    /** Admits the report and appends it to the queue; true when it is stored. */
    private static boolean enqueue(Context context, JSONObject report) {
        CameraDiagnosticJournal.ReportOperation operation =
                CameraDiagnosticJournal.admitReportOperation(context, report);
        if (operation == null) return false;
        synchronized (SharkSightDiagnostics.class) {
            // A clear since admission has already filtered the queue, so the event must not land.
            if (!operation.current()) return false;
            SharedPreferences prefs = prefs(context);
            JSONArray queue = CameraDiagnosticData.append(CameraDiagnosticJournal.array(
                    prefs.getString("diagnostic_queue", "[]")), report, MAX_QUEUE);
            return prefs.edit().putString("diagnostic_queue", queue.toString()).commit();
        }
    }

    /** Sends the queue on the upload thread; without a server address the queue is kept. */
    static void flush(Context context) {
        try {
            Context application = context.getApplicationContext() == null
                    ? context : context.getApplicationContext();
            String url = prefs(application).getString("diagnostics_url", "");
            if (url.isEmpty()) return;
            uploader.execute(() -> upload(application, url));
        } catch (RuntimeException ignored) {
            // A refused task leaves the queue for the next flush.
        }
    }

    private static void upload(Context context, String url) {
        JSONArray queue;
        synchronized (SharkSightDiagnostics.class) {
            queue = CameraDiagnosticJournal.array(prefs(context).getString("diagnostic_queue", "[]"));
        }
        Set<String> accepted = new HashSet<>();
        CameraDiagnosticJournal.ReportOperation active = null;
        for (int index = 0; index < queue.length(); index++) {
            JSONObject event = queue.optJSONObject(index);
            if (event == null) continue;
            // A clear or a disabled switch stops the rest of this upload.
            active = CameraDiagnosticJournal.admitReportOperation(context, event, active);
            if (active == null) break;
            if (post(url, event)) accepted.add(event.optString("eventKey"));
        }
        if (accepted.isEmpty()) return;
        synchronized (SharkSightDiagnostics.class) {
            SharedPreferences prefs = prefs(context);
            JSONArray current = CameraDiagnosticJournal.array(prefs.getString("diagnostic_queue", "[]"));
            JSONArray retained = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                JSONObject event = current.optJSONObject(index);
                if (event != null && !accepted.contains(event.optString("eventKey"))) {
                    retained.put(event);
                }
            }
            prefs.edit().putString("diagnostic_queue", retained.toString()).commit();
        }
    }

    private static boolean post(String url, JSONObject event) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(event.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
