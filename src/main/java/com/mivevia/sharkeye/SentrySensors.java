/*
 * Watches the accelerometer on its own handler thread and feeds samples to ImpactDetector. When an
 * impact is reported while sentry-state.json and guard.txt are both fresh, it publishes a
 * sentry-sensor-trigger file and appends the event to a JSON-lines log. One static instance is
 * created by start and torn down by stop, both locked on the class. Sensor callbacks and status
 * writes lock the instance. Status is rewritten to sentry-sensors.json on each state change and at
 * least every 5 s while samples arrive.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class SentrySensors implements SensorEventListener {
    /**
     * Set even when setup fails, so a later start does nothing until stop clears it.
     */
    private static SentrySensors instance;

    private final HandlerThread thread = new HandlerThread("Eye-sentry-sensors");
    private final ImpactDetector detector = new ImpactDetector();
    private final File folder;
    private final SensorManager manager;

    private Sensor sensor;
    private volatile boolean active;
    private long lastStatus;
    private String lastEvent = "";
    private String lastResult = "";

    private SentrySensors(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        folder = context.getExternalFilesDir("capture");
    }

    public static synchronized void start(Context context) {
        if (instance != null) return;
        SentrySensors next = new SentrySensors(context.getApplicationContext());
        instance = next;
        try {
            if (next.folder == null || next.manager == null) {
                next.status("unavailable");
                return;
            }
            // Removes any stale trigger so that an old impact is not acted on after a restart.
            new File(next.folder, "sentry-sensor-trigger").delete();
            // Prefers a wake-up accelerometer and falls back to the default one.
            next.sensor = next.manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true);
            if (next.sensor == null) {
                next.sensor = next.manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (next.sensor == null) {
                next.status("unavailable");
                return;
            }
            next.thread.start();
            // Set before registering so that the first callbacks are not discarded by the active
            // check.
            next.active = true;
            boolean registered = next.manager.registerListener(next, next.sensor,
                    20_000, new Handler(next.thread.getLooper()));
            if (!registered) {
                next.active = false;
                next.thread.quitSafely();
                next.status("registration_failed");
                return;
            }
            next.status("calibrating");
        } catch (Exception exception) {
            // Undoes partial setup. The instance stays set, so the error status remains until
            // stop.
            next.active = false;
            if (next.manager != null) next.manager.unregisterListener(next);
            next.thread.quitSafely();
            next.lastResult = exception.getClass().getSimpleName();
            next.status("error");
        }
    }

    public static synchronized void stop() {
        SentrySensors current = instance;
        instance = null;
        if (current == null) return;
        // Locking the instance waits for any running callback, and callbacks that arrive later
        // return early because active is false.
        synchronized (current) {
            current.active = false;
            if (current.manager != null) current.manager.unregisterListener(current);
            if (current.folder != null) new File(current.folder, "sentry-sensor-trigger").delete();
            current.status("off");
        }
        // The thread is quit outside the lock, after the listener is unregistered.
        current.thread.quitSafely();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (!active || event.values.length < 3) return;
        String impact = detector.sample(event.timestamp, event.values[0],
                event.values[1], event.values[2]);
        if (impact != null) {
            lastEvent = impact;
            lastResult = trigger(impact) ? "recording_requested" : "camera_not_ready";
            status("watching");
        } else if (SystemClock.elapsedRealtime() - lastStatus >= 5_000L) {
            status(detector.isReady() ? "watching" : "calibrating");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Publishes a trigger only if sentry-state.json says "watching" and was updated within the
     * last 3 s. The first token of guard.txt must be 1 or 3, with a millisecond timestamp within
     * the last 2 s. Future timestamps are refused. Any read or parse error records the exception
     * name and returns false.
     */
    private boolean trigger(String event) {
        try {
            JSONObject state = new JSONObject(new String(Files.readAllBytes(new File(folder,
                    "sentry-state.json").toPath()), StandardCharsets.UTF_8));
            // A missing updated_ms defaults to 0, which makes the age huge and fails the check.
            long stateAge = System.currentTimeMillis() - state.optLong("updated_ms", 0L);
            if (!"watching".equals(state.optString("state")) || stateAge < 0L
                    || stateAge > 3_000L) return false;
            String[] guard = new String(Files.readAllBytes(new File(folder, "guard.txt")
                    .toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
            long guardAge = System.currentTimeMillis() - Long.parseLong(guard[1]);
            // && binds tighter than ||, so this reads (not 1 and not 3) or too old or in the
            // future. For example, token 3 with an age of 2,500 ms is refused.
            if (!"1".equals(guard[0]) && !"3".equals(guard[0]) || guardAge < 0L
                    || guardAge > 2_000L) return false;

            // Writing a temporary file and renaming it means readers never see a half-written
            // trigger.
            File next = new File(folder, "sentry-sensor-trigger.tmp");
            Files.write(next.toPath(), (event + '\n' + System.currentTimeMillis() + '\n')
                    .getBytes(StandardCharsets.UTF_8));
            boolean published = next.renameTo(new File(folder, "sentry-sensor-trigger"));
            // The event log is appended only for published triggers, so each log line matches a
            // trigger that appeared.
            if (published) {
                JSONObject record = new JSONObject();
                record.put("event", event);
                record.put("dynamic_mps2", detector.dynamic);
                record.put("tilt_degrees", detector.tilt);
                record.put("updated_ms", System.currentTimeMillis());
                try (FileWriter writer = new FileWriter(new File(folder,
                        "sentry-sensor-events.jsonl"), true)) {
                    writer.write(record.toString() + '\n');
                }
            }
            return published;
        } catch (Exception exception) {
            lastResult = exception.getClass().getSimpleName();
            return false;
        }
    }

    /**
     * Stamps lastStatus even when there is no folder, which keeps the 5 s heartbeat from retrying
     * on every sample. The snapshot is written to a temporary file and renamed over
     * sentry-sensors.json, and write errors are ignored.
     */
    private synchronized void status(String state) {
        lastStatus = SystemClock.elapsedRealtime();
        if (folder == null) return;
        try {
            JSONObject status = new JSONObject();
            status.put("state", state);
            status.put("sensor", sensor == null ? "" : sensor.getName());
            status.put("registered", active);
            status.put("wake_up", sensor != null && sensor.isWakeUpSensor());
            status.put("sleep_protection_verified", false);
            status.put("samples", detector.samples);
            status.put("calibrated", detector.isReady());
            status.put("dynamic_mps2", detector.dynamic);
            status.put("tilt_degrees", detector.tilt);
            status.put("last_event", lastEvent);
            status.put("last_result", lastResult);
            status.put("updated_ms", System.currentTimeMillis());
            File next = new File(folder, "sentry-sensors.tmp");
            Files.write(next.toPath(), status.toString().getBytes(StandardCharsets.UTF_8));
            next.renameTo(new File(folder, "sentry-sensors.json"));
        } catch (Exception ignored) {
        }
    }
}
