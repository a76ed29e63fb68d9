/*
 * Stores the Sentry capture settings (size, frame rate, bitrate and event length) as one ASCII
 * line of four space-separated integers in an AtomicFile, and offers a two-level dialog to edit
 * them. show loads the values and lists each field with its current label. Picking a field opens
 * choose, a single-choice list. Picking a value saves a copy with that one field changed and
 * reopens show, so the summary always reflects what was written. Two string helpers build receipt
 * key prefixes and display names.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;

public final class CaptureOptions {
  /**
   * Rows are indexed by field (size, fps, bitrate, seconds). Each row's order matches the same row
   * of LABELS, and every DEFAULTS entry is a member of its row.
   */
  private static final int[][] VALUES = {
    {960, 1440, 1920},
    {10, 15, 30},
    {2_500_000, 6_000_000, 10_000_000},
    {15, 30, 60}
  };
  private static final String[] TITLES = {
    "Sentry capture size", "Sentry target frame rate", "Sentry video bitrate", "Sentry event length"
  };
  private static final String[][] LABELS = {
    {"960 × 640 — tested preset", "1440 × 960 — pending vehicle test", "1920 × 1280 — pending vehicle test"},
    {"10 fps", "15 fps", "30 fps — pending vehicle test"},
    {"2.5 Mbps", "6 Mbps", "10 Mbps"},
    {"15 seconds", "30 seconds", "60 seconds"}
  };
  private static final int[] DEFAULTS = {960, 15, 2_500_000, 15};

  private static File config(Activity activity) { return new File(activity.getFilesDir(), "sentry-capture.conf"); }

  /**
   * A missing file makes openRead throw, and an empty file makes readLine return null, which
   * throws on trim. Both land in the catch and keep the defaults. A number that fails to parse
   * keeps any fields accepted before it.
   */
  private static int[] load(Activity activity) {
    int[] out = DEFAULTS.clone();
    try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(new android.util.AtomicFile(config(activity)).openRead(), StandardCharsets.US_ASCII))) {
      String[] f = reader.readLine().trim().split("\\s+");
      if (f.length != 4) return out;
      for (int i = 0; i < 4; i++) {
        int v = Integer.parseInt(f[i]); boolean ok = false;
        // A value outside its allowed row rejects the whole line. For example, "960 20 2500000 15"
        // fails on 20, which is not in 10/15/30, so all four defaults come back.
        for (int allowed : VALUES[i]) ok |= allowed == v; if (!ok) return DEFAULTS.clone();
        out[i] = v;
      }
    } catch (Exception fallback) {}
    return out;
  }

  /**
   * finishWrite replaces the config atomically. failWrite discards the partial new file, so the
   * previous settings survive a failed write.
   */
  private static boolean save(Activity activity, int[] values) {
    android.util.AtomicFile file = new android.util.AtomicFile(config(activity));
    java.io.FileOutputStream stream = null;
    try {
      stream = file.startWrite();
      stream.write((values[0] + " " + values[1] + " " + values[2] + " " + values[3] + "\n").getBytes(StandardCharsets.US_ASCII));
      file.finishWrite(stream);
      return true;
    } catch (Exception e) {
      if (stream != null) file.failWrite(stream);
      Toast.makeText(activity, "Could not save capture settings.", Toast.LENGTH_LONG).show();
      return false;
    }
  }

  public static void show(Activity activity) {
    int[] current = load(activity);
    String[] rows = new String[4];
    for (int i = 0; i < 4; i++) {
      int selected = 0;
      // An unmatched value leaves index 0 selected. load's validation makes that unreachable for
      // loaded values.
      for (int j = 0; j < VALUES[i].length; j++) if (current[i] == VALUES[i][j]) selected = j;
      rows[i] = TITLES[i] + ": " + LABELS[i][selected];
    }
    // The item index is the field index 0 to 3, which choose uses to pick a row of VALUES.
    new AlertDialog.Builder(activity)
      .setTitle("Sentry capture — next event")
      .setItems(rows, (dialog, which) -> choose(activity, which, current))
      .setNegativeButton("Close", null)
      .setNeutralButton("About quality", (dialog, which) -> new AlertDialog.Builder(activity)
        .setTitle("Sentry recording quality")
        .setMessage("These settings apply to new Sentry events. Manual recordings retain their existing preset. Higher resolution preserves more camera pixels, but smoothness and encoder support must be checked on this vehicle. The exterior source is 1920 × 1300; recording crops 10 rows at the top and bottom. Flattening is an estimate, not BYD lens calibration. Local clips are kept after verified USB copying.")
        .setPositiveButton("OK", null).show())
      .show();
  }

  private static void choose(Activity activity, int field, int[] current) {
    int selected = 0;
    for (int i = 0; i < VALUES[field].length; i++) if (current[field] == VALUES[field][i]) selected = i;
    new AlertDialog.Builder(activity)
      .setTitle(TITLES[field])
      .setSingleChoiceItems(LABELS[field], selected, (dialog, which) -> {
        // The edit works on a clone, so if the save fails, the array shared with the outer dialog
        // keeps the old values.
        int[] values = current.clone();
        values[field] = VALUES[field][which];
        // The chooser closes only on a successful save. On failure it stays open after the toast.
        if (save(activity, values)) { dialog.dismiss(); show(activity); }
      })
      .setNegativeButton("Cancel", null).show();
  }

  /**
   * Prefers removable_folder and falls back to tree. The length prefix keeps tree values
   * containing ':' unambiguous: tree "a:b" gives "saved-v2:3:a:b:".
   */
  public static String receiptPrefix(android.content.SharedPreferences prefs) {
    String tree = prefs.getString("removable_folder", "");
    if (tree.isEmpty()) tree = prefs.getString("tree", "");
    return "saved-v2:" + tree.length() + ":" + tree + ":";
  }

  public static String displayName(String name) {
    // Names starting with "sentry-" get the SENTRY marker prepended. All other names pass through
    // unchanged.
    return name.startsWith("sentry-") ? "SENTRY • " + name : name;
  }
}
