/*
 * Stores and reads which camera set is recorded, as one of three modes kept in the "sharksight"
 * preferences, and maps each mode to camera ids, labels and a native request code. Every getter
 * goes through mode, which first uses the current mode key, then recognises the older first/second
 * keys, then the older record_rear flag. saveMode writes the mode key and also rewrites the older
 * keys, so both shapes read back consistently.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

final class RecordingCameras {
    static final int FRONT = 0;
    static final int FRONT_REAR = 1;
    static final int ALL = 2;

    /**
     * IDS and NAMES are parallel arrays: id 8 is Front, 5 Rear, 4 Left and 9 Right. valid and name
     * depend on this order.
     */
    static final int[] IDS = { 8, 5, 4, 9 };
    static final String[] NAMES = { "Front", "Rear", "Left", "Right" };
    static final String[] MODE_NAMES = { "Front only", "Front + rear", "All cameras" };

    private static final String MODE = "recording_camera_mode";
    static final int ALL_REQUEST = 255;

    static boolean valid(int id) {
        for (int known : IDS) if (known == id) return true;
        return false;
    }

    static int mode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
        if (prefs.contains(MODE)) {
            int saved = prefs.getInt(MODE, FRONT_REAR);
            // An out-of-range stored value falls back to front+rear, so label never indexes past
            // MODE_NAMES.
            return saved >= FRONT && saved <= ALL ? saved : FRONT_REAR;
        }
        // Legacy shape: first camera 8 with second camera -1 means front only. Any other legacy
        // pair falls through to the record_rear flag.
        if (prefs.contains("record_camera_first")
                && prefs.getInt("record_camera_first", 8) == 8
                && prefs.getInt("record_camera_second", 5) == -1) {
            return FRONT;
        }
        return prefs.getBoolean("record_rear", true) ? FRONT_REAR : FRONT;
    }

    static int[] get(Context context) {
        switch (mode(context)) {
            case FRONT: return new int[] { 8 };
            // The array is cloned so callers cannot change the shared IDS array.
            case ALL: return IDS.clone();
            default: return new int[] { 8, 5 };
        }
    }

    /** Native request code for the selected camera mode. */
    static int requestMode(Context context) {
        int m = mode(context);
        return m == FRONT ? 0 : (m == ALL ? ALL_REQUEST : 5);
    }

    static String name(int id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i] == id) return NAMES[i];
        return "Camera";
    }

    static String label(Context context) {
        return MODE_NAMES[mode(context)];
    }

    static String shortLabel(Context context) {
        int m = mode(context);
        return m == FRONT ? "F" : (m == ALL ? "F + R + L + RGT" : "F + R");
    }

    static String shortName(int id) {
        // Any id other than 8, 5 or 4 is reported as RIGHT, and that includes unknown ids.
        return id == 8 ? "F" : id == 5 ? "R" : id == 4 ? "LEFT" : "RIGHT";
    }

    static void saveMode(Context context, int mode) {
        if (mode < FRONT || mode > ALL) throw new IllegalArgumentException(
                "Unknown recording camera mode");
        int[] ids = mode == FRONT ? new int[] { 8 } : (mode == ALL ? IDS
                : new int[] { 8, 5 });
        // For ALL, the ids array has four entries, so the legacy keys are written as if front+rear
        // had been chosen (second camera 5, record_rear true).
        context.getSharedPreferences("sharksight", Context.MODE_PRIVATE).edit()
                .putInt(MODE, mode).putInt("record_camera_first", 8)
                .putInt("record_camera_second", ids.length == 1 ? -1 : 5)
                .putBoolean("record_rear", ids.length > 1).apply();
    }

    /** Compatibility save path for the two legacy selection shapes. */
    static void save(Context context, int first, int second) {
        // Only the two legacy pairs are accepted. All cameras can be chosen only through saveMode.
        if (first == 8 && second == -1) saveMode(context, FRONT);
        else if (first == 8 && second == 5) saveMode(context, FRONT_REAR);
        else throw new IllegalArgumentException(
                "Choose Front only, Front + rear, or All cameras");
    }

    static boolean same(int[] a, int[] b) { return Arrays.equals(a, b); }
}
