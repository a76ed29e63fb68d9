/*
 * Handles only the wake-check action. Each check schedules the next one and, if the policy allows,
 * makes sure the recording service is running.
 */
package com.mivevia.sharkeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reschedules the wake check and starts the recorder when auto start is enabled
 * and updates are not pausing it. */
public final class WakeAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.mivevia.sharksight.WAKE_CHECK".equals(action)) {
            // Rescheduling happens before the start decision, so the chain of checks continues
            // even when recording is not started.
            WakeAlarmScheduler.schedule(context);
            if (WakeAlarmPolicy.shouldStart(DriveLoopService.autoStart(context),
                    SharkSightUpdater.paused(context)))
                DriveLoopService.ensureRunning(context);
        }
    }
}
