/*
 * Connects the HeadUnitSleepPolicy state machine to a real Android partial wake lock. Each
 * synchronized transition asks the policy for an Action and applies its acquire and release flags
 * to the lock. It then returns one flag to the caller: screenOff says whether workers should be
 * told to stop, while workersRetired and tick say whether the lock was released. The query and
 * admission methods only delegate and rely on the policy's own locking.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.os.PowerManager;

final class HeadUnitSleepDrain {
    // Bounded partial wake lock that keeps the device awake while the camera
    // workers drain after screen-off. The timeout caps the hold if the workers
    // never report that they have retired.
    private final PowerManager power;
    /**
     * Created on first acquire and reused after that. It is not reference-counted, so one release
     * drops it however many acquires came before.
     */
    private PowerManager.WakeLock wake;
    private final HeadUnitSleepPolicy policy = new HeadUnitSleepPolicy();

    HeadUnitSleepDrain(Context context) {
        power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    synchronized boolean screenOff(long nowMillis) {
        HeadUnitSleepPolicy.Action action = policy.screenOff(nowMillis);
        apply(action);
        return action.issueStop;
    }

    synchronized void screenOn(long nowMillis) {
        apply(policy.screenOn(nowMillis));
    }

    synchronized boolean workersRetired() {
        HeadUnitSleepPolicy.Action action = policy.workersRetired();
        apply(action);
        return action.releaseWakeLock;
    }

    synchronized boolean tick(long nowMillis) {
        HeadUnitSleepPolicy.Action action = policy.tick(nowMillis);
        apply(action);
        return action.releaseWakeLock;
    }

    /**
     * Not synchronized here because the policy method locks itself; ok is passed as the policy's
     * valid flag.
     */
    boolean acceptPostWakeGuard(boolean ok,
                                long updatedMillis,
                                long nowMillis) {
        return policy.acceptPostWakeGuard(ok, updatedMillis, nowMillis);
    }

    boolean acceptPostWakeLease(long nowMillis) {
        return policy.acceptPostWakeLease(nowMillis);
    }

    boolean blocksCapture() {
        return policy.blocksCapture();
    }

    boolean draining() {
        return policy.draining();
    }

    boolean interactive() {
        return policy.interactive();
    }

    boolean waitingForWakeAdmission() {
        return policy.waitingForWakeAdmission();
    }

    String blockReason() {
        return policy.blockReason();
    }

    synchronized void close() {
        apply(policy.close());
    }

    /**
     * Acquire runs before release, so an Action carrying both flags would leave the lock released.
     */
    private void apply(HeadUnitSleepPolicy.Action action) {
        if (action.acquireWakeLock) acquire();
        if (action.releaseWakeLock) release();
    }

    private void acquire() {
        // If the power service was unavailable, wake-lock handling is skipped and only the policy
        // state changes.
        if (power == null) return;
        try {
            if (wake == null) {
                wake = power.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "sharkeye:screen-off-camera-drain");
                wake.setReferenceCounted(false);
            }
            // Skipping acquire while the lock is held keeps the first timeout in force instead of
            // restarting it.
            if (!wake.isHeld()) {
                wake.acquire(HeadUnitSleepPolicy.DRAIN_TIMEOUT_MS);
            }
        } catch (RuntimeException ignored) {}
    }

    private void release() {
        try {
            if (wake != null && wake.isHeld()) wake.release();
        } catch (RuntimeException ignored) {
            // The timeout remains the independent release guarantee.
        }
    }

}
