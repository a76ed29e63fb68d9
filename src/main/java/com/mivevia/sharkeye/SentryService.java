/*
 * Runs a foreground service that watches whether the car is parked and starts or stops a native
 * camera-monitor helper process to match. Parked state arrives two ways: ACC and ignition
 * broadcasts, and a two-second poll of a system property that also drives export, clip upkeep and
 * budget checks. The fields armed, parked, testMode, avm and monitor hold the shared state.
 * maybeMonitor is the single decision point, re-run by the guard callback, the receiver, the poll,
 * helper exit and the static hooks. The static running field lets other classes reach the live
 * instance, and every state change is mirrored to a JSON status file.
 */
package com.mivevia.sharkeye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.mivevia.sharkeye.sentry.BudgetMonitor;
import com.mivevia.sharkeye.sentry.CameraCoordinator;
import com.mivevia.sharkeye.sentry.SentryRetirement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Foreground service. Process-level ACC receiver + polling verify it. */
public final class SentryService extends Service {
    static final String ACTION_ARM = "com.mivevia.sharkeye.SENTRY_ARM";
    static final String ACTION_DISARM = "com.mivevia.sharkeye.SENTRY_DISARM";
    static final String ACTION_TEST = "com.mivevia.sharkeye.SENTRY_TEST";

    private static final String CHANNEL = "sharkeye_sentry";
    private static final String PREFS = "MainActivity";
    private static final String KEY = "sentry_armed";
    /**
     * The live instance, set in onCreate and cleared in onDestroy only if it still points here;
     * the static hooks below do nothing while it is null.
     */
    private static SentryService running;

    /**
     * Main-thread handler: it drives the poll loop, delayed retries and the hand-back of helper
     * exit from the reader thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private File capture, clips;
    private AvmGuard guard;
    private Process monitor;
    private PowerManager.WakeLock wake;
    private boolean armed, testMode, parked, destroyed;
    private ParkedRails rails;
    /**
     * Camera state reported by the guard, -1 until the first report; only 1 or 3 permit a launch,
     * and 2 is shown as "paused".
     */
    private int avm = -1;
    private int railWrites;
    /**
     * elapsedRealtime of the last launch attempt, 0 before any; it throttles relaunches to one per
     * 15 seconds.
     */
    private long monitorBorn;

    static boolean isArmed(Context ctx) { return false; }
    static void setArmed(Context ctx, boolean armed) {
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY, false).apply();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        SentryRetirement.begin(this);
        destroyed = false;
        running = this;
        // getExternalFilesDir can return null when external storage is unavailable; capture stays
        // null then, so startGuard and update both return early.
        capture = getExternalFilesDir("capture");
        clips = new File(getFilesDir(), "clips");
        clips.mkdirs();
        rails = new ParkedRails(this);
        createChannel();
        IntentFilter f = new IntentFilter();
        f.addAction("com.byd.action.ACC_OFF");
        f.addAction("com.byd.action.ACC_ON");
        f.addAction("com.byd.action.IGN_ON");
        registerReceiver(accReceiver, f);
        // The poll starts at once and reposts itself every two seconds until onDestroy clears the
        // handler.
        main.post(accPoll);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Sentry is retired: every start request is handled as a disarm.
        String action = ACTION_DISARM;
        if (ACTION_DISARM.equals(action)) {
            // Flags are cleared before the helper is stopped, so any later maybeMonitor takes the
            // inactive branch instead of relaunching it.
            setArmed(this, false); armed = false; testMode = false; parked = false;
            stopMonitor(); releaseParkedPower(); releaseWake();
            stopForeground(true);
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating the service after it stops itself
            // here.
            return START_NOT_STICKY;
        }
        if (!SharkSightLicense.active(this)) { stopSelf(); return START_NOT_STICKY; }
        if (ACTION_TEST.equals(action)) {
            testMode = true; armed = true; parked = true;   // test mode forces the armed, parked state
        } else {
            testMode = false;
            armed = isArmed(this) || ACTION_ARM.equals(action);
            if (armed) setArmed(this, true);
            parked = readParkedProperty();
        }
        if (!armed) { stopSelf(); return START_NOT_STICKY; }
        startForeground(7049, notification());
        startGuard();
        update("armed", testMode ? "Private Sentry test mode." :
                (parked ? "Sentry parked mode armed." : "Monitoring inactive; waiting for an armed parked session."));
        maybeMonitor();
        return START_STICKY;
    }

    private Notification notification() {
        PendingIntent p = PendingIntent.getActivity(this, 7, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Text precedence is test, then parked, then armed-and-waiting. It is read once, when the
        // notification is built.
        String text = testMode ? "Private test active" : (parked ? "Watching parked camera" : "Armed — waiting for park");
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.eye)
                .setContentTitle("Shark Eye Sentry").setContentText(text).setOngoing(true)
                .setContentIntent(p).build();
    }

    private void createChannel() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(
                        CHANNEL, "Shark Eye Sentry", NotificationManager.IMPORTANCE_LOW));
    }

    private void startGuard() {
        // The guard is created once per instance. Repeated start commands reuse it, and its
        // callback stores the camera state and re-evaluates.
        if (capture == null || guard != null) return;
        guard = new AvmGuard(this, capture, state -> {
            avm = state;
            maybeMonitor();
        });
        guard.start();
    }

    /**
     * Starts the native parked-camera monitor when Sentry is armed, parked (or
     * testing) and the BYD camera is available; otherwise stops it.
     */
    private void maybeMonitor() {
        // Any external veto stops the helper and drops the wake lock before armed or destroyed are
        // even checked.
        if (CameraFaultGate.paused(this) || CameraCoordinator.healthReserved()
                || CameraCoordinator.reserved() || !BudgetMonitor.allowedAwake(this)) {
            stopMonitor(); releaseWake(); return;
        }
        // Keeps posted retries and late callbacks from relaunching anything after onDestroy.
        if (destroyed) return;
        if (!armed || (!parked && !testMode)) {
            stopMonitor();
            releaseParkedPower();
            releaseWake();
            update(armed ? "armed" : "off",
                    "Monitoring inactive; waiting for an armed parked session.");
            return;
        }
        ensureParkedPower();
        // Example: avm -1 (no report yet) gives "parked" with the waiting message; avm 2 gives
        // "paused".
        if (avm != 1 && avm != 3) {
            stopMonitor();
            update(avm == 2 ? "paused" : "parked", avm == 2
                    ? "BYD camera has priority; Sentry monitoring paused."
                    : "Waiting for BYD camera availability. Sleep protection is not verified.");
            return;
        }
        SentrySensors.start(this);
        // An exception from isAlive is swallowed, so the code falls through as if no helper were
        // running.
        try { if (monitor != null && monitor.isAlive()) return; } catch (Exception ignored) {}
        long now = SystemClock.elapsedRealtime();
        // Example: a helper launched at 100000 ms that exits at 105000 ms triggers maybeMonitor,
        // but 5000 < 15000, so it returns without relaunching.
        if (monitorBorn != 0 && now - monitorBorn < 15_000) return;
        // Stamped before the launch itself, so failed attempts also count against the 15-second
        // window.
        monitorBorn = SystemClock.elapsedRealtime();
        try {
            String lib = getApplicationInfo().nativeLibraryDir;
            File exe = new File(lib, "libsharkeye_sentry.so");
            if (!exe.isFile()) { update("error", "Sentry camera helper missing."); return; }
            // The helper library is run as an executable through the 64-bit dynamic linker.
            // LD_LIBRARY_PATH lets its dependencies load from the app's native directory.
            ProcessBuilder pb = new ProcessBuilder("/system/bin/linker64", exe.getAbsolutePath(),
                    "--sentry", clips.getAbsolutePath());
            // stderr is merged so the single reader thread drains all output; an undrained pipe
            // could block the helper.
            pb.redirectErrorStream(true);
            pb.environment().put("LD_LIBRARY_PATH", lib);
            Process started = CameraCoordinator.startAwake(this, pb);
            monitor = started; CameraCoordinator.rememberAwake(started);
            update("starting", "Starting parked camera monitor.");
            // Appends each output line, prefixed with wall-clock milliseconds, to
            // sentry-native.log. At end of stream it waits for exit and posts back, clearing
            // monitor only if this process is still the current one.
            new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(started.getInputStream()));
                     FileWriter log = new FileWriter(new File(capture, "sentry-native.log"), true)) {
                    for (String line; (line = r.readLine()) != null; ) {
                        log.write(System.currentTimeMillis() + " " + line + "\n"); log.flush();
                    }
                } catch (Exception ignored) {}
                try { started.waitFor(); } catch (Exception ignored) {}
                main.post(() -> { if (monitor == started) { monitor = null; maybeMonitor(); } });
            }, "Eye-sentry-native").start();
        } catch (Exception e) {
            monitor = null;
            update("error", "Sentry monitor start failed: " + e.getClass().getSimpleName());
            // Retries after 1.5 s; that retry still falls under the 15-second throttle.
            main.postDelayed(this::maybeMonitor, 1_500);
        }
    }

    private void stopMonitor() {
        SentrySensors.stop();
        // monitor is nulled before stopping, so the exit callback's identity check fails and does
        // not trigger a relaunch.
        Process p = monitor; monitor = null;
        if (p != null) try { SentryRetirement.stopAndConfirm(p); } catch (Exception ignored) {}
        CameraCoordinator.rememberAwake(null);
    }

    private void ensureWake() {
        if (wake != null && wake.isHeld()) return;
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sharkeye:sentry");
        // Not reference-counted, so one release frees it however many times it was acquired. There
        // is no timeout; it is held until releaseWake.
        wake.setReferenceCounted(false); wake.acquire();
    }

    private void releaseWake() {
        // The field is cleared first; later calls find null and do nothing.
        PowerManager.WakeLock l = wake; wake = null;
        if (l != null) try { if (l.isHeld()) l.release(); } catch (Exception ignored) {}
    }

    private boolean readParkedProperty() {
        String value = exec("getprop sys.accanim.status").trim();
        // Empty output (including a failed read), "0" and "on" (any case) mean not parked; any
        // other value, for example "off", means parked.
        return !value.isEmpty() && !"0".equals(value) && !"on".equalsIgnoreCase(value);
    }

    /**
     * Returns only the first line of merged output, or "" on no output or any exception.
     */
    private String exec(String cmd) {
        try {
            Process p = new ProcessBuilder("/system/bin/sh", "-c", cmd)
                    .redirectErrorStream(true).start();
            String value = new BufferedReader(new InputStreamReader(
                    p.getInputStream())).readLine();
            p.waitFor(); return value == null ? "" : value;
        } catch (Exception e) { return ""; }
    }

    private void update(String state, String message) {
        if (capture == null) return;
        try {
            // The file is written to a temp file and then renamed, so readers never see a partial
            // JSON. If the rename fails, the temp file is deleted and the previous status stays.
            File tmp = new File(capture, "sentry-service.tmp");
            File out = new File(capture, "sentry-service.json");
            // Double quotes in message become apostrophes to keep the JSON valid; state is
            // inserted unescaped.
            String json = "{\"armed\":" + armed + ",\"test\":" + testMode
                    + ",\"parked\":" + parked + ",\"avm\":" + avm
                    + ",\"rails\":" + (rails != null && rails.isHeld())
                    + ",\"rail_writes\":" + railWrites
                    + ",\"state\":\"" + state + "\",\"message\":\""
                    + message.replace("\"", "'") + "\",\"updated_ms\":"
                    + System.currentTimeMillis() + "}\n";
            Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(out)) { tmp.delete(); }
        } catch (Exception ignored) {}
    }

    /**
     * Stops the monitor while the camera is reserved; otherwise checks the
     * recording budget.
     */
    public void enforceRecordingBudget() {
        if (CameraCoordinator.reserved()) { stopMonitor(); releaseWake(); return; }
        BudgetMonitor.check(this);
    }

    static boolean monitoringEligible() {
        SentryService service = running;
        // Mirrors maybeMonitor's launch conditions, and also requires the helper to be alive at
        // this moment.
        return service != null && !service.destroyed && service.armed && (service.parked || service.testMode)
                && (service.avm == 1 || service.avm == 3)
                && service.monitor != null && service.monitor.isAlive();
    }

    /**
     * Stops the helper and returns the process that was running, or null. Nothing relaunches it
     * until maybeMonitor is called again, for example by resumeAfterStorageCheck.
     */
    public static Process pauseForParkedTest() {
        SentryService service = running;
        if (service == null) return null;
        Process previous = service.monitor;
        service.stopMonitor();
        service.releaseWake();
        return previous;
    }

    public static void resumeAfterStorageCheck() {
        SentryService service = running;
        if (service != null) service.maybeMonitor();
    }

    static void resumeIfArmed(Context ctx) {
        if (CameraCoordinator.reserved()) return;
        if (!isArmed(ctx)) return;
        SentryService service = running;
        // A live armed instance only needs re-evaluation; otherwise the service is started fresh
        // with a restore action.
        if (service != null && !service.destroyed && service.armed) {
            service.maybeMonitor();
            return;
        }
        try {
            Intent i = new Intent(ctx, SentryService.class).setAction(
                    "com.mivevia.sharkeye.SENTRY_RESTORE");
            ctx.startForegroundService(i);
        } catch (Exception e) {
            // startForegroundService can throw, for example under background start limits, so the
            // failure is only logged.
            Log.e("SharkEye-Sentry", "Could not restore armed Sentry service", e);
        }
    }

    public static void stopForStorage() {
        SentryService service = running;
        if (service == null) return;
        // Armed and parked flags are left as they are, so a later maybeMonitor can relaunch once
        // space returns.
        service.stopMonitor();
        service.releaseWake();
        service.update("paused", "SharkEye recording space is full or unavailable.");
    }

    private void ensureParkedPower() {}

    private void releaseParkedPower() {}

    /** ACC/ignition receiver: ACC off enters parked mode, ACC or ignition on leaves it. */
    private final BroadcastReceiver accReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // A null intent becomes an empty action, which matches neither branch and is ignored.
            String a = i == null ? "" : i.getAction();
            if ("com.byd.action.ACC_OFF".equals(a)) {
                parked = true;
                update("parked", "ACC off received; Sentry entering parked mode.");
                maybeMonitor();
            } else if ("com.byd.action.ACC_ON".equals(a)
                    || "com.byd.action.IGN_ON".equals(a)) {
                // ACC or ignition on also ends test mode, and stops the helper directly rather
                // than through maybeMonitor.
                parked = false; testMode = false; stopMonitor();
                releaseParkedPower(); releaseWake();
                update("armed", "ACC on; Sentry waiting for next park.");
            }
        }
    };

    private final Runnable accPoll = new Runnable() {
        @Override public void run() {
            // Export, clip maintenance and the budget check run on every tick, whether armed or
            // not.
            UsbExports.tick(SentryService.this);
            InternalClipStore.maintain(SentryService.this);
            enforceRecordingBudget();
            // The property poll catches park changes whose broadcasts were missed. It is skipped
            // in test mode so the property cannot end a test, and it re-evaluates only on a
            // change.
            if (armed && !testMode) {
                boolean value = readParkedProperty();
                if (value != parked) { parked = value; maybeMonitor(); }
            }
            // Tick held rails only while Sentry is armed and parked (or testing).
            if (armed && (parked || testMode) && rails != null && rails.isHeld()) rails.tick();
            // Reposted unconditionally; only removeCallbacksAndMessages in onDestroy ends the
            // loop.
            main.postDelayed(this, 2_000);
        }
    };

    @Override public void onDestroy() {
        // destroyed and the flags are set first, so any maybeMonitor reached during teardown
        // cannot relaunch the helper.
        destroyed = true;
        armed = false;
        parked = false;
        testMode = false;
        // Cleared only if it still points here, so a newer instance stays reachable.
        if (running == this) running = null;
        main.removeCallbacksAndMessages(null);
        // unregisterReceiver throws if the receiver is not registered, hence the catch.
        try { unregisterReceiver(accReceiver); } catch (Exception ignored) {}
        stopMonitor(); releaseParkedPower(); releaseWake();
        if (guard != null) { guard.close(); guard = null; }
        update("stopped", "Sentry monitoring stopped.");
        super.onDestroy();
    }
}
