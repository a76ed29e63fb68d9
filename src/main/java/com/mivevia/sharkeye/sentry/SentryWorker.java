/*
 * The parked recorder's supervisor. SentryController starts it through local debugging as
 * app_process with --stdio-sentry-v1 <apk> <native dir> (SentryTransport.command). It reads its
 * one startup frame, prints the ready line once and detaches its streams as Preflight.main does, so
 * it outlives the debugging connection. Then, every half second until the session ends, it reads
 * the vehicle signals and the foreground, writes the guard (allow only while SignalMonitor, or for
 * the Camping test CampMonitor, allows recording and the parked budget has room), keeps the native
 * recorder running through CameraRecovery, and refreshes STATUS, which SentryTransport.confirmed
 * checks. The native recorder reads the guard, STOP and TRIGGER in FilesIO.ROOT itself. The session
 * ends after SessionPolicy.MAX_MS, on STOP, when the lease is gone or the recorder cannot be kept
 * running; a watchdog ends the process if the loop itself hangs.
 */
package com.mivevia.sharkeye.sentry;

import android.os.SystemClock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SentryWorker {
    static final File STATUS = new File(FilesIO.ROOT, "sentry-status.json");
    static final File STOP = new File(FilesIO.ROOT, "session-stop");
    static final File TRIGGER = new File(FilesIO.ROOT, "sentry-trigger");
    private static final String[] PROPERTIES = {"dumpsys", "car_service"};
    private static final String[] ACTIVITIES = {"dumpsys", "activity", "activities"};
    private static final String[] SCENE = {"settings", "get", "global", "scene_mode"};
    private static final String[] SCENE_PID = {"pidof", "com.byd.scenemode"};

    private SentryWorker() {}

    public static void main(String[] args) {
        if (args.length != 3 || !SentryTransport.MODE.equals(args[0])) return;
        Timer watchdog = new Timer("sharkeye-sentry-limit", true);
        watchdog.schedule(new TimerTask() {
            @Override public void run() { android.os.Process.killProcess(android.os.Process.myPid()); }
        }, SessionPolicy.MAX_MS + 30_000L);
        Process recorder = null;
        try {
            // Only runs as the shell user, like Preflight.main.
            if (android.os.Process.myUid() != 2000) return;
            SentryTransport.Received startup = SentryTransport.read(new FileInputStream(FileDescriptor.in));
            JSONObject config = startup.config;
            String reservation = config.getString("reservation");
            boolean camping = config.getBoolean("camping");
            long started = System.currentTimeMillis();
            FileOutputStream output = new FileOutputStream(FileDescriptor.out);
            output.write((SentryTransport.readyLine(startup.nonce) + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            Preflight.detachStandardStreams();
            long detached = System.currentTimeMillis();
            SignalMonitor signals = new SignalMonitor();
            CampMonitor camp = new CampMonitor();
            CameraRecovery recovery = new CameraRecovery();
            String state = "waiting";
            long begin = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() - begin < SessionPolicy.MAX_MS && !STOP.exists()
                    && CameraCoordinator.owns(reservation)) {
                long now = SystemClock.elapsedRealtime();
                String properties = run(PROPERTIES);
                signals.vehicle(VehicleSignals.parse(properties), now);
                signals.foreground(VehicleSignals.foreground(run(ACTIVITIES)), now);
                SignalMonitor.Snapshot snapshot = signals.snapshot(now);
                String evidence = snapshot.signals.evidence;
                boolean allowed;
                if (camping) {
                    camp.vehicle(properties, now);
                    camp.scene(run(SCENE), run(SCENE_PID), now);
                    CampMonitor.Snapshot scene = camp.snapshot(now);
                    allowed = scene.allowed(snapshot);
                    evidence += ";" + scene.evidence;
                } else {
                    allowed = snapshot.allowed();
                }
                allowed &= RecordingQuota.parkedBudget(RecordingQuota.snapshot(FilesIO.ROOT).bytes) > 0;
                FilesIO.guard(allowed);
                boolean live = recorder != null && recorder.isAlive();
                recovery.observe(live, now);
                if (!live) {
                    if (recovery.exhausted()) { state = "recorder_failed"; break; }
                    recovery.started();
                    recorder = new ProcessBuilder(new File(args[2], "libsharkeye_parked_capture.so").getPath(),
                            "--sentry-session", FilesIO.ROOT.getPath(), String.valueOf(config.getInt("camera")),
                            String.valueOf(config.getInt("width")), String.valueOf(config.getInt("fps")))
                            .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
                }
                state = !allowed ? "waiting" : recovery.stable(now) ? "recording" : "starting";
                status(startup.nonce, reservation, started, detached, false, state, evidence);
                Thread.sleep(500);
            }
            FilesIO.guard(false);
            CameraCoordinator.stopProcess(recorder);
            status(startup.nonce, reservation, started, detached, true, state, "");
        } catch (Throwable failed) {
            try { FilesIO.guard(false); } catch (Throwable ignored) { }
        } finally {
            if (recorder != null && recorder.isAlive()) recorder.destroyForcibly();
            watchdog.cancel();
        }
        System.exit(0);
    }

    private static void status(String nonce, String reservation, long started, long detached,
                               boolean ended, String state, String evidence) throws Exception {
        FilesIO.write(STATUS, new JSONObject().put("startup_nonce", nonce).put("reservation", reservation)
                .put("started_ms", started).put("detached", true).put("detached_ms", detached)
                .put("updated_ms", System.currentTimeMillis()).put("ended", ended).put("state", state)
                .put("evidence", evidence).toString());
    }

    /** A command's output, or null when it cannot run or says too much. */
    private static String run(String... command) {
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output = FilesIO.read(process.getInputStream(), 4 * 1024 * 1024);
            return process.waitFor(1, TimeUnit.SECONDS) ? output : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null && process.isAlive()) process.destroyForcibly();
        }
    }
}
