/*
 * Shows a small floating text badge over other apps with the current recording label, and takes it
 * down when there is nothing to show. update builds the view and adds it to the window manager on
 * first use, then only changes its text, color and description. close removes it. Any runtime
 * failure while adding or updating falls back to close, so no half-built badge is kept. The two
 * static fields are shared by every instance and mirror whether a badge is attached and which
 * label it shows, for readers on other threads.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;

final class RecordingStatusOverlay {
    /**
     * Set true only after addView returns, and cleared by every close, including ones triggered by
     * failures.
     */
    static volatile boolean attached;
    static volatile String visibleLabel = "";

    private final Context context;
    private final WindowManager manager;
    private TextView view;

    RecordingStatusOverlay(Context context) {
        this.context = context;
        manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Converts density-independent units to whole pixels, for example 8 at density 2.0 gives 16
     * px.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    void update(String label) {
        // A null or empty label, missing overlay permission or no window manager removes the badge
        // rather than leave stale text on screen.
        if (label == null || label.length() == 0 || !Settings.canDrawOverlays(context)
                || manager == null) {
            close();
            return;
        }
        try {
            if (view == null) {
                TextView next = new TextView(context);
                next.setTextSize(14f);
                next.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                next.setPadding(dp(12), dp(7), dp(12), dp(7));
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(0xE620242B);
                drawable.setCornerRadius(dp(8));
                next.setBackground(drawable);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = dp(8);
                params.y = dp(8);
                // Keeps the badge clear of system bars and display cutouts on every side, on top
                // of the 8 dp offset from the top-left corner.
                params.setFitInsetsTypes(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                params.setFitInsetsSides(WindowInsets.Side.all());
                params.alpha = 0.80f;
                params.setTitle("SharkSight recording status");
                // The text is set before addView so that the first wrap-content layout is sized
                // for the label.
                next.setText(label);
                manager.addView(next, params);
                view = next;
                attached = true;
            }
            view.setText(label);
            // The color is chosen by exact match: "Recording" and "Error" each get their own
            // color, and any other label gets the third.
            view.setTextColor("Recording".equals(label) ? 0xFF7EE2A8
                    : "Error".equals(label) ? 0xFFFF8A80 : 0xFFCCCCCC);
            view.setContentDescription("SharkSight: " + label);
            visibleLabel = label;
        } catch (RuntimeException ignored) {
            close();
        }
    }

    void close() {
        if (view != null) {
            try {
                // A failed removal is swallowed so that the fields below are still reset.
                manager.removeView(view);
            } catch (RuntimeException ignored) {
            }
            view = null;
        }
        attached = false;
        visibleLabel = "";
    }
}
