/*
 * Polls once a second on the main thread for each waiting activity and recreates the activity when
 * its deferred resource reports ready. At most one Pending per activity is held in the map. cancel
 * removes it, drops its queued run and closes its resource, and every run first checks that it is
 * still the registered entry.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.WeakHashMap;

/**
 * Re-creates an activity once its external capture directory becomes available, polling every second
 * while the activity is alive.
 */
public final class ActivityStartupRecovery {
    private static final long RETRY_MS = 1_000L;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final WeakHashMap<Activity, Pending> pending = new WeakHashMap<>();

    public static void await(Activity activity) {
        // A second await for the same activity is ignored, so only one poll chain runs for it.
        if (pending.containsKey(activity)) return;
        Pending p = new Pending(activity);
        pending.put(activity, p);
        handler.postDelayed(p, RETRY_MS);
    }

    public static void cancel(Activity activity) {
        Pending p = pending.remove(activity);
        if (p != null) { handler.removeCallbacks(p); p.storage.close(); }
    }

    private static final class Pending implements Runnable {
        final Activity activity; final DeferredResource<File> storage;
        Pending(Activity activity) {
            this.activity = activity;
            storage = new DeferredResource<>(() -> activity.getExternalFilesDir("capture"), ready -> {
                cancel(activity); activity.recreate();
            });
        }
        @Override public void run() {
            // A replaced or cancelled entry, or a finishing or destroyed activity, ends the chain
            // here and releases the resource.
            if (pending.get(activity) != this || activity.isFinishing() || activity.isDestroyed()) {
                cancel(activity); return;
            }
            // The second identity check stops rescheduling when the ready callback cancelled this
            // entry during poll.
            if (!storage.poll() && pending.get(activity) == this) handler.postDelayed(this, RETRY_MS);
        }
    }
}
