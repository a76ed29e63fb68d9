/*
 * Decides whether a preview without frames should wait, count as healthy, restart or give up.
 * Timestamps are milliseconds, a negative value means unknown, and a clock that reads earlier than
 * a stored time always yields WAIT.
 */
package com.mivevia.sharkeye;

final class PreviewAutoRecoveryPolicy {
    static final int WAIT=0,HEALTHY=1,RESTART=2,EXHAUSTED=3;
    static final long STARTUP_GRACE_MS=5_000,STALL_CONFIRM_MS=3_000,WINDOW_MS=600_000;
    static final int MAX_ATTEMPTS=2;

    static int action(boolean finished,boolean releasing,boolean connected,boolean frameReady,int expected,int mask,long startedAt,long lastFrame,long now,int attempts,long lastAttempt){
        if(finished||releasing||connected||expected<=0)return WAIT;
        // Every expected bit must be set: with expected 3, mask 7 is healthy and mask 1 is not.
        if(frameReady&&(mask&expected)==expected)return HEALTHY;
        if(startedAt<0||now<startedAt||now-startedAt<STARTUP_GRACE_MS)return WAIT;
        if(lastFrame<0||now<lastFrame||now-lastFrame<STALL_CONFIRM_MS)return WAIT;
        if(attempts>=MAX_ATTEMPTS)return EXHAUSTED;
        // The first restart may run at once, while the second needs 10 s since the last attempt.
        if(lastAttempt>=0&&(now<lastAttempt||now-lastAttempt<(attempts==0?0:10_000)))return WAIT;
        return RESTART;
    }

    static boolean sameWindow(String identity,String key,long window,long now){
        return identity!=null&&identity.equals(key)&&window>=0&&now>=window&&now-window<WINDOW_MS;
    }

    static String identity(int camera,long publisher,String platform){
        // Example: identity(1, -5, null) gives "1:0:".
        return camera+":"+Math.max(0,publisher)+":"+(platform==null?"":platform);
    }

    private PreviewAutoRecoveryPolicy(){}
}
