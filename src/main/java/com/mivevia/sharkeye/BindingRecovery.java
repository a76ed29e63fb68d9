/*
 * Runs a bind, wait and retry cycle around an Adapter using a generation counter. Every attempt,
 * retirement and close advances the counter, and callbacks or timers that carry an older
 * generation are ignored. A failed bind retries after 2 s, a bind with no binder within 15 s is
 * retired, and a lost or null binder is retired and retried after 2 s. snapshot and deliver let
 * callers run work only while the binding they saw is still current.
 */
package com.mivevia.sharkeye;

final class BindingRecovery<T> {
    static final long CONNECT_TIMEOUT_MS = 15_000;
    static final long RETRY_MS = 2_000;

    interface Callbacks<T> { void connected(long generation, T binder); void lost(long generation); }
    interface Adapter<T> {
        boolean bind(long generation, Callbacks<T> callbacks) throws Exception;
        void unbind(long generation);
        void unavailable();
    }
    interface Scheduler { void after(Runnable action, long delayMs); void cancel(Runnable action); }
    static final class Snapshot<T> { final long generation; final T binder;
        Snapshot(long generation, T binder) { this.generation = generation; this.binder = binder; } }

    private final Scheduler scheduler;
    private final Adapter<T> adapter;
    private final Callbacks<T> callbacks = new Callbacks<T>() {
        @Override public void connected(long generation, T binder) {
            BindingRecovery.this.connected(generation, binder);
        }
        @Override public void lost(long generation) { BindingRecovery.this.lost(generation); }
    };
    private Runnable pending; private long generation;
    private T binder; private boolean registered, started, closed;

    BindingRecovery(Scheduler scheduler, Adapter<T> adapter) {
        this.scheduler = scheduler;
        this.adapter = adapter;
    }

    synchronized void start() { if (!started && !closed) { started = true; attempt(); } }

    private void cancel() {
        if (pending != null) { scheduler.cancel(pending); pending = null; }
    }

    private void later(long delayMs, boolean timeout) {
        // Only one timer is pending at a time, and it becomes inert once the generation moves on.
        cancel(); long expected = generation;
        pending = () -> { synchronized (BindingRecovery.this) {
            if (closed || expected != generation) return; pending = null;
            if (timeout) { if (binder == null) retireAndRetry(); } else attempt();
        } };
        scheduler.after(pending, delayMs);
    }

    private void attempt() {
        // State is cleared and unavailable is called before bind, so observers never see the
        // previous binder during a new attempt.
        if (closed) return; cancel(); long current = ++generation;
        registered = false; binder = null; adapter.unavailable();
        boolean bound;
        try { bound = adapter.bind(current, callbacks); } catch (Exception ignored) { bound = false; }
        // A callback during bind may already have moved the generation on; this attempt's
        // registration is then released and nothing further is scheduled here.
        if (closed || current != generation) { adapter.unbind(current); return; }
        registered = bound;
        if (!bound) {
            // The generation is advanced so that any late callback for the failed bind is ignored.
            generation++; binder = null;
            adapter.unbind(current); adapter.unavailable(); later(RETRY_MS, false);
        } else if (binder == null) later(CONNECT_TIMEOUT_MS, true);
    }

    private void connected(long current, T value) { synchronized (this) {
        if (closed || current != generation) return;
        if (value == null) retireAndRetry(); else { binder = value; cancel(); }
    } }

    synchronized void lost(long current) { if (!closed && current == generation) retireAndRetry(); }

    private void retireAndRetry() {
        // Example: after connected(1, b), lost(1) leaves current at 1 and generation at 2,
        // unbind(1) runs, and the retry timer then calls attempt, which starts generation 3.
        cancel(); long current = generation++; boolean wasRegistered = registered;
        registered = false; binder = null; adapter.unavailable();
        if (wasRegistered) adapter.unbind(current);
        if (!closed) later(RETRY_MS, false);
    }

    synchronized Snapshot<T> snapshot() { return new Snapshot<>(generation, binder); }

    synchronized void deliver(Snapshot<T> snapshot, Runnable action) {
        // The action runs under this lock, so the generation cannot change while it executes.
        if (!closed && snapshot.generation == generation && snapshot.binder == binder) action.run();
    }

    synchronized void close() {
        // Unlike retirement, close unbinds without calling unavailable and schedules nothing.
        if (closed) return; closed = true; cancel(); long current = generation++;
        boolean wasRegistered = registered; registered = false; binder = null;
        if (wasRegistered) adapter.unbind(current);
    }
}
