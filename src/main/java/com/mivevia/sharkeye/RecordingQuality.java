/*
 * Reads and writes a two-value recording quality setting in the "sharksight" preferences and
 * builds the newline-terminated request line that carries it.
 */
package com.mivevia.sharkeye;

import android.content.Context;

/** Recording quality preference and the recorder request line built from it. */
final class RecordingQuality {
    static final int MAXIMUM_DETAIL = 0;
    static final int STORAGE_SAVER = 1;
    static final String[] NAMES = {
            "Maximum detail · 10 Mbps",
            "Balanced storage · 6 Mbps (default)"
    };
    private static final String KEY = "recording_quality";

    static int normalize(int value) {
        // Any value other than 0, including unknown stored numbers, becomes the storage saver
        // setting, which is also the index used into NAMES.
        return value == MAXIMUM_DETAIL ? MAXIMUM_DETAIL : STORAGE_SAVER;
    }

    static int mode(Context context) {
        try {
            return normalize(context.getSharedPreferences("sharksight",
                    Context.MODE_PRIVATE).getInt(KEY, STORAGE_SAVER));
        } catch (RuntimeException plainSettingsUnavailable) {
            // If reading the preferences fails, the default is returned rather than failing the
            // caller.
            return STORAGE_SAVER;
        }
    }

    static String label(Context context) { return NAMES[mode(context)]; }

    static void save(Context context, int value) {
        if (value != MAXIMUM_DETAIL && value != STORAGE_SAVER) throw new IllegalArgumentException(
                "Unknown recording quality");
        context.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                .edit().putInt(KEY, value).apply();
    }

    static String request(long sequence, int camera, int cameraMode, int seconds, int quality) {
        return sequence + " " + camera + " " + cameraMode + " " + seconds
                + (normalize(quality) == STORAGE_SAVER ? " 6000000" : "") + "\n";
    }
}
