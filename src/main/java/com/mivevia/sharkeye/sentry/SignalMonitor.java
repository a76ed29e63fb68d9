/*
 * Holds the latest vehicle signals and foreground text, each with the time it was recorded, behind
 * one lock. Producers on other threads can update them while readers take consistent Snapshots,
 * and a Snapshot then decides from its own copy whether recording is allowed.
 */
package com.mivevia.sharkeye.sentry;

final class SignalMonitor {
    /**
     * Starts as the UNKNOWN signals with timestamp 0, which fresh always rejects.
     */
    private VehicleSignals signals = VehicleSignals.parse(null);
    private long vehicleAt;
    private String foreground;
    private long foregroundAt;

    /**
     * UNKNOWN readings are dropped so a failed dump never overwrites the last good one, and a
     * reading older than the stored one is ignored.
     */
    synchronized void vehicle(VehicleSignals next, long now) {
        if (next.power != SessionPolicy.Power.UNKNOWN && now >= vehicleAt) {
            signals = next;
            vehicleAt = now;
        }
    }

    /**
     * Follows the same ordering rule as vehicle. A null value, which foreground parsing returns
     * for an unusable dump, is dropped.
     */
    synchronized void foreground(String next, long now) {
        if (next != null && now >= foregroundAt) {
            foreground = next;
            foregroundAt = now;
        }
    }

    synchronized Snapshot snapshot(long now) {
        return new Snapshot(signals, vehicleAt, foreground, foregroundAt, now);
    }

    static final class Snapshot {
        final VehicleSignals signals;
        final SessionPolicy.Power power;
        final boolean vehicleFresh;
        final boolean foregroundKnown;
        final boolean avm;
        final boolean otherCamera;
        final long vehicleAge;
        final long foregroundAge;

        Snapshot(VehicleSignals signals, long vehicleAt, String foreground,
                 long foregroundAt, long now) {
            // Signals older than 2500 ms are replaced by the UNKNOWN value, so power becomes
            // UNKNOWN and locked becomes false.
            vehicleFresh = SessionPolicy.fresh(vehicleAt, now, 2_500);
            this.signals = vehicleFresh ? signals : VehicleSignals.parse(null);
            power = this.signals.power;
            foregroundKnown = foreground != null
                && SessionPolicy.fresh(foregroundAt, now, 2_500);
            avm = foregroundKnown && (foreground.contains("com.byd.avm/")
                || foreground.contains("com.ts.avm/"));
            otherCamera = foregroundKnown && (foreground.contains(
                "com.mivevia.sharkeye/.MainActivity")
                || foreground.contains(
                    "com.mivevia.sharkeye/"
                        + "com.mivevia.sharkeye.MainActivity"));
            // -1 marks an age with no meaning: nothing recorded yet, or a timestamp ahead of now.
            vehicleAge = vehicleAt > 0 && now >= vehicleAt ? now - vehicleAt : -1;
            foregroundAge = foregroundAt > 0 && now >= foregroundAt
                ? now - foregroundAt : -1;
        }

        /**
         * capacityLimit is passed as false, so this check ignores storage capacity.
         */
        boolean allowed() {
            return vehicleFresh && signals.locked
                && SessionPolicy.mayRecord(power, foregroundKnown, avm, otherCamera, false);
        }
    }
}
