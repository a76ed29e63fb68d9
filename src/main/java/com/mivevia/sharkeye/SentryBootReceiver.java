/*
 * Handles every broadcast it receives the same way, without reading the intent. Retirement is
 * started before the armed setting is cleared.
 */
package com.mivevia.sharkeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivevia.sharkeye.sentry.SentryRetirement;

public final class SentryBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Retire any leftover Sentry state and keep Sentry disarmed.
        SentryRetirement.begin(context);
        SentryService.setArmed(context, false);
    }
}
