/*
 * Runs a one-shot diagnostic of the stock AVM service and records the findings as JSON. start
 * gathers package and service details, binds, and arms a five-second timeout. On connection a
 * daemon worker checks the interface descriptor, queries the state with transaction 1, and adds
 * the camera list and screen-capture support to a copy of the report. The first outcome to reach
 * finish wins. finish tears everything down, saves the report to app-private storage, logs it and
 * tells the listener, and savedReport reads that file back later.
 */
package com.mivevia.sharkeye;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.camera2.CameraManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AvmProbe {
    interface Listener { void result(String summary, String details); }

    private static final String DESCRIPTOR = "com.ts.avm.IAvmServiceInterface";
    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SharkEye-capabilities");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The main thread owns this object; the worker only edits a parsed copy, which is adopted on
     * the main thread.
     */
    private JSONObject report = new JSONObject();
    /**
     * bound means the connection still has to be unbound. done and closed together stop any later
     * outcome from being reported.
     */
    private boolean bound;
    private boolean done;
    private boolean closed;

    AvmProbe(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    void start() {
        try {
            report.put("tested_at", System.currentTimeMillis());
            report.put("android", Build.VERSION.RELEASE);
            report.put("model", Build.MODEL);
            report.put("sdk", Build.VERSION.SDK_INT);
            // getPackageInfo and getServiceInfo throw when a package or service is missing, which
            // lands in the catch below and ends the probe as unavailable.
            PackageManager pm = context.getPackageManager();
            report.put("shark_eye_version", pm.getPackageInfo(context.getPackageName(), 0).versionName);
            report.put("avm_version", pm.getPackageInfo("com.byd.avm", 0).versionName);
            report.put("avm_service_version", pm.getPackageInfo("com.ts.avm", 0).versionName);
            ComponentName component = new ComponentName("com.ts.avm", "com.ts.avm.AvmAndroidService");
            ServiceInfo service = pm.getServiceInfo(component, 0);
            report.put("service_exported", service.exported);
            report.put("service_permission", service.permission == null ? "none" : service.permission);

            // A false return from bindService ends the probe at once. Otherwise the timeout only
            // matters if nothing has finished first, because finish removes all main-thread
            // callbacks.
            bound = context.bindService(new Intent().setComponent(component), connection, Context.BIND_AUTO_CREATE);
            report.put("bind_returned", bound);
            if (!bound) finish("AVM connection unavailable", "Android declined the service binding.");
            else main.postDelayed(() -> finish("AVM query timed out", "No completed status query within 5 seconds."), 5000);
        } catch (Exception e) {
            finish("AVM connection unavailable", e.toString());
        }
    }

    void close() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (bound) { try { context.unbindService(connection); } catch (Exception ignored) {} bound = false; }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // Connections that arrive after a result or after close are ignored.
            if (closed || done) return;
            // The worker fills a copy of the report; the main thread adopts it when the query completes.
            String snapshot = report.toString();
            worker.execute(() -> {
                String summary, details;
                JSONObject updated;
                try {
                    updated = new JSONObject(snapshot);
                    String descriptor = binder.getInterfaceDescriptor();
                    updated.put("binder_descriptor", descriptor);
                    updated.put("binder_alive", binder.isBinderAlive());
                    // A mismatched descriptor aborts before any transaction is sent, so the state
                    // query goes only to the expected interface.
                    if (!DESCRIPTOR.equals(descriptor))
                        throw new IllegalStateException("Unexpected AVM interface: " + descriptor);

                    int state;
                    Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // A false transact means the service did not handle code 1. readException
                        // rethrows any error the service wrote into the reply.
                        if (!binder.transact(1, data, reply, 0))
                            throw new IllegalStateException("AVM status query is not supported.");
                        reply.readException();
                        state = reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }

                    updated.put("avm_state_code", state);
                    updated.put("avm_state", stateName(state));
                    updated.put("status_query_only", true);
                    updated.put("inspected_avm_interface_has_frame_output", false);
                    // The camera and screen-capture checks record their own errors and never fail
                    // the probe, so a working status query still yields a state summary.
                    try {
                        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                        if (cameras == null) throw new IllegalStateException("Android camera service unavailable");
                        String[] ids = cameras.getCameraIdList();
                        JSONArray cameraIds = new JSONArray();
                        for (String id : ids) cameraIds.put(id);
                        updated.put("android_camera_ids", cameraIds);
                        updated.put("android_camera_count", ids.length);
                    } catch (Exception e) {
                        updated.put("camera_inventory_error", e.toString());
                    }
                    try {
                        MediaProjectionManager projection = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        // Consent is reported as available only when some activity resolves the
                        // screen capture intent.
                        boolean consent = projection != null && context.getPackageManager()
                                .resolveActivity(projection.createScreenCaptureIntent(), 0) != null;
                        updated.put("screen_capture_consent_available", consent);
                    } catch (Exception e) {
                        updated.put("screen_capture_check_error", e.toString());
                    }
                    summary = "AVM: " + stateName(state);
                    details = "Stock service connected. Status does not confirm camera pictures or recording access.";
                } catch (Exception e) {
                    // On failure the snapshot is parsed again so the pre-bind details survive with
                    // the error attached; if even that fails, an empty report is used.
                    try {
                        updated = new JSONObject(snapshot);
                        updated.put("error", e.toString());
                    } catch (Exception ignored) { updated = new JSONObject(); }
                    summary = "AVM status unavailable";
                    details = e.toString();
                }
                JSONObject complete = updated;
                String completeSummary = summary;
                String completeDetails = details;
                // The copy replaces the report only if no timeout, disconnect or close got there
                // first.
                main.post(() -> { if (!closed && !done) { report = complete; finish(completeSummary, completeDetails); } });
            });
        }
        // These callbacks report directly; finish ignores them once a result exists, and a worker
        // result posted afterwards is then dropped.
        @Override public void onServiceDisconnected(ComponentName name) { finish("AVM disconnected", "The stock service disconnected."); }
        @Override public void onBindingDied(ComponentName name) { finish("AVM binding ended", name.flattenToShortString()); }
        @Override public void onNullBinding(ComponentName name) { finish("AVM returned no interface", name.flattenToShortString()); }
    };

    private void finish(String summary, String details) {
        if (done || closed) return;
        // done is set before close. close then sets closed, but the guard above has already
        // passed, so the rest of this method still saves and reports.
        done = true;
        close();
        try {
            report.put("result", summary);
            report.put("detail", details);
            // The report is written as JSON indented by 2 in app-private storage, replacing any
            // earlier report.
            try (FileOutputStream out = context.openFileOutput("avm-probe.json", Context.MODE_PRIVATE)) {
                out.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) { Log.e("SharkEye", "Report could not be saved", e); }
        Log.i("SharkEye", report.toString());
        listener.result(summary, details);
    }

    /**
     * Codes 1 to 5 have names; any other value, such as 7, appears as "unknown (7)".
     */
    static String stateName(int state) {
        switch (state) {
            case 1: return "available";
            case 2: return "foreground";
            case 3: return "background";
            case 4: return "disabled";
            case 5: return "error";
            default: return "unknown (" + state + ")";
        }
    }

    /**
     * Reads the whole file in 2048-byte chunks and decodes it as UTF-8; a missing file or any read
     * error returns the placeholder text instead.
     */
    static String savedReport(Context context) {
        try (FileInputStream in = context.openFileInput("avm-probe.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            for (int count; (count = in.read(buffer)) != -1;) bytes.write(buffer, 0, count);
            return bytes.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "No completed connection check yet.";
        }
    }
}
