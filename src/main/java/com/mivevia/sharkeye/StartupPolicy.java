/*
 * Maps a startup broadcast action and the auto-start setting to three flags: whether the action is
 * handled, whether to start the service, and whether recording may be enabled. It is a pure
 * function with no Android calls, so it can be tested directly.
 */
package com.mivevia.sharkeye;

/** Pure startup decisions for the handled startup broadcasts. */
final class StartupPolicy {
    static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    static final String PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";
    static final String VEHICLE_WAKE = "com.mivevia.sharksight.VEHICLE_WAKE";

    static final class Decision {
        /** Whether this action is one SharkSight owns at all. */
        final boolean handle;
        /** Whether the persistent service should be started. */
        final boolean startService;
        /** Whether recording may be enabled. */
        final boolean enableRecording;

        Decision(boolean handle, boolean startService, boolean enableRecording) {
            this.handle = handle;
            this.startService = startService;
            this.enableRecording = enableRecording;
        }
    }

    static Decision decide(String action, boolean autoStart) {
        boolean boot = BOOT_COMPLETED.equals(action);
        boolean replacement = PACKAGE_REPLACED.equals(action);
        boolean wake = VEHICLE_WAKE.equals(action);
        // Any other action, including null, gets all three flags false, whatever autoStart is.
        if (!boot && !replacement && !wake) {
            return new Decision(false, false, false);
        }
        // Package replacement may start the service but never enables recording. With autoStart
        // true, BOOT_COMPLETED gives (true, true, true) and MY_PACKAGE_REPLACED gives (true, true,
        // false); with autoStart false every handled action gives (true, false, false).
        return new Decision(true, autoStart, (boot || wake) && autoStart);
    }

    private StartupPolicy() {}
}
