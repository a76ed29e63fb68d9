/*
 * Watches the display power state and decides from screen-off/on pairs whether the head unit woke,
 * so recording can be re-enabled. start reads the boot count, handles a boot missed while
 * auto-start was on, then registers for screen, unlock and shutdown broadcasts and polls once. The
 * sleep timestamp and its boot count are kept in private preferences, so a sleep seen before the
 * process died can still be paired with a later wake. The boot field is set only in start, so
 * start must come before poll; close unregisters the receiver.
 */
package com.mivevia.sharkeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

/** Feeds observed display lifecycle events to the startup policy. */
final class StartupWakeMonitor {
    interface Listener {
        void screenOff(long elapsedMs);
        void screenOn(long elapsedMs);
    }

    private static final Listener NOOP = new Listener() {
        @Override public void screenOff(long elapsedMs) {}
        @Override public void screenOn(long elapsedMs) {}
    };

    private final Context context;
    private final SharedPreferences prefs;
    private final PowerManager power;
    private final Listener listener;
    private int boot;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (Intent.ACTION_SHUTDOWN.equals(action)) {
                observe(false, "android_shutdown_observed");
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                observe(false, "display_off_observed_not_vehicle_sleep");
            } else {
                poll();
            }
        }
    };

    StartupWakeMonitor(Context context) {
        this(context, NOOP);
    }

    StartupWakeMonitor(Context context, Listener listener) {
        this.context = context;
        prefs = context.getSharedPreferences("sharksight_startup", Context.MODE_PRIVATE);
        power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.listener = listener == null ? NOOP : listener;
    }

    void start() {
        boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        int previous = prefs.getInt("boot", -1);
        boolean missedBoot = WakeRecordingPolicy.missedBoot(
            DriveLoopService.autoStart(context), previous, boot);
        // elapsedRealtime restarts with each boot, so a sleep time stored under an older boot
        // count cannot be compared with the current clock and is cleared.
        if (previous != boot) {
            prefs.edit().putLong("sleep_at", -1L).putInt("sleep_boot", -1).apply();
        }
        prefs.edit().putInt("boot", boot).apply();
        if (missedBoot && !SharkSightUpdater.paused(context)) {
            resume("missed_boot");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        context.registerReceiver(receiver, filter);
        registered = true;
        // The first poll records the state at start time, so an already-off display sets the sleep
        // marker without waiting for a broadcast.
        poll();
    }

    void poll() {
        if (power != null) observe(power.isInteractive());
    }

    private void observe(boolean interactive) {
        observe(interactive, "display_off_observed_not_vehicle_sleep");
    }

    private void observe(boolean interactive, String sleepReason) {
        long now = SystemClock.elapsedRealtime();
        long stored = prefs.getLong("sleep_at", -1L);
        if (!interactive) {
            // Only the first non-interactive observation stores the time and writes the journal
            // entry; repeated screen-off events keep the original sleep time, although the
            // listener is told about each one.
            boolean rising = stored < 0L;
            if (rising) {
                prefs.edit().putLong("sleep_at", now).putInt("sleep_boot", boot).apply();
            }
            listener.screenOff(now);
            if (rising) {
                try {
                    CameraDiagnosticJournal.note(context, "screen_sleep",
                        new JSONObject().put("status", sleepReason));
                } catch (Exception ignored) {}
            }
            return;
        }
        // When a sleep was pending, the listener gets a screen-off at the wake time before the
        // screen-on, so it always receives the pair; a repeated screen-on with no stored sleep
        // reports only screenOn and stops.
        if (stored >= 0L) {
            listener.screenOff(now);
        }
        listener.screenOn(now);
        if (stored < 0L) return;
        // A missing boot count (-1) never counts as the same boot.
        boolean sameBoot = boot >= 0 && prefs.getInt("sleep_boot", -1) == boot;
        boolean wake = WakeRecordingPolicy.wake(
            DriveLoopService.autoStart(context), sameBoot, stored, now);
        // The marker is cleared before resuming so that a second wake event cannot trigger another
        // resume.
        prefs.edit().putLong("sleep_at", -1L).putInt("sleep_boot", -1).apply();
        if (wake && !SharkSightUpdater.paused(context)) {
            CameraFaultGate.noteVerifiedWake(context, boot);
            resume("head_unit_wake");
        }
        try {
            // A clock earlier than the stored time is logged as duration -1 instead of a negative
            // number.
            long duration = now >= stored ? now - stored : -1L;
            CameraDiagnosticJournal.note(context, "screen_wake",
                new JSONObject().put("status", "display_on_observed")
                    .put("screenOffDurationMs", duration));
        } catch (Exception ignored) {}
    }

    /**
     * The reason and time are saved even when the service already owns the camera and no enable
     * happens.
     */
    private void resume(String reason) {
        prefs.edit().putString("last_reason", reason)
            .putLong("last_elapsed", SystemClock.elapsedRealtime()).apply();
        if (!DriveLoopService.shouldOwnCamera(context)) {
            DriveLoopService.setEnabled(context, true);
        }
    }

    void close() {
        // The flag makes close idempotent; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
