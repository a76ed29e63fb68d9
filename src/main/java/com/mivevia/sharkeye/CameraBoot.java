/*
 * Reads the current boot's number, the boot counter that the camera evidence calls its boot
 * epoch, from Settings.Global.BOOT_COUNT, or -1 when it is unavailable. Safe from any thread.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.provider.Settings;

final class CameraBoot {
    private CameraBoot() {}

    static int read(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }
}
