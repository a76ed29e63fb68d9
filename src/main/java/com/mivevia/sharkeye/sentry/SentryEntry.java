/*
 * Shows a short toast saying Sentry is not active, instead of opening any feature.
 */
package com.mivevia.sharkeye.sentry;

import android.app.Activity;
import android.widget.Toast;

/** Product switch for the unreleased Sentry feature. */
public final class SentryEntry {
  private SentryEntry() {}

  public static void open(Activity activity) {
    Toast.makeText(
            activity,
            "Sentry is coming soon. It is not active in this build.",
            Toast.LENGTH_SHORT)
        .show();
  }
}
