/*
 * Keeps the video overlay text file current every 500 ms on the main thread. Each tick reads the
 * preferences, starts or stops GPS updates to match them, and rewrites the text. The text is a
 * timestamp, a recent fix, or both. The latest accepted fix is held in a static field, so label
 * can also be called from elsewhere and still see it.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Publishes the overlay text for recorded video: a timestamp and, when enabled,
 * a recent GPS fix. */
final class VideoOverlayMonitor implements LocationListener {
    /**
     * Shared by the listener and the static label; set only to a copy of an accepted fix, and
     * cleared when updates stop or the provider is disabled.
     */
    private static volatile Location fix;
    private final DriveLoopService service;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening = false;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            update();
            // Reposts itself after each update, so the loop runs until stop removes the callback.
            handler.postDelayed(this, 500);
        }
    };

    VideoOverlayMonitor(DriveLoopService service) {
        this.service = service;
        manager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    void start() { handler.post(tick); }

    void stop() {
        handler.removeCallbacks(tick);
        remove();
        // Blanks the overlay so no stale time or position remains once monitoring ends.
        write("");
    }

    private void remove() {
        if (manager != null) {
            try { manager.removeUpdates(this); } catch (Exception ignored) {}
        }
        listening = false;
        // Dropping the fix means coordinates from an earlier session are never shown after
        // listening restarts.
        fix = null;
    }

    private void update() {
        // GPS is wanted only when the preference is on and fine location is granted; if either
        // changes, the next tick starts or stops listening.
        boolean wanted = service.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                .getBoolean("video_gps", false) &&
                service.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        if (wanted && !listening && manager != null) {
            try {
                service.locationForeground(true);
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this);
                listening = true;
            } catch (Exception ignored) { remove(); }
        }
        if (!wanted && listening) {
            remove();
            service.locationForeground(false);
        }
        write(label(service));
    }

    static String label(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
        String value = prefs.getBoolean("video_timestamp", true)
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) : "";
        if (prefs.getBoolean("video_gps", false)) {
            Location current = fix;
            // Age uses the elapsed-realtime clock, so wall-clock changes do not affect it; a fix
            // 3,200 ms old shows coordinates, while one of 10,000 ms or more, or one with negative
            // age, shows GPS WAITING.
            long ageMs = current == null ? Long.MAX_VALUE :
                    (SystemClock.elapsedRealtimeNanos() - current.getElapsedRealtimeNanos()) / 1_000_000L;
            String coordinates = current != null && ageMs >= 0 && ageMs < 10_000L
                    ? String.format(Locale.US, "GPS %.5f %.5f",
                    current.getLatitude(), current.getLongitude())
                    : "GPS WAITING";
            value += (value.isEmpty() ? "" : "\n") + coordinates;
        }
        return value;
    }

    private void write(String text) {
        try {
            File temporary = new File(service.getFilesDir(), "video-overlay.tmp");
            try (FileWriter out = new FileWriter(temporary)) { out.write(text); }
            // The text is written to a temporary file and renamed over the real one, so a reader
            // never sees a half-written overlay.
            temporary.renameTo(new File(service.getFilesDir(), "video-overlay.txt"));
        } catch (Exception ignored) {}
    }

    @Override public void onLocationChanged(Location nextFix) {
        // Fixes with no accuracy, accuracy worse than 100 m, or coordinates out of range are
        // ignored, and the previous fix is kept.
        if (nextFix != null && nextFix.hasAccuracy() && nextFix.getAccuracy() <= 100f &&
                Math.abs(nextFix.getLatitude()) <= 90 && Math.abs(nextFix.getLongitude()) <= 180)
            fix = new Location(nextFix);
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) { fix = null; }
}
