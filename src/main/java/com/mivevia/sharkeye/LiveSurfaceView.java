/*
 * Shows a live preview of up to four cameras, either as a 2×2 grid or as one fullscreen slot, by
 * giving a native renderer the shared-memory paths each camera is fed through. A main-looper
 * heartbeat calls ensureSource every 250 ms while the view is resumed. Each pass checks the
 * blocking conditions and builds a key from the slot, preview session, height and per-camera
 * modes. Whenever that key changes, it tears everything down and rebuilds the paths, tokens and
 * request files. Helper-fed cameras are served by one spawned helper process whose output goes to
 * a log, and recording-shared cameras are kept alive by rewriting request files on every pass.
 * Static fields make sure that only one view owns preview and the native renderer at a time, and
 * retry budgets saved in SharedPreferences make repeated stalls end in an exhausted state.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.mivevia.sharkeye.sentry.CameraCoordinator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

final class LiveSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Frame rate written into both the helper command line and every request file, in grid and in
     * fullscreen alike.
     */
    static final int GRID_FPS = 27;
    static final int FULLSCREEN_FPS = 27;
    /**
     * Camera ids in slot order; slot i maps to bit 1 << i in every mask, so camera 4 is slot 2 and
     * bit 0b0100.
     */
    private static final int[] IDS = {8, 5, 4, 9};
    /**
     * Weak references to every constructed view, pruned of collected entries on each walk, so the
     * static operations can reach live views without keeping them alive.
     */
    private static final ArrayList<WeakReference<LiveSurfaceView>> views = new ArrayList<>();
    /**
     * The single view allowed to preview: resumeLive pauses any previous owner before taking this,
     * and previewBlocked refuses all work to any other view.
     */
    private static LiveSurfaceView activeOwner;
    /** The view that currently owns the native renderer. */
    private static LiveSurfaceView rendererOwner;

    /**
     * Gate shared by all views; a new configuration or helper launch goes ahead only when its
     * stopAll returns true.
     */
    private static final PreviewProcessGate rawProcesses =
            new PreviewProcessGate();

    private final Context context;
    private final File directory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Per-slot arrays indexed like IDS; slots that are not rendered keep an empty path, a zero
     * session, a zero token and no request file.
     */
    private final String[] paths = {"", "", "", ""};
    private final long[] sessions = new long[4];
    private final long[] tokens = new long[4];
    private final File[] requests = new File[4];
    /**
     * Helper process feeding the mode-1 slots; it is set to null only once it has been seen to
     * exit.
     */
    private Process producer;
    private File control;
    private boolean resumed;
    private boolean running;
    /**
     * Set from the helper's exit status via RawPreviewRetryPolicy.deniedExit; it lets a raw retry
     * be spent later.
     */
    private boolean rawRetryPending;
    /**
     * Start of the current unbroken run in which raw admission is clear, or -1 while it is not
     * clear.
     */
    private long rawClearSince = -1L;
    /**
     * Used only for the fullscreen label in describe.
     */
    private int focusCamera = 8;
    /** Slot index of the fullscreen camera, or -1 for the 2×2 grid. */
    private int fullscreenSlot = -1;
    /**
     * Key of the configuration currently built; setting it to "" forces the next ensureSource to
     * rebuild everything.
     */
    private String configured = "";
    /**
     * Raised on every rebuild, so helper shm and control file names do not repeat within one
     * process.
     */
    private int generation;
    /**
     * Helper launches for the current configuration; together with attemptedAt it allows at most
     * one launch, and only 2000 ms after the last attempt.
     */
    private int attempts;
    private long attemptedAt;
    /**
     * Time of the last rebuild, passed to the recovery policy.
     */
    private long configuredAt = -1L;
    /**
     * Time at which the required slots first stopped being fresh, or -1 while they are healthy.
     */
    private long previewUnhealthySince = -1L;
    private boolean previewRecoveryExhausted;

    /**
     * Posts itself again every 250 ms while resumed; pauseLive clears resumed under the same
     * monitor, so a run already queued returns without posting again.
     */
    private final Runnable heartbeat = new Runnable() {
        public void run() {
            synchronized (LiveSurfaceView.this) {
                if (!resumed) return;
                ensureSource();
                handler.postDelayed(this, 250L);
            }
        }
    };

    LiveSurfaceView(Context context) {
        super(context);
        // Only the application context is kept; it serves prefs, files and gates that outlive this
        // view.
        this.context = context.getApplicationContext();
        directory = new File(context.getFilesDir(), "live");
        directory.mkdirs();
        Context appContext = this.context;
        // A helper stop that times out always trips the camera fault gate, while a helper exit
        // trips it only when PreviewExitPolicy.fatal reports the status as fatal.
        rawProcesses.onTimeout(() -> CameraFaultGate.trip(
                appContext,
                "live_release_timeout",
                0L));
        rawProcesses.onExit(status -> {
            if (PreviewExitPolicy.fatal(status)) {
                CameraFaultGate.trip(
                        appContext,
                        PreviewExitPolicy.reason(status),
                        0L);
            }
        });
        synchronized (views) {
            // Collected views are pruned before adding, so the list does not grow with dead
            // entries.
            views.removeIf(reference -> reference.get() == null);
            views.add(new WeakReference<>(this));
        }
        setSurfaceTextureListener(this);
        setOpaque(false);
        setKeepScreenOn(true);
    }

    static boolean quiesceAll() {
        // Stops every view's sources, then reports whether all producers are gone.
        boolean owned = true;
        synchronized (views) {
            views.removeIf(ref -> ref.get() == null);
            for (WeakReference<LiveSurfaceView> ref : views) {
                LiveSurfaceView view = ref.get();
                if (view == null) continue;
                synchronized (view) {
                    view.stopSources();
                    // The producer can still be non-null here when stopSources asked it to stop
                    // but it has not exited yet.
                    owned &= view.producer == null;
                }
            }
        }
        // The non-short-circuit & makes stopAll run even when some view still holds a producer;
        // the result is true only if every producer is gone and stopAll succeeded.
        return rawProcesses.stopAll() & owned;
    }

    /**
     * For each resumed view, clears the key and the launch and recovery state, then runs the
     * heartbeat at once, so the next pass rebuilds and may launch the helper immediately; removing
     * the callback first keeps a single heartbeat chain.
     */
    static void admissionChanged() {
        synchronized (views) {
            views.removeIf(ref -> ref.get() == null);
            for (WeakReference<LiveSurfaceView> ref : views) {
                LiveSurfaceView view = ref.get();
                if (view == null) continue;
                synchronized (view) {
                    if (!view.resumed) {
                        continue;
                    }
                    view.configured = "";
                    view.attempts = 0;
                    view.attemptedAt = 0L;
                    view.previewUnhealthySince = -1L;
                    view.previewRecoveryExhausted = false;
                    view.handler.removeCallbacks(view.heartbeat);
                    view.handler.post(view.heartbeat);
                }
            }
        }
    }

    /**
     * Records the focus camera for the label when the id is known; the layout is not changed here,
     * so while one camera is shown fullscreen its label stays.
     */
    synchronized void select(int cameraId, boolean fullscreen) {
        int slot = cameraIndex(cameraId);
        if (slot < 0 || fullscreenSlot >= 0) return;
        focusCamera = cameraId;
    }

    /** Return to the 2×2 grid. */
    synchronized void showGrid() {
        // In grid mode already, nothing changes; otherwise the emptied key and stopped sources
        // make ensureSource rebuild with mask 0b1111 and height 960.
        if (fullscreenSlot < 0) return;
        fullscreenSlot = -1;
        configured = "";
        stopSources();
        if (resumed) ensureSource();
    }

    /** Show one known camera fullscreen. */
    synchronized void showFullscreen(int cameraId) {
        int slot = cameraIndex(cameraId);
        if (slot < 0) {
            return;
        }
        focusCamera = cameraId;
        // If the slot is already fullscreen, only the label camera changes and the renderer keeps
        // running.
        if (fullscreenSlot == slot) {
            return;
        }
        fullscreenSlot = slot;
        configured = "";
        stopSources();
        if (resumed) ensureSource();
    }

    /** @return {@code true} when a single camera is shown fullscreen. */
    synchronized boolean fullscreen() {
        return fullscreenSlot >= 0;
    }

    synchronized void resumeLive() {
        // The previous owner is paused under its own monitor before ownership moves, so at most
        // one view stays resumed as owner.
        LiveSurfaceView owner = activeOwner;
        if (owner != null && owner != this) {
            synchronized (owner) {
                owner.pauseLive();
            }
        }
        activeOwner = this;
        // Only a fresh resume resets the launch counters and starts the heartbeat; further calls
        // just run a pass.
        if (!resumed) {
            resumed = true;
            attempts = 0;
            attemptedAt = 0L;
            handler.removeCallbacks(heartbeat);
            handler.post(heartbeat);
        }
        ensureSource();
    }

    synchronized void pauseLive() {
        // Cleared first, so a heartbeat that is already queued stops instead of posting again.
        resumed = false;
        handler.removeCallbacks(heartbeat);
        stopSources();
        if (activeOwner == this) activeOwner = null;
    }

    /**
     * True only when this view owns a running renderer and the native fresh mask has the camera's
     * bit; for camera 9 (slot 3) that bit is 0b1000.
     */
    synchronized boolean isCameraLive(int cameraId) {
        int slot = cameraIndex(cameraId);
        return (slot >= 0
                && running
                && rendererOwner == this
                && nativeIsRunning()
                && (nativeFreshMask() & (1 << slot)) != 0);
    }

    /** True once the camera has presented at least one frame. */
    synchronized boolean hasPresentedCamera(int cameraId) {
        int slot = cameraIndex(cameraId);
        return (slot >= 0
                && running
                && rendererOwner == this
                && nativeIsRunning()
                && (nativePresentedMask() & (1 << slot)) != 0);
    }

    /**
     * True when any slot at all is fresh.
     */
    synchronized boolean isLiveRunning() {
        return (running && rendererOwner == this && nativeIsRunning()
                && nativeFreshMask() != 0);
    }

    synchronized boolean recoveryExhausted() {
        return previewRecoveryExhausted;
    }

    /** Also counts exhausted raw retries for helper-fed cameras. */
    synchronized boolean cameraRecoveryExhausted(int cameraId) {
        // A helper-fed camera also counts as exhausted while a retry is pending and the saved raw
        // retry count has reached 2, the cap spendRawRetry enforces.
        return (previewRecoveryExhausted
                || (rawRetryPending
                        && DriveLoopService.previewMode(cameraId) == 1
                        && rawRetryBudget(
                                SystemClock.elapsedRealtime())[0]
                                >= RawPreviewRetryPolicy.MAX_RETRIES));
    }

    /**
     * Any one condition blocks preview, including recording in progress, a paused fault gate,
     * another owner, a missing or unavailable surface, a camera reservation, an updater pause or
     * the service's yielding check.
     */
    private boolean previewBlocked() {
        return (!resumed
                || DriveLoopService.isRecording()
                || CameraFaultGate.paused(context)
                || activeOwner != this
                || getSurfaceTexture() == null
                || !isAvailable()
                || CameraCoordinator.reserved()
                || SharkSightUpdater.paused(context)
                || DriveLoopService.yieldingForAvm());
    }

    private void ensureSource() {
        // Reaps an exited helper first: its exit value decides whether a raw retry may follow, and
        // if reading it throws, no retry is pending.
        rawProcesses.prune();
        if (producer != null && !producer.isAlive()) {
            try {
                rawRetryPending = RawPreviewRetryPolicy.deniedExit(
                        producer.exitValue());
            } catch (RuntimeException ignored) {
                rawRetryPending = false;
            }
            producer = null;
        }
        // The native renderer stopped by itself, so ownership is dropped and a later step of this
        // pass can start it again.
        if (running && !nativeIsRunning()) {
            stopRenderer();
        }
        // While blocked, stall tracking is reset, so time spent blocked never counts toward
        // recovery.
        if (previewBlocked()) {
            previewUnhealthySince = -1L;
            previewRecoveryExhausted = false;
            stopSources();
            return;
        }

        // Fullscreen slot 1 renders only 0b0010 at height 1920; the grid renders 0b1111 at height
        // 960.
        int renderedMask = fullscreenSlot >= 0
                ? 1 << fullscreenSlot
                : 0b1111;
        // Preview modes: 0 off, 1 fed by the helper process, 2 shared with recording.
        int[] modes = new int[4];
        long previewSession = DriveLoopService.previewSession();
        int height = (fullscreenSlot >= 0
                ? 1920
                : 960);
        // Configuration key: slot, session, height and every camera's mode.
        StringBuilder key = new StringBuilder()
                .append(fullscreenSlot)
                .append(':')
                .append(previewSession)
                .append(':')
                .append(height);
        // Slots that are not rendered get mode 0; a rendered camera in mode 0 stops the whole
        // preview, so no partial grid is shown. With session 7, grid modes 1,1,2,1 give the key
        // "-1:7:960:1:1:2:1".
        for (int index = 0; index < IDS.length; index++) {
            boolean rendered = (renderedMask & (1 << index)) != 0;
            modes[index] = rendered
                    ? DriveLoopService.previewMode(IDS[index])
                    : 0;
            key.append(':').append(modes[index]);
            if (rendered && modes[index] == 0) {
                stopSources();
                return;
            }
        }

        String nextConfigured = key.toString();
        // Rebuilds only when the key changes; if stopAll fails, configured stays "" after
        // stopSources, so the next heartbeat tries again.
        if (!nextConfigured.equals(configured)) {
            stopSources();
            if (!rawProcesses.stopAll()) {
                return;
            }
            configured = nextConfigured;
            generation++;
            attempts = 0;
            attemptedAt = 0L;
            configuredAt = SystemClock.elapsedRealtime();
            previewUnhealthySince = -1L;
            previewRecoveryExhausted = false;
            rawRetryPending = false;
            rawClearSince = -1L;
            for (int index = 0; index < IDS.length; index++) {
                paths[index] = "";
                sessions[index] = 0L;
                tokens[index] = 0L;
                requests[index] = null;
                if ((renderedMask & (1 << index)) == 0) continue;
                // A recording-shared slot gets the fixed record-camera shm path, the session, a
                // new token and a request file, while other slots get a path unique to this pid
                // and generation, which is handed to the helper.
                if (modes[index] == 2) {
                    paths[index] = new File(
                            directory,
                            "record-camera-" + IDS[index] + ".shm")
                            .getAbsolutePath();
                    sessions[index] = previewSession;
                    tokens[index] = newToken();
                    requests[index] = new File(
                            directory,
                            "preview-" + IDS[index] + ".request");
                } else {
                    paths[index] = new File(
                            directory,
                            "grid-" + android.os.Process.myPid() + "-"
                                    + generation + "-camera-" + IDS[index]
                                    + ".shm").getAbsolutePath();
                }
            }
        }

        // Keep the recording preview requests fresh on every pass.
        for (int index = 0; index < 4; index++) {
            // If any request cannot be renewed, all sources stop and the next heartbeat rebuilds.
            if (requests[index] != null
                    && !renewRequest(
                            requests[index],
                            tokens[index],
                            GRID_FPS,
                            height)) {
                stopSources();
                return;
            }
        }

        // Rendered mode-1 slots; grid modes 1,1,2,1 give rawMask 0b1011.
        int rawMask = 0;
        for (int index = 0; index < IDS.length; index++) {
            int bit = 1 << index;
            if ((renderedMask & bit) != 0
                    && modes[index] == 1) {
                rawMask |= bit;
            }
        }
        long now = SystemClock.elapsedRealtime();
        // Raw admission is checked only when some slot needs the helper.
        boolean rawClear = rawMask == 0 || RawPreviewAdmission.clear(
                context.getExternalFilesDir("capture"),
                CameraBoot.read(context),
                now);
        // The clear run restarts at now when admission was not clear before or when the clock
        // reads earlier than the recorded start.
        if (!rawClear) {
            rawClearSince = -1L;
        } else if (rawClearSince < 0 || now < rawClearSince) {
            rawClearSince = now;
        }
        boolean rawRetryDue = rawMask != 0
                && producer == null
                && rawRetryPending
                && rawRetryDue(now, rawClear);
        // Allows one launch per configuration, no sooner than 2000 ms after the previous attempt;
        // now >= attemptedAt stops a clock reading earlier than the attempt from counting as
        // elapsed.
        boolean launch = rawMask != 0
                && producer == null
                && attempts < 1
                && rawClear
                && now >= attemptedAt
                && now - attemptedAt >= 2_000;

        // Spending a raw retry does not launch directly: stopSources empties the key, so the next
        // pass rebuilds with attempts at 0 and launch becomes true.
        if (rawRetryDue && !CameraFaultGate.paused(context)
                && rawProcesses.stopAll() && spendRawRetry(now)) {
            stopSources();
            return;
        }
        if (launch && !CameraFaultGate.paused(context) && rawProcesses.stopAll()) {
            try {
                // Counted before the spawn, so a missing helper or a failed start still uses up
                // this configuration's single launch.
                rawRetryPending = false;
                attempts++;
                attemptedAt = SystemClock.elapsedRealtime();
                String nativeDir = context.getApplicationInfo().nativeLibraryDir;
                File helper = new File(
                        nativeDir, "libsharkeye_live_helper.so");

                // Without the helper file the whole pass ends here, and the renderer is not
                // started this time.
                if (!helper.isFile()) return;
                control = new File(
                        directory,
                        "grid-" + android.os.Process.myPid() + "-"
                                + generation + ".control");
                ArrayList<String> command = new ArrayList<String>();
                // The helper runs through linker64 with --multi, the fps, the height and the
                // control path, followed by an id and path pair for each mode-1 slot, for example
                // "8 <shm> 5 <shm>".
                command.add("/system/bin/linker64");
                command.add(helper.getAbsolutePath());
                command.add("--multi");
                command.add(String.valueOf(GRID_FPS));
                command.add(String.valueOf(height));
                command.add(control.getAbsolutePath());
                for (int index = 0; index < 4; index++) {
                    if ((renderedMask & (1 << index)) == 0
                            || modes[index] != 1) {
                        continue;
                    }
                    command.add(String.valueOf(IDS[index]));
                    command.add(paths[index]);
                }
                ProcessBuilder builder = new ProcessBuilder(command);
                CameraAdmissionSignals.bind(context, builder);
                builder.environment().put(
                        "SHARK_CAMERA_BOOT",
                        String.valueOf(CameraBoot.read(context)));
                builder.environment().put(
                        "SHARK_LIVE_PARENT",
                        String.valueOf(android.os.Process.myPid()));
                // Stderr is merged into stdout, so the drain thread captures both in one log.
                builder.redirectErrorStream(true);
                builder.environment().put("LD_LIBRARY_PATH", nativeDir);
                producer = builder.start();
                // The gate keeps the process with its control file, so stopAll and requestStop can
                // reach it later.
                rawProcesses.remember(producer, control);

                CameraCoordinator.rememberLive(producer);
                Process owner = producer;
                String tag = control.getName();
                File log = new File(
                        context.getExternalFilesDir("capture"),
                        "live-grid-helper.log");
                // One thread per helper reads its output pipe and reaps the process when it ends.
                new Thread(
                        () -> drain(owner, log, tag),
                        "SharkSight-live-grid-log").start();
            } catch (Exception ignored) {
                // If start or setup threw after the process existed, the gate is asked to stop it
                // before the reference is dropped.
                if (producer != null) {
                    rawProcesses.requestStop(producer);
                }
                producer = null;
            }
        }

        // The renderer is started by wrapping the texture in a Surface, and the Surface is
        // released in finally whether or not nativeStart succeeded; a renderer that is already
        // running only gets the fullscreen slot updated.
        if (!running) {
            SurfaceTexture texture = getSurfaceTexture();
            if (texture == null) return;
            Surface surface = new Surface(texture);
            try {
                running = nativeStart(
                        surface, paths, sessions, IDS, tokens,
                        fullscreenSlot);
                if (running) {
                    rendererOwner = this;
                }
            } finally {
                surface.release();
            }
        } else {
            nativeSetFullscreen(fullscreenSlot);
        }
        // Slots that must be fresh are chosen by RawPreviewRetryPolicy.repairMask from the
        // rendered and raw masks, the admission state and the pending retry.
        recoverStalledPreview(
                RawPreviewRetryPolicy.repairMask(
                        renderedMask,
                        rawMask,
                        rawClear,
                        rawRetryPending),
                previewSession);
    }

    private static final String RAW_PREVIEW_RECOVERY_PREFS =
            "sharksight_preview_recovery";

    /**
     * Returns {retries, last} from the raw keys when PreviewAutoRecoveryPolicy.sameWindow accepts
     * the stored identity and window, and {0, -1} otherwise.
     */
    private long[] rawRetryBudget(long now) {
        SharedPreferences prefs = context.getSharedPreferences(
                RAW_PREVIEW_RECOVERY_PREFS,
                Context.MODE_PRIVATE);
        String identity = previewRecoveryIdentity(
                DriveLoopService.previewSession());
        boolean sameWindow = PreviewAutoRecoveryPolicy.sameWindow(
                prefs.getString("rawIdentity", ""),
                identity,
                prefs.getLong("rawWindow", -1L),
                now);
        return sameWindow
                ? new long[] {
                        prefs.getLong("rawRetries", 0L),
                        prefs.getLong("rawLast", -1L)
                }
                : new long[] { 0L, -1L };
    }

    private boolean rawRetryDue(long now, boolean clear) {
        long[] budget = rawRetryBudget(now);
        return RawPreviewRetryPolicy.due(
                rawRetryPending,
                clear,
                rawClearSince,
                now,
                attemptedAt,
                (int) Math.min(Integer.MAX_VALUE, budget[0]),
                budget[1]);
    }

    /**
     * At most 2 raw retries per window; a new window starts at now with a count of 0. The result
     * is that of the synchronous commit, so a write that fails spends nothing. A stored count of 1
     * becomes 2 and returns true, and the next call returns false.
     */
    private boolean spendRawRetry(long now) {
        SharedPreferences prefs = context.getSharedPreferences(
                RAW_PREVIEW_RECOVERY_PREFS,
                Context.MODE_PRIVATE);
        String identity = previewRecoveryIdentity(
                DriveLoopService.previewSession());
        boolean sameWindow = PreviewAutoRecoveryPolicy.sameWindow(
                prefs.getString("rawIdentity", ""),
                identity,
                prefs.getLong("rawWindow", -1L),
                now);
        long retries = sameWindow ? prefs.getLong("rawRetries", 0L) : 0L;
        long window = sameWindow ? prefs.getLong("rawWindow", -1L) : now;
        if (retries < 0 || retries >= RawPreviewRetryPolicy.MAX_RETRIES) return false;
        return prefs.edit()
                .putString("rawIdentity", identity)
                .putLong("rawWindow", window)
                .putLong("rawRetries", retries + 1)
                .putLong("rawLast", now)
                .commit();
    }

    /**
     * Built from the camera boot value, the given session and the current key, and compared by
     * both budgets through sameWindow.
     */
    private String previewRecoveryIdentity(long previewSession) {
        return PreviewAutoRecoveryPolicy.identity(
                CameraBoot.read(context), previewSession, configured);
    }

    /**
     * Uses keys separate from the raw budget, with the same cap of 2 per window; if the commit
     * fails, the previous values are written back and false is returned.
     */
    private boolean spendPreviewRecovery(String identity, long now) {
        SharedPreferences prefs = context.getSharedPreferences(
                RAW_PREVIEW_RECOVERY_PREFS,
                Context.MODE_PRIVATE);
        String priorIdentity = prefs.getString("identity", "");
        long priorWindow = prefs.getLong("window", -1L);
        long priorAttempts = prefs.getLong("attempts", 0L);
        long priorLast = prefs.getLong("last", -1L);
        boolean sameWindow = PreviewAutoRecoveryPolicy.sameWindow(
                priorIdentity, identity, priorWindow, now);
        long attempts = sameWindow ? priorAttempts : 0L;
        long window = sameWindow ? priorWindow : now;
        if (attempts < 0 || attempts >= PreviewAutoRecoveryPolicy.MAX_ATTEMPTS) return false;
        boolean stored = prefs.edit()
                .putString("identity", identity)
                .putLong("window", window)
                .putLong("attempts", attempts + 1)
                .putLong("last", now)
                .commit();
        if (!stored) {
            // Restore the previous budget when the spend could not be saved.
            prefs.edit()
                    .putString("identity", priorIdentity)
                    .putLong("window", priorWindow)
                    .putLong("attempts", priorAttempts)
                    .putLong("last", priorLast)
                    .commit();
        }
        return stored;
    }

    /**
     * Returns {attempts, last} for the current window, with a negative stored count clamped to 0,
     * or {0, -1} when the window differs.
     */
    private long[] previewRecoveryBudget(String identity, long now) {
        SharedPreferences prefs = context.getSharedPreferences(
                RAW_PREVIEW_RECOVERY_PREFS,
                Context.MODE_PRIVATE);
        boolean sameWindow = PreviewAutoRecoveryPolicy.sameWindow(
                prefs.getString("identity", ""),
                identity,
                prefs.getLong("window", -1L),
                now);
        return sameWindow
                ? new long[] {
                        Math.max(0L, prefs.getLong("attempts", 0L)),
                        prefs.getLong("last", -1L)
                }
                : new long[] { 0L, -1L };
    }

    /**
     * Healthy when the required mask is empty or every required bit is fresh; required 0b1011 with
     * fresh 0b0011 is a stall because slot 3 is missing.
     */
    private void recoverStalledPreview(int requiredMask, long previewSession) {
        long now = SystemClock.elapsedRealtime();
        boolean rendererLive = running && rendererOwner == this && nativeIsRunning();
        int fresh = rendererLive ? nativeFreshMask() : 0;
        if (requiredMask <= 0 || (rendererLive && (fresh & requiredMask) == requiredMask)) {
            previewUnhealthySince = -1L;
            previewRecoveryExhausted = false;
            return;
        }
        // The first time a stall is seen is kept until the preview is healthy again or a recovery
        // is spent.
        if (previewUnhealthySince < 0L) previewUnhealthySince = now;
        String identity = previewRecoveryIdentity(previewSession);
        long[] budget = previewRecoveryBudget(identity, now);
        String status = DriveLoopService.statusText();
        // These service states count as quiescing and are passed to the policy as such.
        boolean automationQuiescing = "SAVING".equals(status)
                || "STOPPING".equals(status)
                || "SLEEPING".equals(status)
                || "CAMERA WAKING".equals(status);
        int action = PreviewAutoRecoveryPolicy.action(
                false,
                false,
                automationQuiescing,
                rendererLive,
                requiredMask,
                fresh,
                configuredAt,
                previewUnhealthySince,
                now,
                (int) Math.min(Integer.MAX_VALUE, budget[0]),
                budget[1]);
        // Action 3 marks the preview exhausted; action 2 stops the sources only if a recovery
        // could be spent, and the next heartbeat rebuilds; other actions change nothing.
        if (action == PreviewAutoRecoveryPolicy.EXHAUSTED) {
            previewRecoveryExhausted = true;
            return;
        }
        if (action == PreviewAutoRecoveryPolicy.RESTART
                && spendPreviewRecovery(identity, now)) {
            previewRecoveryExhausted = false;
            previewUnhealthySince = -1L;
            stopSources();
        }
    }

    /**
     * Zero is what unused slots hold in tokens, so a real token is never 0.
     */
    private long newToken() {
        long token = System.nanoTime();
        return token == 0 ? 1 : token;
    }

    /**
     * Writes "<ms> <token> <fps> <height>", such as "5000 123 27 960", to a temporary file and
     * renames it over the request; the result is that of the rename, and any exception gives
     * false.
     */
    private boolean renewRequest(
            File request, long token, int fps, int height) {
        try {
            File temporary = new File(
                    directory, request.getName() + ".java-tmp");
            try (FileWriter writer = new FileWriter(temporary, false)) {
                writer.write((System.nanoTime() / 1_000_000L)
                        + " " + token + " " + fps + " " + height + "\n");
            }
            return temporary.renameTo(request);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * The native renderer is stopped only by the view that owns it, so one view never stops
     * another's renderer.
     */
    private void stopRenderer() {
        if (rendererOwner == this) {
            nativeStop();
            rendererOwner = null;
        }
        running = false;
    }

    /**
     * Emptying the key makes the next pass rebuild everything. Request files are deleted, and a
     * helper that is still alive after the stop request stays referenced, so later passes can reap
     * it.
     */
    private void stopSources() {
        configured = "";
        rawRetryPending = false;
        rawClearSince = -1L;
        stopRenderer();
        for (int index = 0; index < requests.length; index++) {
            if (requests[index] != null) {
                requests[index].delete();
                requests[index] = null;
            }
        }
        if (producer != null) {
            if (producer.isAlive()) {
                rawProcesses.requestStop(producer);
            }
            if (!producer.isAlive()) {
                producer = null;
            }
        }
    }

    /**
     * Appends each helper line to the log with a time and the control-file tag, flushing every
     * line, and then waits for the exit so the status is logged and the gate pruned.
     */
    private void drain(Process owner, File log, String tag) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(owner.getInputStream()))) {
            try (FileWriter writer = new FileWriter(log, true)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(System.currentTimeMillis() + " "
                            + tag + " " + line + "\n");
                    writer.flush();
                }
            }
        } catch (Exception ignored) {
        }
        // Reap the helper even when its output could not be copied.
        try {
            int status = owner.waitFor();
            rawProcesses.prune();
            try (FileWriter writer = new FileWriter(log, true)) {
                writer.write(System.currentTimeMillis() + " "
                        + tag + " EXIT " + status + "\n");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The callbacks below do work only while resumed; a size change just updates the fullscreen
     * slot when the renderer is already running.
     */
    @Override
    public void onSurfaceTextureAvailable(
            SurfaceTexture surface, int width, int height) {
        synchronized (this) {
            if (resumed) ensureSource();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            SurfaceTexture surface, int width, int height) {
        synchronized (this) {
            if (resumed && running) nativeSetFullscreen(fullscreenSlot);
            else if (resumed) ensureSource();
        }
    }

    /**
     * Returning true leaves release of the SurfaceTexture to the TextureView once the sources are
     * stopped.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (this) { stopSources(); }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    /**
     * The fault gate message comes first, then exhausted repair, then the waiting text, and only
     * then the live label.
     */
    synchronized String describe() {
        if (CameraFaultGate.paused(context)) {
            return "Camera unavailable. Recording stopped. Recovery required.\n"
                    + SharkSightSupport.contact(context);
        }
        if (previewRecoveryExhausted) {
            return "Live view unavailable — bounded preview repair exhausted. " +
                    "Recording status is unchanged.";
        }
        if (!isLiveRunning())
            return attempts >= 3 ? "Cameras unavailable — retrying…"
                    : "Waiting for live frames…";
        return fullscreenSlot >= 0
                ? "LIVE · " + RecordingCameras.name(focusCamera).toUpperCase(
                        Locale.US)
                : "LIVE · FOUR CAMERA GRID";
    }

    /**
     * Linear search over IDS; an unknown id gives -1, which every caller treats as a no-op or
     * false.
     */
    private static int cameraIndex(int cameraId) {
        for (int index = 0; index < IDS.length; index++)
            if (IDS[index] == cameraId) return index;
        return -1;
    }

    /**
     * The native methods are static, so there is one renderer for all views; rendererOwner records
     * which view holds it.
     */
    private static native boolean nativeStart(
            Surface surface, String[] paths, long[] sessions,
            int[] ids, long[] tokens, int fullscreenSlot);
    private static native void nativeStop();
    private static native void nativeSetFullscreen(int fullscreenSlot);
    private static native boolean nativeIsRunning();
    private static native int nativeFreshMask();
    private static native int nativePresentedMask();
    static { System.loadLibrary("sharkeye_live"); }
}
