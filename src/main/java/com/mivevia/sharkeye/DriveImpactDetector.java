/*
 * Detects impacts from accelerometer samples: it tracks gravity with a low-pass filter, measures
 * the remaining dynamic acceleration, and reports an impact only after a settle period, past a
 * threshold chosen by sensitivity, and outside a 30 s cooldown.
 */
package com.mivevia.sharkeye;

/** Gravity-free impact detector. */
public final class DriveImpactDetector {
    private long last, settle;
    private double gx, gy, gz;
    private long cooldown;
    private long above;

    public long samples;
    public boolean ready;
    public double dynamic;

    public boolean sample(long ns, double x, double y, double z, int sensitivity) {
        if (ns <= 0 || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            return false;
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        if (magnitude < .1 || magnitude > 160.0 || ns <= last) return false;
        samples++;
        // The first sample, or a gap of more than 1 s, reseeds gravity from the raw reading and
        // starts calibration again.
        if (last == 0 || ns - last > 1_000_000_000L) {
            gx = x; gy = y; gz = z;
            settle = last = ns; ready = false; above = 0; return false;
        }
        double dt = (ns - last) / 1_000_000_000.0;
        last = ns;
        double dx = x - gx, dy = y - gy, dz = z - gz;
        dynamic = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // This is a 0.75 s time constant; a 20 ms step gives alpha of about 0.027.
        double alpha = Math.min(1, dt / .75);
        gx += dx * alpha; gy += dy * alpha; gz += dz * alpha;
        if (!ready) {
            if (dynamic > 1.5) settle = ns;
            // The detector becomes ready once 2 s pass with no dynamic reading above 1.5.
            ready = ns - settle >= 2_000_000_000L;
            return false;
        }
        if (ns < cooldown) return false;
        double threshold = sensitivity == 0 ? 17.65 : sensitivity == 2 ? 4.9 : 9.81;
        if (dynamic < threshold) { above = 0; return false; }
        if (above == 0) above = ns;
        // At sensitivity 1, a reading between 9.81 and 17.658 must stay above the threshold for 20
        // ms, while 17.658 or more fires at once.
        if (dynamic < threshold * 1.8 && ns - above < 20_000_000L) return false;
        cooldown = ns + 30_000_000_000L;
        above = 0;
        return true;
    }
}
