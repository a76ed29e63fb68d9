/*
 * Listens to the default accelerometer on its own handler thread and feeds each event to a
 * DriveImpactDetector. When an impact is detected and the impact_lock preference is on, it locks
 * an incident clip through ClipLibrary. It also writes a JSON status snapshot, at most about every
 * 2 s, to drive-impact.json in the capture folder. A second start() throws on the already-started
 * thread, and the catch reports unavailable, so each instance serves one start/stop cycle.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** Watches the accelerometer for impacts and locks an incident clip when one is detected. */
final class DriveImpactMonitor implements SensorEventListener {
    private final Context app;
    private final SensorManager manager;
    private final HandlerThread thread = new HandlerThread("SharkSight-impact");
    private final DriveImpactDetector detector = new DriveImpactDetector();
    private Sensor sensor;
    private boolean registered;
    private long lastStatus;
    private String lastEvent = "";

    DriveImpactMonitor(Context context) {
        app = context.getApplicationContext();
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    void start() {
        try {
            sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor == null) { status("unavailable"); return; }
            thread.start();
            // The sampling period is 20,000 µs, and the Handler makes callbacks arrive on the
            // impact thread rather than the main thread.
            registered = manager.registerListener(this, sensor, 20_000, new Handler(thread.getLooper()));
            status(registered ? "calibrating" : "unavailable");
        } catch (Exception refused) { status("unavailable"); }
    }

    void stop() {
        if (manager != null) manager.unregisterListener(this);
        registered = false;
        thread.quitSafely();
    }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) {}

    @Override public void onSensorChanged(SensorEvent event) {
        // Events still queued after stop() are dropped because registered is cleared.
        if (event.values.length < 3 || !registered) return;
        SharedPreferences preferences = app.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
        // The detector is fed even when impact lock is off, so its gravity and readiness stay
        // current; only the clip lock is skipped.
        boolean enabled = preferences.getBoolean("impact_lock", true);
        if (detector.sample(event.timestamp, event.values[0], event.values[1],
                event.values[2], preferences.getInt("impact_sensitivity", 1)) && enabled) {
            // The wall-clock time of the last impact is kept as a string for the status file.
            lastEvent = String.valueOf(System.currentTimeMillis());
            ClipLibrary.lockIncident(app, "impact", detector.dynamic);
        }
        // This throttles status writes to one per 2 s of elapsed realtime.
        if (SystemClock.elapsedRealtime() - lastStatus > 2_000) {
            status(!enabled ? "off" : detector.ready ? "watching" : "calibrating");
        }
    }

    /**
     * Called from start() on the caller's thread and from sensor callbacks on the impact thread.
     * lastStatus is set before the write, so a failed write still throttles.
     */
    private synchronized void status(String state) {
        lastStatus = SystemClock.elapsedRealtime();
        try {
            JSONObject out = new JSONObject()
                    .put("state", state).put("registered", registered)
                    .put("sensor", sensor == null ? "" : sensor.getName())
                    .put("samples", detector.samples)
                    .put("dynamic_mps2", detector.dynamic).put("last_event_ms", lastEvent)
                    .put("updated_ms", System.currentTimeMillis());
            File dir = app.getExternalFilesDir("capture");
            if (dir == null) return;
            // Writing a temporary file and renaming it replaces drive-impact.json in one step. Any
            // failure is swallowed.
            File tmp = new File(dir, "drive-impact.tmp");
            Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            tmp.renameTo(new File(dir, "drive-impact.json"));
        } catch (Exception ignored) {}
    }
}
