/*
 * Decides whether a camera handoff may wait on storage or be restarted by testing snapshots of
 * flags, clocks, session ids and exit codes against fixed rules. The caller fills a StorageWait
 * and passes it to mayWaitForStorage, which also relies on terminalPriority;
 * retiredPriorityForStatus reuses terminalPriority with stricter terms. FactoryClearance is the
 * only holder of state: observe must be called with each new state before mayStart, which reuses
 * mayRestart so that a start after any priority state waits SETTLE_MS from when the current clear
 * run began.
 */
package com.mivevia.sharkeye;

final class CameraHandoffSettlePolicy {
    static final long SETTLE_MS = 5_000L;
    static final long HANDOFF_WINDOW_MS = 60_000L;

    static final class StorageWait {
        boolean checking;
        boolean locksHeld;
        boolean enabled;
        boolean updatePaused;
        boolean guardClear;
        boolean sentry;
        boolean faultPaused;
        boolean pending;
        boolean preparing;
        boolean health;
        boolean stopExists;
        boolean ownersRetired;
        boolean ready;
        long updated;
        long now;
        long elapsed;
        /**
         * The -1 default is rejected by mayWaitForStorage, so a snapshot that never records a
         * handoff time can never wait.
         */
        long handoffAt = -1L;
        String failure;
        boolean busy;
        String state;
        long session;
        long expectedSession;
        int frontExit = -1;
        int rearExit = -1;
        int camera = -1;
        int secondCamera = -1;
        int selectedFirst = -1;
        int selectedSecond = -1;
        boolean dual;
    }

    static final class FactoryClearance {
        private static final int ABSENT = -1;

        private int state = ABSENT;
        /**
         * Holds the elapsed value at which the current unbroken run of clear states began, or -1
         * when no such run is in progress.
         */
        private long clearSince = -1L;
        /**
         * Once set this is never cleared, so every later mayStart on this object must also pass
         * the settle delay.
         */
        private boolean factoryPrioritySeen;

        void observe(int state, long elapsed) {
            // 2, 4 and 5 are priority states; 1 and 3 are clear states.
            if (state == 2 || state == 4 || state == 5) {
                factoryPrioritySeen = true;
                clearSince = -1L;
            } else if (state == 1 || state == 3) {
                // Only entering a clear state from a non-clear one restarts the timer: observe(1,
                // 100) then observe(3, 2000) leaves clearSince at 100.
                if (this.state != 1 && this.state != 3) {
                    clearSince = elapsed;
                }
            } else {
                // Any other value, including the initial ABSENT, ends the clear run.
                clearSince = -1L;
            }
            this.state = state;
        }

        /**
         * mayRestart gets fixed true/false flags here, so only the settle delay applies: with
         * clearSince 100, this is true from elapsed 5100. A clearSince of -1 always fails it.
         */
        boolean mayStart(long elapsed, boolean enabled) {
            return (state == 1 || state == 3)
                    && enabled
                    && (!factoryPrioritySeen
                            || mayRestart(elapsed, clearSince,
                                    true, true, false, false));
        }
    }

    /**
     * The status must be fresh and not from the future: with updated 10000, now 13499 passes and
     * 13500 fails. The handoff window is inclusive, so elapsed - handoffAt may be exactly 60000.
     */
    static boolean mayWaitForStorage(StorageWait state) {
        if (state == null || !state.checking || !state.locksHeld
                || !state.enabled || state.updatePaused
                || !state.guardClear || state.sentry
                || state.faultPaused || state.pending
                || state.preparing || state.health || state.stopExists
                || !state.ownersRetired || state.ready
                || state.updated <= 0L || state.now < state.updated
                || state.now - state.updated >= 3500L
                || state.handoffAt < 0L
                || state.elapsed < state.handoffAt
                || state.elapsed - state.handoffAt
                        > HANDOFF_WINDOW_MS
                || state.session <= 0L
                || state.session != state.expectedSession) {
            return false;
        }
        // The rear exit code is checked only in dual mode, so in single mode rearExit may hold any
        // value.
        if (!terminalPriority(state.failure, state.busy, state.state,
                state.session, state.frontExit, state.rearExit,
                state.dual)
                || !releasedHandoffExit(state.frontExit)
                || (state.dual && !releasedHandoffExit(state.rearExit))) {
            return false;
        }
        // Nothing to wait for when every camera exited cleanly.
        if (state.frontExit == 0
                && (!state.dual || state.rearExit == 0)) {
            return false;
        }
        // The first camera must be a recognized id matching the selection. Dual mode needs a
        // distinct second id that matches too, and single mode needs both second-camera fields
        // left at -1.
        return cameraId(state.camera)
                && state.camera == state.selectedFirst
                && (state.dual
                        ? cameraId(state.secondCamera)
                                && state.secondCamera != state.camera
                                && state.secondCamera == state.selectedSecond
                        : state.secondCamera == -1
                                && state.selectedSecond == -1);
    }

    // Exit codes after which the camera has let go of the handoff.
    private static boolean releasedHandoffExit(int code) {
        return code == 0 || code == 7 || code == 9;
    }

    private static boolean cameraId(int candidate) {
        return candidate == 8 || candidate == 5
                || candidate == 4 || candidate == 9;
    }

    static boolean terminalPriority(String failure, boolean busy,
            String state, long session, int frontExit, int rearExit,
            boolean dual) {
        // The failure text must match exactly. The -1 exit default fails the exit checks, and the
        // rear exit is ignored unless dual.
        return "camera_priority_or_lease".equals(failure)
                && !busy && session > 0L
                && ("error".equals(state) || "complete".equals(state)
                        || "idle".equals(state))
                && frontExit >= 0 && (!dual || rearExit >= 0);
    }

    static boolean retiredPriorityForStatus(String failure, boolean busy,
            String state, long session, int frontExit, int rearExit,
            long frontSamples, long rearSamples, boolean dual,
            boolean ownersRetired, boolean fresh) {
        // Both exits must be 0 or 7, each sample count must be at least 2, and at least one camera
        // must have exited with 7. Dual with front 0 and rear 7 passes, while both 0 fails.
        return fresh && ownersRetired && "error".equals(state)
                && terminalPriority(failure, busy, state, session,
                        frontExit, rearExit, dual)
                && frontSamples >= 2L
                && (!dual || rearSamples >= 2L)
                && (frontExit == 0 || frontExit == 7)
                && (!dual || rearExit == 0 || rearExit == 7)
                && (frontExit == 7 || (dual && rearExit == 7));
    }

    static boolean mayRestart(long now, long terminalAt,
            boolean guardClear, boolean enabled,
            boolean requestPending, boolean preparing) {
        // now must not be earlier than terminalAt, so a clock that moves backwards does not pass.
        // Example: terminalAt 1000 allows a restart from now 6000.
        return terminalAt >= 0L && now >= terminalAt
                && now - terminalAt >= SETTLE_MS
                && guardClear && enabled && !requestPending
                && !preparing;
    }
}
