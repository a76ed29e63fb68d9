/*
 * Arms one wake-up alarm that broadcasts ACTION to WakeAlarmReceiver INTERVAL_MS after the call,
 * even if the device is asleep. The same request code and FLAG_UPDATE_CURRENT resolve to the same
 * PendingIntent, so each call replaces any pending alarm rather than adding another. The alarm
 * fires once, so a repeating check needs schedule to be called again.
 */
package com.mivevia.sharkeye;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

final class WakeAlarmScheduler {

    static final long INTERVAL_MS = 15_000L;
    static final String ACTION = "com.mivevia.sharksight.WAKE_CHECK";
    private static final int REQUEST_CODE = 74_177;

    private WakeAlarmScheduler() {}

    static void schedule(Context context) {
        try {
            Context app = context.getApplicationContext();
            AlarmManager alarms = (AlarmManager) app.getSystemService(
                    Context.ALARM_SERVICE);
            if (alarms == null) return;
            Intent intent = new Intent(app, WakeAlarmReceiver.class)
                    .setAction(ACTION);
            PendingIntent alarm = PendingIntent.getBroadcast(app, REQUEST_CODE,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            // Elapsed realtime keeps counting during sleep and ignores wall-clock changes, so the
            // alarm is due 15 seconds from now whatever the clock shows.
            long due = SystemClock.elapsedRealtime() + INTERVAL_MS;
            try {
                // Fall back to an inexact alarm when exact alarms are not permitted.
                alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        due, alarm);
            } catch (SecurityException fallback) {
                alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, alarm);
            }
        } catch (RuntimeException ignored) {
            // Scheduling failures are ignored so callers never crash.
        }
    }
}
