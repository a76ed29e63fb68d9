/*
 * Answers whether storage has room for a threshold without blocking the caller: each call returns
 * the last cached result, and checks run on the worker at most once per REFRESH_MS. A result stays
 * valid for VALID_MS after it completes and CHECKING is returned otherwise. Changing the threshold
 * bumps a generation number so that a late result for the old threshold is dropped. All state is
 * guarded by this object's lock; close stops the worker and makes every later call UNAVAILABLE.
 */
package com.mivevia.sharkeye;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

final class StorageAdmission implements AutoCloseable {
    static final long VALID_MS = 10_000L;
    static final long REFRESH_MS = 5_000L;

    enum Decision {
        CHECKING,
        ALLOWED,
        DENIED,
        UNAVAILABLE
    }

    interface Clock {
        long millis();
    }

    interface Checker {
        boolean allowed(long thresholdBytes) throws Exception;
    }

    private final Clock clock;
    private final Checker checker;
    private final ExecutorService worker;
    private boolean closed;
    private long generation;
    private long limit = Long.MIN_VALUE;
    private Decision result = Decision.CHECKING;
    private boolean hasResult;
    private long resultCompleted = -1L;
    private long lastAttempt = -1L;
    private boolean inFlight;

    StorageAdmission(Clock clock, Checker checker, ExecutorService worker) {
        this.clock = clock;
        this.checker = checker;
        this.worker = worker;
    }

    /** This call never performs blocking storage I/O. */
    boolean allowed(long thresholdBytes) {
        // CHECKING, DENIED and UNAVAILABLE all give false here.
        return decision(thresholdBytes) == Decision.ALLOWED;
    }

    /** Distinguishes a worker fault from a proven insufficient result. */
    synchronized Decision decision(long thresholdBytes) {
        if (closed) return Decision.UNAVAILABLE;
        long now = clock.millis();
        // A new threshold drops the cached result at once. If a check for the old one is still in
        // flight, no new check is queued until that one completes and clears inFlight.
        if (thresholdBytes != limit) {
            limit = thresholdBytes;
            generation++;
            hasResult = false;
            resultCompleted = -1L;
            lastAttempt = -1L;
        }
        if (!inFlight
            && (lastAttempt < 0L
                || now < lastAttempt
                || now - lastAttempt >= REFRESH_MS)) {
            long queuedGeneration = generation;
            long queuedLimit = limit;
            inFlight = true;
            lastAttempt = now;
            // At most one check runs at a time, and a new one starts only after the refresh interval.
            try {
                // The worker gets the threshold and generation captured under the lock, not the
                // live fields.
                worker.execute(() -> check(queuedLimit, queuedGeneration));
            } catch (RejectedExecutionException ignored) {
                // A rejected task gives an immediate UNAVAILABLE result, so callers see a fault
                // instead of CHECKING forever; the next attempt still waits REFRESH_MS.
                inFlight = false;
                hasResult = true;
                result = Decision.UNAVAILABLE;
                resultCompleted = now;
            }
        }
        // Example: a check finishing at t=200 with ALLOWED is returned until t=10200. A refresh
        // starts at t=5000; if it takes until t=12000, calls between t=10200 and t=12000 get
        // CHECKING.
        if (hasResult
            && resultCompleted >= 0L
            && now >= resultCompleted
            && now - resultCompleted < VALID_MS) {
            return result;
        }
        return Decision.CHECKING;
    }

    private void check(long queuedLimit, long queuedGeneration) {
        // Any exception from the checker becomes UNAVAILABLE, kept apart from a real DENIED.
        Decision next = Decision.UNAVAILABLE;
        try {
            next = checker.allowed(queuedLimit) ? Decision.ALLOWED : Decision.DENIED;
        } catch (Exception ignored) {
            next = Decision.UNAVAILABLE;
        } finally {
            // The completion time is read before taking the lock, so waiting for the lock does not
            // count against the result's validity.
            long now = clock.millis();
            synchronized (this) {
                // inFlight is cleared even for a dropped result, so the next decision call can
                // queue a check for the current threshold.
                inFlight = false;
                if (!closed
                    && generation == queuedGeneration
                    && limit == queuedLimit) {
                    resultCompleted = now;
                    result = next;
                    hasResult = true;
                }
            }
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Bumping the generation makes any check still running discard its result.
        generation++;
        hasResult = false;
        resultCompleted = -1L;
        // shutdownNow interrupts a running check; its finally block still runs and clears inFlight
        // without storing a result.
        worker.shutdownNow();
    }
}
