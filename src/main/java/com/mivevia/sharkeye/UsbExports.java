/*
 * Keeps one UsbClipStore per process, created lazily under the class lock from the application
 * context; tick offers it the app's files/clips folder for export, and the store throttles itself.
 */
package com.mivevia.sharkeye;

import android.content.Context;

import java.io.File;

/** Application-scoped access plus a safe service-thread export opportunity. */
public final class UsbExports {
    private static UsbClipStore shared;

    public static synchronized UsbClipStore get(Context context) {
        if (shared == null) shared = new UsbClipStore(context.getApplicationContext());
        return shared;
    }

    public static void tick(Context context) {
        UsbClipStore store = get(context);
        store.exportPending(new File(context.getFilesDir(), "clips"));
    }
}
