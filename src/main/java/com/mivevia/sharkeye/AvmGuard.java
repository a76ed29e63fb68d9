/*
 * Keeps a binding to the stock AVM service alive through BindingRecovery and queries its state
 * every 500 ms on a daemon worker. Each poll takes a snapshot of the current generation and binder
 * and sends transaction 1. It reports the state, or -1 with no binder, first to GuardState and
 * then to the listener on the main thread. Each step is gated by deliver, so results from a
 * replaced binding are dropped. Binding, unbinding and recovery timers all run through the
 * main-thread handler, and a failed query marks that generation lost, which leads to a rebind.
 */
package com.mivevia.sharkeye;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls the stock AVM service state every half second over a self-recovering binding and publishes
 * each observed state until closed.
 */
final class AvmGuard {
    interface Listener { void state(int state); }
    interface ObservedListener { void state(int state, long elapsedMs); }
    private static final String DESCRIPTOR = "com.ts.avm.IAvmServiceInterface";
    private final Context context; private final File folder; private final ObservedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Eye-AVM-guard"); thread.setDaemon(true); return thread;
    });
    private final BindingRecovery<IBinder> binding;
    /**
     * Maps each binding generation to its ServiceConnection, so unbind releases exactly the
     * connection made for that generation.
     */
    private final HashMap<Long, ServiceConnection> connections = new HashMap<>();
    /**
     * closed is volatile because the worker and posted actions read it without the lock.
     */
    private boolean started; private volatile boolean closed;

    AvmGuard(Context context, File folder, ObservedListener listener) {
        this.context = context; this.folder = folder; this.listener = listener;
        CameraAdmissionSignals.configure(context);
        binding = new BindingRecovery<>(new BindingRecovery.Scheduler() {
            @Override public void after(Runnable action, long delayMs) {
                main.postDelayed(action, delayMs);
            }
            @Override public void cancel(Runnable action) { main.removeCallbacks(action); }
        }, new BindingRecovery.Adapter<IBinder>() {
            @Override public boolean bind(long generation, BindingRecovery.Callbacks<IBinder> callbacks) {
                ServiceConnection connection = new ServiceConnection() {
                    @Override public void onServiceConnected(ComponentName name, IBinder service) {
                        callbacks.connected(generation, service);
                    }
                    @Override public void onServiceDisconnected(ComponentName name) {
                        callbacks.lost(generation);
                    }
                    @Override public void onBindingDied(ComponentName name) { callbacks.lost(generation); }
                    @Override public void onNullBinding(ComponentName name) { callbacks.lost(generation); }
                };
                connections.put(generation, connection);
                return AvmGuard.this.context.bindService(
                        new Intent().setComponent(new ComponentName(
                                "com.ts.avm", "com.ts.avm.AvmAndroidService")),
                        connection, Context.BIND_AUTO_CREATE);
            }
            @Override public void unbind(long generation) {
                ServiceConnection connection = connections.remove(generation);
                if (connection != null) try { AvmGuard.this.context.unbindService(connection); }
                catch (Exception ignored) {}
            }
            // BindingRecovery calls this whenever it clears the binder, so observers see -1 as
            // soon as a binding is retired or a new attempt begins.
            @Override public void unavailable() { publishUnavailable(); }
        });
    }

    AvmGuard(Context context, File folder, Listener listener) {
        // Adapts a state-only listener by discarding the elapsed time.
        this(context, folder, (state, lastSuccessMs) -> listener.state(state));
    }

    synchronized void start() {
        if (started || closed) return;
        // binding.start is posted so binding begins on the main thread; a close that lands before
        // the post runs skips it.
        started = true; main.post(() -> { if (!closed) binding.start(); });
        worker.scheduleWithFixedDelay(this::poll, 0, 500, TimeUnit.MILLISECONDS);
    }

    private void publishUnavailable() {
        // The snapshot taken here is the new, binder-less generation; the listener gets -1 for
        // both values only if that generation is still current when the main thread runs the post.
        if (closed) return; BindingRecovery.Snapshot<IBinder> snapshot = binding.snapshot();
        GuardState.publish(this, folder, -1);
        main.post(() -> binding.deliver(snapshot, () -> {
            if (!closed) listener.state(-1, -1);
        }));
    }

    private void poll() {
        // Captured before the query, so the reported time is when this poll began.
        long successAt = SystemClock.elapsedRealtime();
        BindingRecovery.Snapshot<IBinder> snapshot = binding.snapshot(); int state = -1;
        if (!closed && snapshot.binder != null) {
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // A false return or any exception asks the main thread to retire this generation,
                // and state stays -1 for this round.
                if (snapshot.binder.transact(1, data, reply, 0)) { reply.readException(); state = reply.readInt(); }
                else main.post(() -> binding.lost(snapshot.generation));
            } catch (Exception ignored) {
                main.post(() -> binding.lost(snapshot.generation));
            } finally { reply.recycle(); data.recycle(); }
        }
        final int observed = state;
        // Results are delivered only against this snapshot: if the binding was replaced meanwhile,
        // for example after a failed transact, nothing from this poll is reported.
        binding.deliver(snapshot, () -> {
            if (closed) return;
            GuardState.publish(this, folder, observed, successAt);
            main.post(() -> binding.deliver(snapshot, () -> {
                if (!closed) listener.state(observed, successAt);
            }));
        });
    }

    synchronized void close() {
        // shutdownNow stops further polls, and removeCallbacksAndMessages drops queued listener
        // posts and recovery timers before the binding itself is closed.
        if (closed) return; closed = true; worker.shutdownNow();
        main.removeCallbacksAndMessages(null); binding.close();
        GuardState.remove(this, folder);
    }
}
