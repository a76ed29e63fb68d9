/*
 * Fixed switches and status rules that gate when Java camera use and native recording may proceed.
 * Statuses 2, 4 and 5 count as active, and admission needs a fresh sample.
 */
package com.mivevia.sharkeye;

final class PrivateAvmExperimentPolicy {
    private static final boolean PREEMPTIVE_APP_PAUSE = false;
    private static final boolean ALLOW_FRESH_AVM_ACTIVE_RECORDING = true;

    static boolean preemptivePauseEnabled() { return PREEMPTIVE_APP_PAUSE; }
    static boolean restartSettleEnabled(){return false;}
    static boolean yielding(long until,long now){return false;}
    /**
     * True only while now is strictly before until.
     */
    static boolean suppressOverlay(long now, long until) { return now < until; }

    static boolean avmActive(int status){
        return status==2||status==4||
            status==5;
    }

    static boolean javaAdmissionAllowed(boolean embedded,int status,long updatedAt,
                                        long now){
        // The admission sample must be present and under 1.5 s old.
        if(updatedAt<0||now<updatedAt||now-updatedAt>=1500)
            return false;
        // Example: with updatedAt 1000, now 2499 admits status 3, while now 2500 is stale.
        return status==1||status==3||avmActive(status);
    }

    static String javaAdmissionStopReason(boolean embedded,int status,
                                          long updatedAt,long now){
        if(updatedAt<0)return "camera_admission_unavailable";
        if(now<updatedAt)return "camera_admission_future";
        if(now-updatedAt>=1500)
            return "camera_admission_stale";
        // For a fresh sample, the reason depends only on whether the status is active.
        return avmActive(status)?"factory_camera_priority":
            "camera_admission_unknown";
    }
    /**
     * Active statuses collapse to 1 and others pass through unchanged: 4 gives 1, and 3 gives 3.
     */
    static int nativeRecordingGuardState(int status){return avmActive(status)?1:status;}

    private PrivateAvmExperimentPolicy() {}
}
