/*
 * Takes one accelerometer sample per call and returns null for ignored or quiet samples, or the
 * string impact or tilt when a trigger fires. A gap over half a second resets the gravity estimate
 * and disarms detection. After that, five seconds of stillness near one g must pass before the
 * resting direction is captured again.
 */
package com.mivevia.sharkeye;

/**
 * Vehicle-motion analysis isolated from Android sensors. It estimates the parked gravity
 * vector, removes it from every acceleration sample and detects short shocks or a sustained
 * tilt relative to that resting-device orientation.
 */
public final class ImpactDetector {
    private boolean ready;
    private long anchorSince;
    private double gx;
    private double gy;
    private double gz;
    private double bx;
    private double by;
    private double bz;
    private long last;
    /**
     * These hold the start times of the current above-threshold shock and tilt runs, or 0 while no
     * run is in progress.
     */
    private long shockAt;
    private long tiltAt;
    private long cooldownUntil;

    // Live diagnostics. The values expose detector progress without storing samples.
    public long samples;
    public double dynamic;
    public double tilt;

    public boolean isReady() { return ready; }

    public String sample(long timestampNanos, double x, double y, double z) {
        if (timestampNanos <= 0 || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z)) return null;
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        // Readings near zero or implausibly large are rejected before they reach the filter or the
        // sample count.
        if (magnitude < 0.1d || magnitude > 80d) return null;
        if (last > 0 && timestampNanos <= last) return null;
        ++samples;
        if (last == 0 || timestampNanos - last > 500_000_000L) {
            last = timestampNanos;
            anchorSince = timestampNanos;
            gx = x;
            gy = y;
            gz = z;
            ready = false;
            shockAt = 0;
            tiltAt = 0;
            return null;
        }
        double deltaX = x - gx;
        double deltaY = y - gy;
        double deltaZ = z - gz;
        dynamic = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        double dt = (timestampNanos - last) / 1_000_000_000d;
        last = timestampNanos;
        // A low-pass filter with about a 0.75 s time constant: a 20 ms step moves the gravity
        // estimate about 2.7% toward the sample.
        double alpha = Math.min(1d, dt / 0.75d);
        gx += deltaX * alpha;
        gy += deltaY * alpha;
        gz += deltaZ * alpha;

        if (!ready) {
            // Require a stationary period and plausible gravity magnitude before arming.
            if (dynamic > 0.5d || magnitude < 7d || magnitude > 12d) anchorSince = timestampNanos;
            if (timestampNanos - anchorSince >= 5_000_000_000L) {
                double norm = Math.sqrt(gx * gx + gy * gy + gz * gz);
                bx = gx / norm;
                by = gy / norm;
                bz = gz / norm;
                ready = true;
            }
            return null;
        }

        double norm = Math.sqrt(gx * gx + gy * gy + gz * gz);
        double cosine = Math.max(-1d, Math.min(1d, (gx * bx + gy * by + gz * bz) / norm));
        tilt = Math.toDegrees(Math.acos(cosine));
        if (timestampNanos < cooldownUntil) {
            shockAt = 0;
            tiltAt = 0;
            return null;
        }
        if (dynamic >= 3.0d) {
            if (shockAt == 0) shockAt = timestampNanos;
        } else {
            shockAt = 0;
        }
        if (tilt >= 5.0d) {
            if (tiltAt == 0) tiltAt = timestampNanos;
        } else tiltAt = 0;

        String reason = null;
        // A single sample at 15 or more fires at once. A value of 3 or more must persist for 20
        // ms, and a tilt of 5 degrees or more must persist for 2 s.
        if (dynamic >= 15.0d) reason = "impact";
        else if (shockAt != 0 && timestampNanos - shockAt >= 20_000_000L) reason = "impact";
        else if (tiltAt != 0 && timestampNanos - tiltAt >= 2_000_000_000L) reason = "tilt";
        if (reason != null) {
            // A 30 s cooldown follows each trigger. During it the run timers are held at zero, so
            // runs must start over after it ends.
            cooldownUntil = timestampNanos + 30_000_000_000L;
            shockAt = 0;
            tiltAt = 0;
        }
        return reason;
    }
}
