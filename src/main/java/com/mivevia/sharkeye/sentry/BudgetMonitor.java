/*
 * Limits how often storage-quota probes run by calling InternalClipStore.recordingAllowed on a
 * background thread and caching the outcome for each byte limit in a map shared under the class
 * lock. Callers get the cached answer only while it is under five seconds old; otherwise they get
 * false and a new scan starts unless one is already running. A scan for the 150,000,000-byte awake
 * limit also posts to the main thread. It stops SentryService when the quota is exceeded, or
 * resumes it when a resume was requested and no camera reservation is held.
 */
package com.mivevia.sharkeye.sentry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivevia.sharkeye.InternalClipStore;
import com.mivevia.sharkeye.SentryService;

import java.util.HashMap;
import java.util.Map;

public final class BudgetMonitor {

    /**
     * Holds one Entry per byte limit, guarded by the class lock that both the synchronized methods
     * and the scan thread take.
     */
    private static final Map<Long, Entry> cache = new HashMap<>();

    public static boolean allowed(Context context, long limitBytes) {
        return allowed(context, limitBytes, false);
    }

    public static boolean allowedAwake(Context context) {
        return allowed(context, 150_000_000L,
                true);
    }

    private static synchronized boolean allowed(Context context,
                                                long limitBytes,
                                                boolean resumeAwake) {
        Entry entry = cache.computeIfAbsent(limitBytes, key -> new Entry());
        long now = SystemClock.elapsedRealtime();
        // A zero checked time means no scan has finished yet. With checked at 10000, a call at
        // 14999 uses the cache, while one at 15000 is stale and triggers a scan.
        boolean current = entry.checked > 0L && now - entry.checked < 5_000L;
        if (!current) {
            // A resume request is kept on the entry until the next finished scan consumes it, even
            // if a scan is already running.
            entry.resumeRequested |= resumeAwake;
            if (!entry.running) scan(context, limitBytes, entry);
        }
        // While the result is stale this returns false, so the first call after expiry denies
        // recording until the new scan completes.
        return current && entry.allowed;
    }

    /**
     * Refreshes the awake recording budget check, at most every two seconds.
     */
    public static synchronized void check(Context context) {
        Entry entry = cache.computeIfAbsent(
                150_000_000L,
                key -> new Entry());
        long now = SystemClock.elapsedRealtime();
        if (entry.running) {
            // A storage probe stuck for over 30 seconds stops recording.
            if (now - entry.started > 30_000L) {
                new Handler(Looper.getMainLooper()).post(
                        SentryService::stopForStorage);
            }
            return;
        }
        // A result younger than two seconds is reused without rescanning.
        if (entry.checked > 0L && now - entry.checked < 2_000L) return;
        scan(context, 150_000_000L,
                entry);
    }

    private static void scan(Context context,
                             long limitBytes,
                             Entry entry) {
        // running and started are set while the caller holds the class lock, and check compares
        // started against 30 seconds to detect a stuck probe.
        entry.running = true;
        entry.started = SystemClock.elapsedRealtime();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            boolean nextAllowed = false;
            try {
                // Any exception from the probe is treated as over quota.
                nextAllowed = InternalClipStore.recordingAllowed(app, limitBytes);
            } catch (Exception ignored) {
                nextAllowed = false;
            }
            boolean resume;
            synchronized (BudgetMonitor.class) {
                entry.allowed = nextAllowed;
                entry.checked = SystemClock.elapsedRealtime();
                entry.running = false;
                resume = entry.resumeRequested;
                entry.resumeRequested = false;
            }
            // Only the awake limit drives stopping or resuming the service; other limits just
            // update their cached entry.
            if (limitBytes == 150_000_000L) {
                boolean quotaAllowed = nextAllowed;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!quotaAllowed) {
                        SentryService.stopForStorage();
                    } else if (resume && !CameraCoordinator.reserved()) {
                        // Resume only when no parked reservation holds the cameras.
                        SentryService.resumeAfterStorageCheck();
                    }
                });
            }
        }, "SharkEye-Quota").start();
    }

    private static final class Entry {
        boolean allowed;
        long checked;
        long started;
        boolean running;
        boolean resumeRequested;
    }
}
