/*
 * Acts on the startup broadcasts that StartupPolicy handles: after a boot, an app update or a
 * vehicle wake it starts the drive loop when the policy says so, and enables recording only
 * when the policy allows it.
 */
package com.mivevia.sharkeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StartupReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        StartupPolicy.Decision decision = StartupPolicy.decide(
                intent == null ? null : intent.getAction(), DriveLoopService.autoStart(context));
        // setEnabled already calls ensureRunning, so recording is enabled in the same start.
        if (decision.enableRecording) DriveLoopService.setEnabled(context, true);
        else if (decision.startService) DriveLoopService.ensureRunning(context);
    }
}
