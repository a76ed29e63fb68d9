/*
 * Runs a foreground service whose 500 ms main-thread loop decides whether a native capture helper
 * process may record. It talks to that helper only through files in the app's external "capture"
 * folder. It reads bridge-state.json and publishes record-request, stop-request, drive-lease and
 * recording-guard-v2. Each tick checks its gates in a fixed order: storage folder, saved-clip
 * proof, sleep drain, camera fault, update, factory-camera yield, enable switch, sentry, licence,
 * storage admission and handoff settling. A record request is published only after preview
 * surfaces are quiesced and the capture locks are held. Static volatile fields expose the latest
 * accepted bridge snapshot and loop flags to other components through static query methods.
 * Storage quota checks and clip reconciliation run on two separate daemon executors.
 */
package com.mivevia.sharkeye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.mivevia.sharkeye.sentry.CameraCoordinator;
import com.mivevia.sharkeye.sentry.SentryRetirement;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Each service instance owns the loop, monitors and executors, while the static fields outlive it
 * so static callers can still query the last known state.
 */
public final class DriveLoopService extends Service {
    private static final String CHANNEL = "sharksight-drive";
    private static final int NOTIFICATION_ID = 74176;
    /**
     * Clip length sent in every record request, and also the modulus for timerText, so the timer
     * restarts at zero for each looped clip.
     */
    private static final int LOOP_SECONDS = 180;
    /**
     * True only when CaptureOwnershipPolicy reports recording and the progress gate has also seen
     * worker progress; it is written by the loop and read from static callers.
     */
    private static volatile boolean recording;
    /**
     * Moved only through CapturePreparationPolicy.next, except in tick and pollCameraFault, which
     * set it directly.
     */
    private static volatile boolean preparing;
    /**
     * Set when a record request is published. It is cleared when the bridge reports the session
     * equal to pendingSequence, when a timed-out request is re-admitted under the locks, on sleep
     * retirement, or when publishing fails.
     */
    private static volatile boolean requestPending;
    private static volatile long pendingSequence;
    /**
     * -1 means no request timestamp is outstanding; observe uses it for the 5.5 s pending timeout.
     */
    private static volatile long pendingRequestedElapsed = -1L;
    private static volatile long recordingStarted;
    /**
     * -1 until the factory-camera guard reports its first state through the AvmGuard callback.
     */
    private static volatile int avmState = -1;
    /**
     * State and receive time are kept in one immutable object so readers never pair a new state
     * with an old timestamp.
     */
    private static volatile CameraGuardObservation avmObservation = new CameraGuardObservation(-1, -1L);

    /**
     * Elapsed-realtime deadline, set 10 s ahead by yieldForAvm, during which the status overlay
     * may be suppressed.
     */
    private static volatile long overlayAvmLaunchUntil;
    private static volatile String bridgeState = "starting";
    private static volatile String lastClip = "";
    private static volatile String status = "STARTING";
    private static volatile boolean serviceAlive;
    /**
     * Set from the storage admission callback on the quota worker; previewMode reads it to hide
     * previews during storage recovery.
     */
    private static volatile boolean storageRecoveryHandoff;
    /**
     * Boot id read in onCreate; freshness checks compare the bridge's boot_id against it, so a
     * snapshot from another boot is never fresh.
     */
    private static volatile int serviceBoot = -1;
    /**
     * Serialises writes and deletes of the stop-request marker among the static and instance stop
     * paths, requestRecord and retirePausedLiveStop within this process.
     */
    private static final Object STOP_MARKER_LOCK = new Object();
    private static final BridgeUpdateBarrier updateBarrier = new BridgeUpdateBarrier();
    /**
     * Last snapshot accepted by observe. Static queries read it once into a local so all their
     * checks see the same snapshot.
     */
    private static volatile State observed;
    /**
     * Static, so an already running helper process is still seen by a later service instance in
     * the same process.
     */
    private static Process helper;
    private static volatile RecordingStatusOverlay statusOverlay;
    private static volatile HeadUnitSleepDrain sleepDrain;
    private StorageAdmission admission;
    /**
     * Internal clips directory; a bridge clip name counts as completed only once a file with that
     * name exists here.
     */
    private File clips;
    /**
     * Set only after the AvmGuard for this folder has started; while it is null, requestStop does
     * nothing.
     */
    private File folder;

    /**
     * Polled every tick. Until it yields a folder, tick reports storage unavailable and goes no
     * further.
     */
    private DeferredResource<File> folderRecovery;
    private DriveImpactMonitor impact;
    private StartupWakeMonitor startupWake;
    private VideoOverlayMonitor overlays;

    private AvmGuard guard;
    /**
     * Last stop label that was journaled, so repeated ticks with the same trigger write the marker
     * again but journal it once. It is reset when a lease is renewed or a record request is
     * published.
     */
    private String lastStopTrigger = "";
    private final DisplayWakeEvidence displayEvidence = new DisplayWakeEvidence();
    private boolean recordingProgress;
    private boolean locationNotification;
    /**
     * Status text last shown in the foreground notification; the notification is rebuilt only when
     * status differs from it.
     */
    private String notified = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastReconcile;
    private long lastDiagnosticFlush;
    private long lastHelperAttemptElapsed = -1L;
    private long lastRecordRequestElapsed = -1L;
    /**
     * Refreshed each time a bridge snapshot is observed or a helper is started; RecoveryPolicy
     * measures staleness from it.
     */
    private long lastHealthyElapsed;
    /**
     * Zero when no graceful helper restart is under way; set when ensureHelper asks the helper to
     * terminate.
     */
    private long recoverySince;
    private final StartupSessionProof startupProof = new StartupSessionProof();
    private final RecordingProgressGate recordingProgressProof = new RecordingProgressGate();
    private final CameraHandoffSettlePolicy.FactoryClearance avmClearance =
            new CameraHandoffSettlePolicy.FactoryClearance();
    /**
     * Session whose terminal priority handoff already started the settle timer, so one session
     * starts it only once.
     */
    private long lastPriorityHandoffSession = -1L;
    /**
     * Start of the current priority-handoff settle window, or -1 when none is active.
     */
    private long priorityHandoffAt = -1L;
    /**
     * Concatenated "|key|" tokens for clip names and saved-proof keys, trimmed to its last 1,500
     * characters once it passes 3,000; keys that fall off the front are treated as unseen again.
     */
    private String completedSeen = "";
    private String savedProofAttemptKey = "";
    private long savedProofAttemptAt = -1L;
    /**
     * Daemon thread, so a pending quota check never keeps the process alive; it is handed to
     * StorageAdmission.
     */
    private final ExecutorService quotaWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SharkSight-quota");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Single daemon thread for ClipLibrary.reconcile, keeping directory work off the main-thread
     * loop.
     */
    private final ExecutorService clipWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SharkSight-clip-maintenance");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True while a reconcile task is queued or running, so many triggers collapse into one task.
     */
    private final AtomicBoolean clipMaintenanceQueued = new AtomicBoolean();

    private final DiagnosticOperationalPolicy.Tracker diagnosticOperational =
            new DiagnosticOperationalPolicy.Tracker();
    /**
     * Runs on the main looper and always re-posts itself 500 ms later, even after an exception, so
     * the loop lasts until onDestroy removes the callback.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            try {
                // Polled before tick so screen-off and screen-on events are applied before the
                // sleep gate is evaluated.
                if (startupWake != null) startupWake.poll();
                tick();
            }
            catch (Throwable e) {
                // Any Throwable, including errors from the policy classes, ends the tick in an
                // error state and clears recording until the next tick reads the bridge again.
                preparing = CapturePreparationPolicy.next(preparing,
                        CapturePreparationPolicy.Event.LOOP_ERROR);
                recording = false;
                status = "RECORDING ERROR";
                SharkSightDiagnostics.note(DriveLoopService.this, "recorder_loop_exception");
                DiagnosticOperationalPolicy.Decision decision =
                        diagnosticOperational.failure(SystemClock.elapsedRealtime(),
                                "recorder_loop_exception");
                if (decision.emit()) {
                    SharkSightDiagnostics.reportOperational(
                            DriveLoopService.this, decision.kind);
                }
            }
            // Sampling and the overlay run after both the normal and the error path, so they
            // reflect the status this tick settled on.
            diagnosticSample();
            updateStatusOverlay();
            if (!status.equals(notified)) {
                notified = status;
                createNotification(locationNotification);
            }
            handler.postDelayed(this, 500L);
        }
    };

    /**
     * Returns the raw status code text; the notification passes it through
     * RecordingStatusText.display first.
     */
    public static String statusText() { return status; }

    /**
     * Elapsed-realtime end of the factory-camera yield window; it is only set when preemptive
     * pause is enabled.
     */
    private static volatile long avmYieldUntil;

    /**
     * Closes the overlay and suppresses it for 10 s. Only when the preemptive pause policy is on
     * does it also open the yield window and write a stop marker through the static path, which
     * needs no running service instance.
     */
    public static void yieldForAvm(Context context) {
        long until = overlayAvmLaunchUntil = SystemClock.elapsedRealtime() + 10_000L;
        RecordingStatusOverlay overlay = statusOverlay;
        if (overlay != null) overlay.close();
        if (PrivateAvmExperimentPolicy.preemptivePauseEnabled()) {
            avmYieldUntil = until;
            requestStopNow(context, "factory_camera_priority");
        } else {
            SharkSightDiagnostics.note(context, "private_avm_preemptive_pause_bypassed");
        }
    }

    public static boolean yieldingForAvm() {
        return PrivateAvmExperimentPolicy.yielding(SystemClock.elapsedRealtime(), avmYieldUntil);
    }

    /**
     * Called by StartupWakeMonitor. Nothing happens unless the drain accepts the screen-off, so
     * repeated events do not stop capture twice.
     */
    private void screenOff(long now) {
        HeadUnitSleepDrain drain = sleepDrain;
        if (drain != null && drain.screenOff(now)) {
            if (displayEvidence.displayOff(now)) noteSleep("display_off", now, 0L);
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.HEAD_UNIT_SLEEP);
            // Without a recovered folder the instance path would do nothing, so the static path
            // writes the marker into getExternalFilesDir("capture") directly.
            if (folder != null) requestStop("head_unit_sleep");
            else requestStopNow(this, "head_unit_sleep");
            LiveSurfaceView.quiesceAll();
        }
    }

    private void screenOn(long now) {
        HeadUnitSleepDrain drain = sleepDrain;
        if (drain == null) return;
        drain.screenOn(now);
        // NONE means the display evidence had no interval to report, so nothing is
        // journaled.
        long interval = displayEvidence.displayOn(now);
        if (interval != DisplayWakeEvidence.NONE) noteSleep("display_on", now, interval);
    }

    /**
     * Journals a sleep transition with the interval clamped to at least -1; journal failures are
     * ignored so the loop is never interrupted.
     */
    private void noteSleep(String kind, long now, long interval) {
        try {
            CameraDiagnosticJournal.note(this, "recorder_state", new org.json.JSONObject()
                    .put("trigger", "head_unit_sleep")
                    .put("status", "s1 " + kind + " dt=" + Math.max(-1L, interval))
                    .put("bridge", CameraDiagnosticJournal.bridge(this)));
        } catch (Exception ignored) {}
    }

    /**
     * Safe to call repeatedly: it reschedules the wake alarm, asks for the service with the START
     * action and ignores start failures, then triggers an update check and a diagnostics flush.
     */
    public static void ensureRunning(Context context) {
        WakeAlarmScheduler.schedule(context);
        try {
            context.startForegroundService(new Intent(context, DriveLoopService.class)
                    .setAction("com.mivevia.sharksight.START"));
        } catch (Exception ignored) {}
        SharkSightUpdater.autoCheck(context);
        SharkSightDiagnostics.flush(context);
    }

    /**
     * Defaults to true, so a fresh install records until the user disables it.
     */
    public static boolean shouldOwnCamera(Context context) {
        return context.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                .getBoolean("drive_loop_enabled", true);
    }

    public static boolean autoStart(Context context) {
        return context.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                .getBoolean("auto_start", true);
    }

    public static boolean statusOverlayEnabled(Context context) {
        return context.getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                .getBoolean("recording_status_overlay_enabled", false);
    }

    /**
     * ensureRunning follows the preference write so a running loop keeps ticking and reads the new
     * value on its next pass.
     */
    public static void setStatusOverlayEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("sharksight", Context.MODE_PRIVATE).edit()
                .putBoolean("recording_status_overlay_enabled", enabled).apply();
        ensureRunning(context);
    }

    /**
     * Disabling also writes a stop marker at once, tagged with the user interface as source,
     * instead of waiting for the loop's own disabled gate.
     */
    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("sharksight", Context.MODE_PRIVATE).edit()
                .putBoolean("drive_loop_enabled", enabled).apply();
        ensureRunning(context);
        if (!enabled) requestStopNow(context, "recording_disabled", "user_ui");
    }

    public static void requestStopNow(Context context) {
        requestStopNow(context, "external_request");
    }

    /**
     * Package-level entry that derives the journal source from the reason, e.g. "update" becomes
     * "updater" and any unlisted reason "static_request".
     */
    static void requestStopNow(Context context, String reason) {
        requestStopNow(context, reason, staticStopSource(reason));
    }

    /**
     * Uses a fixed source rather than staticStopSource so camera-selection stops are tagged with
     * the selection UI.
     */
    static void requestCameraSelectionStop(Context context) {
        requestStopNow(context, "camera_selection", "camera_selection_ui");
    }

    /**
     * Android has begun a platform shutdown: request a stop and retire every
     * preview surface.
     */
    static void observeAndroidShutdown(Context context) {
        // Reuses the head-unit-sleep reason so the bridge sees the same trigger as a display-off
        // stop, but with a distinct source.
        requestStopNow(context, "head_unit_sleep", "android_shutdown_receiver");
        LiveSurfaceView.quiesceAll();
        try {
            CameraDiagnosticJournal.note(context, "screen_sleep",
                    new org.json.JSONObject().put("status", "android_shutdown_observed"));
        } catch (Exception ignored) {}
    }

    /**
     * Source labels for stops raised by static callers outside the loop.
     */
    private static String staticStopSource(String reason) {
        if ("update".equals(reason)) return "updater";
        if ("camera_fault".equals(reason)) return "camera_fault_gate";
        if ("factory_camera_priority".equals(reason)) return "avm_guard";
        if ("head_unit_sleep".equals(reason)) return "display_monitor";
        if ("camera_selection".equals(reason)) return "camera_selection_ui";
        return "static_request";
    }

    /**
     * Source labels for stops raised by the loop itself; it receives the already sanitised label.
     */
    private static String policyStopSource(String reason) {
        if ("recording_disabled".equals(reason)) return "user_ui";
        if ("service_destroy".equals(reason)) return "android_service";
        if ("head_unit_sleep".equals(reason)) return "display_monitor";
        if ("update".equals(reason)) return "updater";
        if ("camera_fault".equals(reason)) return "camera_fault_gate";
        if ("factory_camera_priority".equals(reason)) return "avm_guard";
        if ("license".equals(reason)) return "license_gate";
        if ("sentry".equals(reason)) return "sentry_gate";
        // Every storage stop label, e.g. "storage_full" or "storage_checking", maps to the same
        // source.
        if (reason != null && reason.startsWith("storage_")) return "storage_gate";
        if ("bridge_recovery".equals(reason)) return "recovery_policy";
        return "drive_loop_policy";
    }

    /**
     * Writes the marker into the capture folder resolved afresh, so it works before any instance
     * has recovered its folder. Unlike requestStop, it journals every call with no deduplication,
     * and it still journals when the folder is unavailable.
     */
    private static void requestStopNow(Context context, String reason, String source) {
        String label = safeStopTrigger(reason);
        try {
            File folder = context.getExternalFilesDir("capture");
            if (folder != null) synchronized (STOP_MARKER_LOCK) {
                writeAtomic(folder, "stop-request", label + "\n");
            }
        } catch (Exception ignored) {}
        try {
            CameraDiagnosticJournal.note(context, "recording_stop_requested",
                    new org.json.JSONObject().put("trigger", label).put("source", source));
        } catch (Exception ignored) {}
    }

    /**
     * Allows only 1 to 40 lowercase letters, digits or underscores. For example, "head_unit_sleep"
     * passes, while null, "Update" or a 41-character name becomes "unknown_request", so the marker
     * line always has a fixed shape.
     */
    private static String safeStopTrigger(String trigger) {
        return trigger == null || !trigger.matches("[a-z0-9_]{1,40}")
                ? "unknown_request" : trigger;
    }

    /**
     * A null snapshot is never fresh; otherwise BridgeClock decides using the boot ids and a 3,500
     * ms window on the bridge's elapsed timestamp.
     */
    private static boolean fresh(State state) {
        return state != null && BridgeClock.fresh(state.boot, serviceBoot, state.updatedElapsed,
                SystemClock.elapsedRealtime(), 3500L);
    }

    /**
     * Since && binds tighter than ||, this reads guardFaulted || preparing || requestPending ||
     * (fresh && busy). A stale bridge alone therefore never counts as busy, while a local pending
     * or preparing flag always does.
     */
    static boolean captureBusy(boolean guardFaulted, boolean preparing,
                               boolean requestPending, boolean fresh,
                               String bridgeState, boolean bridgeBusy) {
        return guardFaulted || preparing || requestPending
                || fresh
                && CaptureOwnershipPolicy.busy(bridgeState, bridgeBusy);
    }

    /**
     * Static view for other components that combines the health-recovery flag, the loop flags and
     * one read of the observed snapshot.
     */
    public static boolean captureBusy() {
        State snapshot = observed;
        return captureBusy(CameraHealthRecovery.busy(), preparing,
                requestPending, fresh(snapshot),
                snapshot == null ? "offline" : snapshot.state,
                snapshot != null && snapshot.busy);
    }

    /**
     * Returns 0 (no preview) while yielding for the factory camera or while storage recovery
     * blocks previews. Otherwise the ownership policy decides, with default camera ids used before
     * any snapshot has been seen.
     */
    static int previewMode(int selected) {
        if (yieldingForAvm()) return 0;
        State snapshot = observed;
        boolean fresh = fresh(snapshot);
        if (StorageRecoveryHandoffPolicy.suppressesPreview(storageRecoveryHandoff,
                CaptureOwnershipPolicy.recording(
                        fresh, snapshot == null ? "idle" : snapshot.state,
                        snapshot != null && snapshot.busy,
                        snapshot != null && snapshot.ready))) return 0;
        return CaptureOwnershipPolicy.preview(
                fresh, snapshot == null ? "idle" : snapshot.state,
                snapshot != null && snapshot.busy,
                snapshot != null && snapshot.ready,
                preparing || requestPending, selected,
                snapshot == null ? new int[] {8, 5} : snapshot.cameras);
    }

    static long previewSession() {
        State snapshot = observed;
        return snapshot == null ? 0L : snapshot.session;
    }

    /**
     * Requires a live service, no health recovery and an update-ready bridge, then defers to the
     * barrier, which checks the caller's token against this boot and the snapshot's update time.
     */
    public static boolean updateReady(long token) {
        State snapshot = observed;
        if (!CameraHealthRecovery.busy() && serviceAlive && snapshot != null
                && CaptureOwnershipPolicy.updateReady(fresh(snapshot), snapshot.state,
                snapshot.busy, preparing || requestPending)) {
            return updateBarrier.ready(token, serviceBoot,
                    SystemClock.elapsedRealtime(), snapshot.updatedElapsed);
        }
        return false;
    }
    public static boolean isRecording() { return recording; }
    public static long recordingStarted() { return recordingStarted; }
    public static int avmState() { return avmState; }
    public static String bridgeState() { return bridgeState; }
    public static String lastClip() { return lastClip; }
    public static boolean serviceAlive() { return serviceAlive; }
    /**
     * Compares wall-clock time with the bridge's started_ms and wraps at LOOP_SECONDS. For
     * example, 185 s after the start the result is 5 s and the text is "00:00:05"; because of the
     * wrap the hour field is always zero.
     */
    public static String timerText() {
        if (!recording || recordingStarted <= 0L) return "00:00:00";
        long elapsed = Math.max(0L, (System.currentTimeMillis() - recordingStarted) / 1000L)
                % LOOP_SECONDS;
        return String.format(Locale.US, "%02d:%02d:%02d",
                elapsed / 3600L, (elapsed / 60L) % 60L, elapsed % 60L);
    }

    /**
     * Order matters: the boot id must be read and the barrier reset before anything checks
     * freshness, and serviceAlive is set before monitors start so their callbacks see a live
     * service.
     */
    @Override public void onCreate() {
        super.onCreate();
        SentryRetirement.begin(this);
        serviceBoot = CameraBoot.read(this);
        updateBarrier.reset();
        serviceAlive = true;
        storageRecoveryHandoff = false;
        SharkSightDiagnostics.note(this, "service_created");
        clips = new File(getFilesDir(), "clips");
        clips.mkdirs();
        // Runs on the quota worker. It first recovers partial recordings, then asks the clip store
        // whether recording is allowed with the fixed size argument shown, and records whether
        // that recovery should hold back previews.
        admission = new StorageAdmission(SystemClock::elapsedRealtime, elapsed -> {
            RecordingPartialRecovery.Result recovery = ClipLibrary.recoverPartialsForStorage(
                    this, System.currentTimeMillis());
            boolean allowed = InternalClipStore.recordingAllowed(
                    this, 1_000_000_000L, elapsed);
            storageRecoveryHandoff = StorageRecoveryHandoffPolicy.blocksPreview(
                    allowed,
                    recovery != null && recovery.exclusive,
                    recovery != null ? recovery.locked : 0);
            return allowed;
        }, quotaWorker);
        createNotification(false);
        // The supplier returns null when the external capture folder is missing and cannot be
        // created, which leaves folder unset.
        folderRecovery = new DeferredResource<>(() -> {
            File privateFolder = getExternalFilesDir("capture");
            return privateFolder == null || !privateFolder.isDirectory()
                    && !privateFolder.mkdirs() ? null : privateFolder;
        }, privateFolder -> {
            // Every guard callback publishes the native guard file, feeds the settle clearance and
            // replaces the shared observation before the plain avmState is updated.
            AvmGuard candidate = new AvmGuard(this, privateFolder, (avmState, receivedAt) -> {
                publishPrivateRecordingGuard(privateFolder, avmState, receivedAt);
                avmClearance.observe(avmState, receivedAt);
                avmObservation = new CameraGuardObservation(avmState, receivedAt);
                DriveLoopService.avmState = avmState;
            });
            try {
                candidate.start();
            } catch (RuntimeException failure) {
                candidate.close();
                throw failure;
            }
            folder = privateFolder;
            guard = candidate;
        });
        // First attempt here, so the folder may already be ready on the first tick.
        folderRecovery.poll();
        impact = new DriveImpactMonitor(this);
        impact.start();
        overlays = new VideoOverlayMonitor(this);
        overlays.start();
        statusOverlay = new RecordingStatusOverlay(this);
        sleepDrain = new HeadUnitSleepDrain(this);
        // Screen events are forwarded to the instance handlers, which act only through the sleep
        // drain.
        startupWake = new StartupWakeMonitor(this, new StartupWakeMonitor.Listener() {
            @Override public void screenOff(long uptimeMs) { DriveLoopService.this.screenOff(uptimeMs); }
            @Override public void screenOn(long uptimeMs) { DriveLoopService.this.screenOn(uptimeMs); }
        });
        startupWake.start();
        WakeAlarmScheduler.schedule(this);
        // Starts the loop; it keeps itself scheduled from then on.
        handler.post(loop);
        // Stored fault reporting is deferred 1.5 s so it runs after the first ticks.
        handler.postDelayed(() -> SharkSightDiagnostics.reportStoredFault(this), 1_500L);
    }

    void locationForeground(boolean active) {
        createNotification(active);
    }

    /**
     * Re-creating the channel each time is harmless because it already exists after the first
     * call. The location foreground type is requested only when the location flag is set, and the
     * flag is remembered for status-driven rebuilds.
     */
    private void createNotification(boolean location) {
        locationNotification = location;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "SharkSight Drive", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID,
                new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.presence_video_online)
                        .setContentTitle("SharkSight")
                        .setContentText(RecordingStatusText.display(status))
                        .setOngoing(true).build(),
                location ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
    }

    /**
     * Sticky, so the system restarts the service after it is killed; the start intent carries no
     * work of its own.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    /**
     * One pass of the gate chain. Each gate that blocks sets status and preparing and, when
     * capture is busy, writes a stop marker before returning. Only a pass that clears every gate,
     * holds the locks and sees a bridge that admits a request publishes a record request.
     */
    private void tick() {
        InternalClipStore.maintain(this);
        // Nothing else in the tick can act without the capture folder, since every marker and the
        // bridge state live there.
        if (!folderRecovery.poll()) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.STORAGE_BLOCKED);
            status = "STORAGE UNAVAILABLE";
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Diagnostics are flushed at most once a minute and clips reconciled at most every 5 s,
        // both measured on elapsed realtime.
        if (now - lastDiagnosticFlush > 60_000L) {
            lastDiagnosticFlush = now;
            SharkSightDiagnostics.flush(this);
        }
        if (now - lastReconcile > 5_000L) {
            lastReconcile = now;
            queueClipMaintenance();
        }
        // A pending saved-clip terminal record is retired only after its proof has been verified
        // and journaled.
        SavedClipTerminalState.Result proof = SavedClipTerminalState.read(folder);
        if (proof != null && attemptSavedProof(proof.session, proof.cameras,
                "complete", false, true, "", proof.exits, proof.signals,
                proof.strict, now)) {
            SavedClipTerminalState.retire(folder);
        }
        // First read, before any helper restart, so gates below see current recording and bridge
        // state.
        State state = readState();
        if (state != null) {
            observe(state);
            recording = CaptureOwnershipPolicy.recording(true, state.state, state.busy, state.ready)
                    && recordingProgress;
            recordingStarted = state.started;
            observeCompletedClips(state);
            // The proof attempt is rate-limited per key, so calling it every tick costs one
            // verification at most every 5 s.
            attemptSavedProof(state.session, state.cameras, state.state, state.busy,
                    state.ownersRetired, state.failure, state.workerExit,
                    state.workerSignal, state.workerStrict, now);
        } else {
            // With no readable state the bridge counts as offline, which lets ensureHelper start
            // or restart the helper later in this tick.
            recording = false;
            bridgeState = "offline";
        }
        // Runs before the sleep gate so a drain can finish retiring workers even while capture
        // stays blocked.
        updateHeadUnitSleepRetirement(state, now);
        if (handleHeadUnitSleepGate(state, now)) return;
        // Fault handling outranks updates and every later gate; while the fault gate is
        // stabilising at startup only a checking status is shown.
        if (CameraFaultGate.paused(this)) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.CAMERA_FAULT);
            if (CameraFaultGate.startupStabilizing(this)) {
                status = "CHECKING CAMERA";
                return;
            }
            pollCameraFault(state);
            return;
        }
        if (SharkSightUpdater.paused(this)) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.UPDATE_PAUSED);
            status = "UPDATING";
            if (captureBusy()) requestStop("update");
            LiveSurfaceView.quiesceAll();
            return;
        }
        // The yield window stops any busy capture and retires previews for as long as the factory
        // camera has priority.
        if (yieldingForAvm()) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.FACTORY_CAMERA_PRIORITY);
            status = "BYD CAMERA";
            if (captureBusy()) requestStop("factory_camera_priority");
            LiveSurfaceView.quiesceAll();
            return;
        }
        SharkSightLicense.refreshIfDue(this);
        boolean armed = shouldOwnCamera(this);
        // Operational diagnostics sample the decision inputs before the enable gate, so disabled
        // periods are also tracked.
        DiagnosticOperationalPolicy.Decision decision =
                diagnosticOperational.observe(now, armed, recording, status);
        if (decision.emit()) {
            SharkSightDiagnostics.reportOperational(this, decision.kind);
        }
        // When disabled, a still-busy capture is stopped and shown as saving. Once it is idle, a
        // leftover stop marker may be retired so live preview can run without recording.
        if (!armed) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.RECORDING_PAUSED);
            status = captureBusy() ? "SAVING" : "STOPPED";
            if (captureBusy()) requestStop("recording_disabled");
            else {
                storageRecoveryHandoff = false;
                retirePausedLiveStop(state, now);
            }
            return;
        }
        if (SentryService.isArmed(this)) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.SENTRY_ACTIVE);
            status = "SENTRY ACTIVE";
            if (captureBusy()) requestStop("sentry");
            return;
        }
        if (!SharkSightLicense.active(this)) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.LICENCE_LOST);
            status = SharkSightLicense.recordingStatus(this);
            if (captureBusy()) requestStop("license");
            return;
        }
        // A preparation that lost its fresh bridge is abandoned only after every preview surface
        // has quiesced; until then the switching status is held.
        if (preparing && !fresh(state)) {
            if (!LiveSurfaceView.quiesceAll()) {
                status = "SWITCHING CAMERAS";
                return;
            }
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.BRIDGE_UNAVAILABLE);
        }
        // The helper may have been started or restarted just above, so the state is read again
        // before admission.
        ensureHelper();
        state = readState();
        if (state == null) {
            if (preparing) {
                if (!LiveSurfaceView.quiesceAll()) {
                    status = "SWITCHING CAMERAS";
                    return;
                }
                preparing = CapturePreparationPolicy.next(preparing,
                        CapturePreparationPolicy.Event.BRIDGE_UNAVAILABLE);
            }
            status = "CAMERA UNAVAILABLE";
            return;
        }
        observe(state);
        recording = CaptureOwnershipPolicy.recording(true, state.state, state.busy, state.ready)
                && recordingProgress;
        recordingStarted = state.started;
        // Checked again because observe may just have tripped the fault gate for a new failure.
        if (CameraFaultGate.paused(this)) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.CAMERA_FAULT);
            if (CameraFaultGate.startupStabilizing(this)) {
                status = "CHECKING CAMERA";
                return;
            }
            pollCameraFault(state);
            return;
        }
        // Admission uses the guard's latest state and age. The status shows the factory-camera
        // text only for the listed guard states and otherwise reports the camera as unavailable.
        long avmNow = SystemClock.elapsedRealtime();
        if (!PrivateAvmExperimentPolicy.javaAdmissionAllowed(
                yieldingForAvm(), avmObservation.state, avmObservation.observedAt, avmNow)) {
            status = avmState == 2 || avmState == 4 || avmState == 5 ? "BYD CAMERA"
                    : "CAMERA UNAVAILABLE";
            String reason = PrivateAvmExperimentPolicy.javaAdmissionStopReason(
                    yieldingForAvm(), avmObservation.state, avmObservation.observedAt, avmNow);
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.FACTORY_CAMERA_PRIORITY);
            if (captureBusy()) requestStop(reason);
            LiveSurfaceView.quiesceAll();
            return;
        }
        // Only ALLOWED continues. A CHECKING result may wait without a stop marker when the settle
        // policy allows a storage handoff; any other result maps to a storage stop label, e.g.
        // DENIED writes "storage_full".
        StorageAdmission.Decision roomDecision =
                admission.decision(InternalClipStore.limit(this));
        if (roomDecision != StorageAdmission.Decision.ALLOWED) {
            boolean waitingForHandoff = roomDecision == StorageAdmission.Decision.CHECKING
                    && mayWaitForStorageHandoff();
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.STORAGE_BLOCKED);
            status = roomDecision == StorageAdmission.Decision.CHECKING ? "CHECKING STORAGE"
                    : roomDecision == StorageAdmission.Decision.DENIED ? "STORAGE FULL"
                    : "STORAGE UNAVAILABLE";
            if (!waitingForHandoff) requestStop(roomDecision == StorageAdmission.Decision.CHECKING
                    ? "storage_checking" : roomDecision == StorageAdmission.Decision.DENIED
                    ? "storage_full" : "storage_unavailable");
            return;
        }
        // The lease and admission signals are renewed every admitted tick. A failed write is
        // treated as storage loss and stops capture.
        try {
            CameraAdmissionSignals.renewLease(this, folder);
            writeAtomic(folder, "drive-lease",
                    System.currentTimeMillis() + "\n");
            // A renewed lease ends the previous stop episode, so the next stop trigger is
            // journaled even if it repeats the last label.
            lastStopTrigger = "";
        } catch (Exception failure) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.STORAGE_BLOCKED);
            status = "STORAGE UNAVAILABLE";
            requestStop("storage_unavailable");
            return;
        }
        // An already recording helper needs no new request; the tick only confirms ownership.
        if (recording) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.OWNER_OBSERVED);
            status = "RECORDING";
            return;
        }
        CameraGuardObservation cameraGuard = avmObservation;
        long clearNow = SystemClock.elapsedRealtime();
        // When restart settling is enabled, a new request waits until the factory-camera clearance
        // allows a start at the guard's clear time.
        if (PrivateAvmExperimentPolicy.restartSettleEnabled()
                && !avmClearance.mayStart(clearNow, cameraGuard.clearAt(clearNow))) {
            status = "CAMERA LOADING…";
            return;
        }
        // A priority handoff that is still settling holds back restarts; once the policy allows
        // it, the window is cleared and noted once.
        if (PrivateAvmExperimentPolicy.restartSettleEnabled() && priorityHandoffAt >= 0L) {
            if (!CameraHandoffSettlePolicy.mayRestart(
                    clearNow, priorityHandoffAt, cameraGuard.clearAt(clearNow),
                    true, requestPending, preparing)) {
                status = "CAMERA LOADING…";
                return;
            }
            priorityHandoffAt = -1L;
            SharkSightDiagnostics.note(this, "camera_priority_handoff_settle_complete");
        }
        boolean displayBlocked = CameraHandoffSettlePolicy.retiredPriorityForStatus(
                state.failure, state.busy, state.state, state.session,
                state.frontExit, state.rearExit, state.frontSamples, state.rearSamples,
                state.dual, state.ownersRetired, fresh(state));
        status = RecordingStatusText.startStatus(state.state, displayBlocked);
        // When the bridge refuses a request, preparing is left through the admission-blocked
        // event, except while a stale bridge still has previews that have not quiesced.
        if (!CaptureOwnershipPolicy.requestAllowed(
                fresh(state), state.state, state.busy, requestPending)) {
            if (preparing && !fresh(state) && !LiveSurfaceView.quiesceAll()) {
                status = "SWITCHING CAMERAS";
                return;
            }
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.ADMISSION_BLOCKED);
            return;
        }
        // Record requests are spaced at least 2.5 s apart on elapsed realtime.
        if (lastRecordRequestElapsed >= 0L
                && SystemClock.elapsedRealtime() - lastRecordRequestElapsed < 2_500L) return;
        // Set before quiescing so previewMode and captureBusy already treat the camera as claimed
        // while surfaces retire.
        preparing = true;
        // Preview surfaces must be retired before a record request is published.
        if (!LiveSurfaceView.quiesceAll()) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.RAW_HELPER_EXIT_PENDING);
            status = "SWITCHING CAMERAS";
            return;
        }
        // A null lock object means another owner holds the capture locks. Everything that could
        // have changed since the earlier checks (bridge state, guard state, fault pause) is read
        // again while the locks are held.
        try (CaptureLocks ignored = CaptureLocks.acquire(this)) {
            if (ignored == null) {
                preparing = CapturePreparationPolicy.next(preparing,
                        CapturePreparationPolicy.Event.CAPTURE_LOCK_UNAVAILABLE);
                status = "SWITCHING CAMERAS";
                return;
            }
            state = readState();
            CameraGuardObservation publishGuard = avmObservation;
            long publishNow = SystemClock.elapsedRealtime();
            if (!PrivateAvmExperimentPolicy.javaAdmissionAllowed(
                    yieldingForAvm(), publishGuard.state, publishGuard.observedAt, publishNow)) {
                preparing = CapturePreparationPolicy.next(preparing,
                        CapturePreparationPolicy.Event.FACTORY_CAMERA_PRIORITY);
                status = avmState == 2 || avmState == 4 || avmState == 5 ? "BYD CAMERA"
                        : "CAMERA UNAVAILABLE";
                return;
            }
            if (CameraFaultGate.paused(this)) {
                preparing = CapturePreparationPolicy.next(preparing,
                        CapturePreparationPolicy.Event.CAMERA_FAULT);
                status = "CAMERA FAULT — PAUSED";
                return;
            }
            if (state == null || !CaptureOwnershipPolicy.requestAllowed(
                    fresh(state), state.state, state.busy, requestPending)) {
                preparing = CapturePreparationPolicy.next(preparing,
                        CapturePreparationPolicy.Event.CAMERA_FAULT);
                // A missing bridge reports the camera as unavailable; a bridge that now refuses
                // requests gets its start status without the display-blocked override.
                status = state == null ? "CAMERA UNAVAILABLE"
                        : RecordingStatusText.startStatus(state.state, false);
                return;
            }
            requestRecord();
        } catch (Exception failure) {
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.CAPTURE_LOCK_ERROR);
            status = "SWITCHING CAMERAS";
        }
    }

    /** Verifies and journals a saved clip once per fault revision and session. */
    private boolean attemptSavedProof(long session, int[] requestedCameras,
                                      String stateName, boolean busy,
                                      boolean ownersRetired, String failure,
                                      int[] exitCodes, int[] signals,
                                      boolean[] strictReleases, long now) {
        // The fault revision is part of the key, so a new fault revision allows the same session
        // to be proven again.
        long revision = getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                .getLong("camera_fault_revision", 0L);
        // For example, revision 3 and session 42 give the key "|3:42|".
        String key = "|" + revision + ":" + session + "|";
        // Skips keys already proven, and keys tried less than 5 s ago. The now >= check makes a
        // timestamp lying ahead of now never count as recent.
        if (completedSeen.contains(key)
                || now >= savedProofAttemptAt
                && key.equals(savedProofAttemptKey)
                && now - savedProofAttemptAt < 5_000L) return false;
        savedProofAttemptKey = key;
        savedProofAttemptAt = now;
        SavedClipProof.Result saved = SavedClipProof.verify(folder, session, revision,
                requestedCameras, stateName, busy, ownersRetired, failure,
                exitCodes, signals, strictReleases);
        // A verified clip counts only after the journal accepts it; otherwise the key stays
        // unproven and is retried after the 5 s spacing.
        if (saved == null || !CameraDiagnosticJournal.recordingSaved(this, saved)) {
            return false;
        }
        completedSeen += key;
        if (completedSeen.length() > 3_000) {
            completedSeen = completedSeen.substring(completedSeen.length() - 1_500);
        }
        queueClipMaintenance();
        return true;
    }

    /**
     * Marks each non-empty clip name once, and only after a file with that name exists in the
     * internal clips directory. The latest such name becomes lastClip and is stored in the
     * activity's preferences.
     */
    private void observeCompletedClips(State state) {
        for (String name : state.clips) {
            if (name.length() == 0) continue;
            String key = "|" + name + "|";
            if (!completedSeen.contains(key) && new File(clips, name).isFile()) {
                completedSeen += key;
                if (completedSeen.length() > 3_000)
                    completedSeen = completedSeen.substring(completedSeen.length() - 1_500);
                lastClip = name;
                getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                        .putString("last_clip", name).apply();
                queueClipMaintenance();
            }
        }
    }

    /**
     * Eligible exactly when cameraRecoveryBlockReason returns an empty string.
     */
    static boolean cameraRecoveryEligible(Context context) {
        return cameraRecoveryBlockReason(context).length() == 0;
    }

    /**
     * Returns the drain's reason only while it blocks capture, otherwise an empty string.
     */
    private static String headUnitSleepBlockReason() {
        HeadUnitSleepDrain drain = sleepDrain;
        return drain != null && drain.blocksCapture() ? drain.blockReason() : "";
    }

    /**
     * Same checks as cameraRecoveryBlockReason except for the bridge freshness and busy checks, so
     * a recovery already under way can continue while the bridge is stale or busy.
     */
    static String cameraRecoveryContinuationBlockReason(Context context) {
        if (!serviceAlive) return "service stopped";
        if (!CameraFaultGate.paused(context)) return "pause changed";
        if (SharkSightUpdater.paused(context)) return "update active";
        String sleep = headUnitSleepBlockReason();
        if (sleep.length() != 0) return sleep;
        if (yieldingForAvm()) return "factory camera priority";
        if (SentryService.isArmed(context) || CameraCoordinator.reserved()) {
            return "another camera owner";
        }
        CameraGuardObservation guard = avmObservation;
        long now = SystemClock.elapsedRealtime();
        if (!PrivateAvmExperimentPolicy.javaAdmissionAllowed(
                false, guard.state, guard.observedAt, now)) {
            return "factory guard state=" + guard.state
                    + " age=" + (now - guard.observedAt);
        }
        return "";
    }

    /**
     * Returns the first reason found, checked in a fixed order, or an empty string when camera
     * recovery may start.
     */
    static String cameraRecoveryBlockReason(Context context) {
        if (!serviceAlive) return "service stopped";
        if (!CameraFaultGate.paused(context)) return "pause changed";
        if (SharkSightUpdater.paused(context)) return "update active";
        String sleep = headUnitSleepBlockReason();
        if (sleep.length() != 0) return sleep;
        if (yieldingForAvm()) return "factory camera priority";
        if (SentryService.isArmed(context) || CameraCoordinator.reserved()) {
            return "another camera owner";
        }
        CameraGuardObservation guard = avmObservation;
        long now = SystemClock.elapsedRealtime();
        if (!PrivateAvmExperimentPolicy.javaAdmissionAllowed(
                false, guard.state, guard.observedAt, now)) {
            return "factory guard state=" + guard.state
                    + " age=" + (now - guard.observedAt);
        }
        State snapshot = observed;
        // Recovery needs a fresh, idle bridge with no local request or preparation outstanding.
        if (!fresh(snapshot)) return "recording bridge stale";
        if (CaptureOwnershipPolicy.busy(snapshot.state, snapshot.busy)
                || preparing || requestPending) return "recorder still busy";
        return "";
    }

    /**
     * Adds the health-check and recovery-policy checks to the base reasons; only "check_available"
     * counts as clear.
     */
    static String cameraRecoveryDiagnosticBlockReason(Context context) {
        String block = cameraRecoveryBlockReason(context);
        if (block.length() != 0) return block;
        if (CameraHealthRecovery.busy()) return "camera health check in progress";
        String recovery = CameraFaultGate.interruptedRecoveryStatus(
                context, SystemClock.elapsedRealtime());
        if (!"check_available".equals(recovery)) return "recovery policy: " + recovery;
        return "";
    }

    /**
     * Checks before and again after taking the recovery locks, and asks for a manual check only if
     * both passes find nothing blocking. Surfaces are quiesced first because the locks are taken
     * only after previews have retired.
     */
    static boolean requestCameraHealthRetry(Context context) {
        if (CameraHealthRecovery.busy()
                || cameraRecoveryBlockReason(context).length() != 0) return false;
        if (!LiveSurfaceView.quiesceAll()) return false;
        try (CaptureLocks ignored = CaptureLocks.acquireForRecovery(context)) {
            if (ignored == null || CameraHealthRecovery.busy()
                    || cameraRecoveryBlockReason(context).length() != 0) return false;
            return CameraFaultGate.requestManualCheck(context,
                    CameraFaultGate.faultSession(context),
                    SystemClock.elapsedRealtime(), true);
        } catch (Exception failure) {
            return false;
        }
    }

    /**
     * Known check statuses pass through unchanged. Any other status is reported as "blocked" when
     * recovery is currently blocked, and otherwise passes through as it is.
     */
    static String cameraRetryStatus(Context context) {
        if (CameraHealthRecovery.busy()) return "running";
        String status = CameraFaultGate.manualCheckStatus(
                context, SystemClock.elapsedRealtime());
        if (!"pending".equals(status) && !"running".equals(status)
                && !"consumed".equals(status) && !"cancelled".equals(status)
                && !"expired".equals(status) && !"cooldown".equals(status)
                && !"retry_available".equals(status)) {
            return cameraRecoveryBlockReason(context).length() != 0
                    ? "blocked" : status;
        }
        return status;
    }

    /**
     * Accepts one snapshot. It updates the startup and progress proofs, may trip the fault gate,
     * publishes the snapshot, manages the handoff settle timer and clears a pending request whose
     * session the bridge has reached.
     */
    private void observe(State state) {
        int boot = CameraBoot.read(this);
        boolean acceptedLoneRecording = ActiveRecordingFencePolicy.accept(
                CameraFaultFiles.loneRecordingForBoot(this, boot),
                getSharedPreferences("sharksight", Context.MODE_PRIVATE)
                        .getBoolean("camera_fault_paused", false),
                fresh(state), state.state, state.busy, state.ready,
                state.session, state.workerSamples, state.workerAge, state.failure);
        boolean startupAccepted = startupProof.observe(
                acceptedLoneRecording, state.session, state.workerSamples, state.updatedElapsed);
        recordingProgress = recordingProgressProof.observe(
                fresh(state), state.state, state.busy, state.ready, state.session,
                state.workerSamples, state.workerAge, state.updatedElapsed);
        CameraFaultGate.acceptActiveRecording(
                this, boot, state.session, startupAccepted);
        long now = SystemClock.elapsedRealtime();
        // A failure that replays one already cleared recently does not trip the gate again.
        boolean replayedCleared = CameraFaultGate.recentClearedReplay(
                this, state.failure, state.session, now);
        boolean freshFault = !replayedCleared && CameraFaultPolicy.newFault(
                state.failure, state.session, CameraFaultGate.acknowledged(this));
        if (freshFault) {
            CameraFaultGate.trip(this, state.failure, state.session, state.cameras,
                    state.failureCamera, state.failureMask);
        }
        observed = state;
        bridgeState = state.state;
        // A settle window starts once per session, on a terminal priority state; disabling restart
        // settling clears any open window.
        if (PrivateAvmExperimentPolicy.restartSettleEnabled()
                && CameraHandoffSettlePolicy.terminalPriority(state.failure, state.busy, state.state,
                state.session, state.frontExit, state.rearExit, state.dual)
                && state.session != lastPriorityHandoffSession) {
            lastPriorityHandoffSession = state.session;
            priorityHandoffAt = SystemClock.elapsedRealtime();
            SharkSightDiagnostics.note(this, "camera_priority_handoff_settle_started");
        } else if (!PrivateAvmExperimentPolicy.restartSettleEnabled()) {
            priorityHandoffAt = -1L;
        }
        // Any accepted snapshot counts as healthy bridge contact and ends a graceful-restart
        // episode.
        lastHealthyElapsed = SystemClock.elapsedRealtime();
        recoverySince = 0L;
        // The request's sequence is its wall-clock time in milliseconds, and the bridge reports it
        // back as session_id once it takes the request.
        if (requestPending && state.session == pendingSequence) {
            requestPending = false;
            pendingRequestedElapsed = -1L;
        }

        // A request still pending after the timeout is cleared only when the
        // bridge, re-read under the capture locks, admits a new request.
        if (requestPending && pendingRequestedElapsed >= 0L
                && SystemClock.elapsedRealtime() - pendingRequestedElapsed > 5_500L
                && CaptureOwnershipPolicy.requestAllowed(fresh(state), state.state,
                state.busy, false)) {
            // Exceptions from lock handling are rethrown unchecked and reach the loop's catch,
            // which marks a recording error.
            try (CaptureLocks ignored = CaptureLocks.acquire(this)) {
                State fresh = ignored == null ? null : readState();
                if (fresh != null && CaptureOwnershipPolicy.requestAllowed(
                        fresh(fresh), fresh.state, fresh.busy, false)) {
                    requestPending = false;
                    pendingRequestedElapsed = -1L;
                }
            } catch (Exception failure) {
                throw sneakyThrow(failure);
            }
        }
    }

    /**
     * True for a fresh, idle bridge whose workers are retired, or for a clean
     * zero-session idle or complete state.
     */
    private static boolean sleepWorkersRetired(State state) {
        // A stale snapshot never proves retirement, even when its fields look idle.
        if (!fresh(state) || state.busy || state.ready) return false;
        if (state.ownersRetired && state.session > 0L) return true;
        return state.session == 0L && state.failure.length() == 0
                && ("idle".equals(state.state) || "complete".equals(state.state));
    }

    /**
     * Advances the sleep drain each tick. Workers count as retired when the bridge proves it, or
     * when, after previews quiesce, the capture locks can be taken and released at once.
     * Retirement clears the pending request and ends preparation.
     */
    private void updateHeadUnitSleepRetirement(State state, long now) {
        HeadUnitSleepDrain drain = sleepDrain;
        if (drain == null) return;
        if (drain.tick(now)) {
            noteSleep("drain_timeout", now, displayEvidence.sinceOff(now));
        }
        boolean retired = drain.draining() && sleepWorkersRetired(state);
        // Holding the capture locks shows that no other owner is capturing.
        if (drain.draining() && !retired && LiveSurfaceView.quiesceAll()) {
            try {
                CaptureLocks locks = CaptureLocks.acquire(this);
                boolean acquired = locks != null;
                if (locks != null) locks.close();
                retired = acquired;
            } catch (Exception ignored) {}
        }
        if (!retired) return;
        // The drain reports only the first retirement, so the journal note is written once per
        // drain.
        if (drain.workersRetired()) {
            noteSleep("workers_retired", now, displayEvidence.sinceOff(now));
        }
        requestPending = false;
        pendingRequestedElapsed = -1L;
        preparing = CapturePreparationPolicy.next(preparing,
                CapturePreparationPolicy.Event.OWNER_OBSERVED);
    }

    /** Returns true while head-unit sleep blocks capture. */
    private boolean handleHeadUnitSleepGate(State state, long now) {
        HeadUnitSleepDrain drain = sleepDrain;
        if (drain == null || !drain.blocksCapture()) return false;
        // After wake, capture resumes only when the factory-camera guard admits it and a freshly
        // renewed lease is accepted; failures just keep the gate closed for this tick.
        if (drain.waitingForWakeAdmission() && folder != null) {
            CameraGuardObservation guard = avmObservation;
            if (drain.acceptPostWakeGuard(
                    PrivateAvmExperimentPolicy.javaAdmissionAllowed(
                            false, guard.state, guard.observedAt, now),
                    guard.observedAt, now)) {
                try {
                    long createdAt = CameraAdmissionSignals.renewLease(this, folder);
                    writeAtomic(folder, "drive-lease", System.currentTimeMillis() + "\n");
                    if (drain.acceptPostWakeLease(createdAt)) {
                        noteSleep("wake_admitted", now, displayEvidence.sinceWake(now));
                    }
                } catch (Exception ignored) {}
            }
            // The gate may have opened during this tick's wake admission, in which case the tick
            // continues normally.
            if (!drain.blocksCapture()) return false;
        }
        // While an awake head unit still drains with no readable bridge, the helper is restarted
        // so the drain can observe its workers retiring.
        if (drain.interactive() && drain.draining() && state == null) ensureHelper();
        LiveSurfaceView.quiesceAll();
        status = drain.draining() ? "SAVING" : drain.interactive()
                ? "CAMERA WAKING" : "SLEEPING";
        return true;
    }

    /**
     * Runs each tick while the fault gate is paused. It clears the loop flags, keeps a stop marker
     * in place and retires previews, then records worker retirement under the recovery locks and
     * advances health recovery.
     */
    private void pollCameraFault(State state) {
        ensureHelper();
        preparing = false;
        recording = false;
        requestStop("camera_fault");
        boolean quiesced = LiveSurfaceView.quiesceAll();
        CameraFaultGate.noteInterruptedRecordingRetired(this, quiesced);
        CameraFaultGate.noteReacquireRetired(this, quiesced);
        if (quiesced) {
            try (CaptureLocks ignored = CaptureLocks.acquireForRecovery(this)) {
                if (ignored != null) {
                    long session = CameraFaultGate.faultSession(this);
                    // Detailed media-worker retirement is reported only when the snapshot belongs
                    // to the faulted session; otherwise only the session is reported.
                    if (state != null && state.session == session) {
                        CameraFaultGate.noteWorkersRetired(
                                this, session, state.mediaWorkersRetired(), state.cameras,
                                state.failureCamera, state.failureMask);
                    } else CameraFaultGate.noteWorkersRetired(this, session);
                }
            } catch (Exception ignored) {}
        }
        // Health recovery receives whether surfaces quiesced and whether recovery is eligible, and
        // the status text comes from the same inputs.
        CameraHealthRecovery.poll(this, quiesced,
                quiesced && cameraRecoveryEligible(this));
        String recoveryStatus = CameraFaultGate.interruptedRecoveryStatus(
                this, SystemClock.elapsedRealtime());
        status = RecordingStatusText.recoveryStatus(CameraHealthRecovery.busy(), quiesced
                && cameraRecoveryEligible(this), recoveryStatus, yieldingForAvm());
    }

    /**
     * Gathers a full snapshot of bridge, selection, guard and gate flags while the capture locks
     * are held. Any failure, missing lock or missing state returns false, which makes tick write a
     * storage stop marker.
     */
    private boolean mayWaitForStorageHandoff() {
        if (folder == null) return false;
        try (CaptureLocks ignored = CaptureLocks.acquire(this)) {
            if (ignored == null) return false;
            State state = readState();
            if (state == null) return false;
            int[] selected = RecordingCameras.get(this);
            CameraGuardObservation guard = avmObservation;
            CameraHandoffSettlePolicy.StorageWait wait = new CameraHandoffSettlePolicy.StorageWait();
            wait.checking = true;
            wait.locksHeld = true;
            wait.now = SystemClock.elapsedRealtime();
            wait.updated = state.updatedElapsed;
            wait.elapsed = SystemClock.elapsedRealtime();
            wait.handoffAt = priorityHandoffAt;
            wait.session = state.session;
            wait.expectedSession = lastPriorityHandoffSession;
            wait.failure = state.failure;
            wait.state = state.state;
            wait.busy = state.busy;
            wait.ownersRetired = state.ownersRetired;
            wait.ready = state.ready;
            wait.dual = state.dual;
            wait.frontExit = state.frontExit;
            wait.rearExit = state.rearExit;
            wait.camera = state.camera;
            wait.secondCamera = state.secondCamera;
            wait.selectedFirst = selected[0];
            // A single selected camera leaves the second slot at -1.
            wait.selectedSecond = selected.length == 2 ? selected[1] : -1;
            wait.pending = requestPending;
            wait.preparing = preparing;
            wait.health = CameraHealthRecovery.busy();
            // Checks for the stop marker without following a symbolic link.
            wait.stopExists = !Files.notExists(new File(folder, "stop-request").toPath(),
                    LinkOption.NOFOLLOW_LINKS);
            wait.enabled = serviceAlive && shouldOwnCamera(this)
                    && SharkSightLicense.active(this);
            wait.updatePaused = SharkSightUpdater.paused(this);
            wait.guardClear = !yieldingForAvm() && guard.clearAt(wait.elapsed);
            wait.sentry = SentryService.isArmed(this) || CameraCoordinator.reserved();
            wait.faultPaused = CameraFaultGate.paused(this);
            return CameraHandoffSettlePolicy.mayWaitForStorage(wait);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Keeps directory and metadata work off the loop that owns camera truth. */
    private void queueClipMaintenance() {
        // Only the caller that flips the flag from false to true submits a task; the others
        // return, since the queued run will see their changes.
        if (!clipMaintenanceQueued.compareAndSet(false, true)) return;
        try {
            clipWorker.execute(() -> {
                try { ClipLibrary.reconcile(this); }
                finally { clipMaintenanceQueued.set(false); }
            });
        } catch (RejectedExecutionException ignored) {
            // Once the executor is shut down the flag is reset so it does not stay set.
            clipMaintenanceQueued.set(false);
        }
    }

    /**
     * A bridge updated within 3 s and not offline needs nothing. Otherwise a living helper is
     * asked to stop capture, and RecoveryPolicy decides whether to wait (0), terminate it (1) or
     * force-kill it (2). A new helper is spawned only when none exists or the previous one has
     * exited.
     */
    private void ensureHelper() {
        State snapshot = observed;
        if (snapshot != null && BridgeClock.fresh(snapshot.boot, serviceBoot,
                snapshot.updatedElapsed, SystemClock.elapsedRealtime(), 3_000L)
                && !"offline".equals(bridgeState)) return;
        if (helper != null) {
            try {
                if (helper.isAlive()) {
                    // A stale bridge while capture is busy gets only a stop marker, never a
                    // process restart.
                    if (captureBusy()) {
                        status = "RECOVERING CAMERA";
                        requestStop("bridge_recovery");
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();
                    int action = RecoveryPolicy.action(
                            true, now, lastHealthyElapsed, recoverySince);
                    if (action == 0) return;
                    status = "RECOVERING CAMERA";
                    requestStop("bridge_recovery");
                    if (action == 1) {
                        recoverySince = now;
                        helper.destroy();
                    } else if (action == 2) helper.destroyForcibly();
                    return;
                }
            } catch (Exception ignored) {}
        }
        long now = SystemClock.elapsedRealtime();
        // Spawn attempts are spaced at least 2.5 s apart, including attempts that found no
        // executable.
        if (lastHelperAttemptElapsed >= 0L && now - lastHelperAttemptElapsed < 2_500L) return;
        lastHelperAttemptElapsed = now;
        try {
            String nativeDir = getApplicationInfo().nativeLibraryDir;
            File exe = new File(nativeDir, "libsharkeye_capture.so");
            if (!exe.isFile()) return;
            // The packaged shared object is started through the system 64-bit linker in dual-serve
            // mode, with the boot id and library path in its environment.
            ProcessBuilder builder = new ProcessBuilder("/system/bin/linker64",
                    exe.getAbsolutePath(), "--serve-dual");
            CameraAdmissionSignals.bind(this, builder);
            builder.environment().put("SHARK_CAMERA_BOOT", String.valueOf(CameraBoot.read(this)));
            // Standard error is merged into standard output so one reader thread drains both.
            // Continuous reading also keeps the helper from blocking on a full output pipe.
            builder.redirectErrorStream(true);
            builder.environment().put("LD_LIBRARY_PATH", nativeDir);
            helper = builder.start();
            lastHealthyElapsed = SystemClock.elapsedRealtime();
            recoverySince = 0L;
            Process process = helper;
            // Reads until the helper closes its output. Only lines the evidence reader turns into
            // admission records are journaled, as native admission denials.
            new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()))) {
                    CameraAdmissionEvidence.Reader evidence =
                            new CameraAdmissionEvidence.Reader();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        CameraAdmissionEvidence.Record admission = evidence.accept(line);
                        if (admission == null) continue;
                        try {
                            org.json.JSONObject bridge = new org.json.JSONObject()
                                    .put("session_id", admission.session)
                                    .put("camera", admission.camera)
                                    .put("second_camera", admission.second);
                            CameraDiagnosticJournal.note(DriveLoopService.this,
                                    "recorder_state", new org.json.JSONObject()
                                            .put("trigger", "native_admission_denied")
                                            .put("camera", admission.camera)
                                            .put("status", admission.status)
                                            .put("bridge", bridge));
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }, "SharkSight-helper-drain").start();
        } catch (Exception ignored) {}
    }

    /**
     * Deletes any stop marker under the marker lock, then sets the pending fields before writing
     * the request, so observe can match the session as soon as the bridge answers. If any step
     * fails, the pending state is rolled back and preparation takes the failed event.
     */
    private void requestRecord() {
        try {
            // Only the first selected camera goes into the request; the selection mode is passed
            // separately.
            int camera = RecordingCameras.get(this)[0];
            long sequence = System.currentTimeMillis();
            long requestedAt = SystemClock.elapsedRealtime();
            synchronized (STOP_MARKER_LOCK) {
                new File(folder, "stop-request").delete();
            }
            String command = RecordingQuality.request(sequence,
                    camera, RecordingCameras.requestMode(this),
                    LOOP_SECONDS, RecordingQuality.mode(this));
            pendingSequence = sequence;
            pendingRequestedElapsed = requestedAt;
            requestPending = true;
            lastStopTrigger = "";
            writeAtomic(folder, "record-request", command);
            lastRecordRequestElapsed = requestedAt;
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.REQUEST_PUBLISHED);
            SharkSightDiagnostics.note(this, "record_requested");
        } catch (Exception ignored) {
            requestPending = false;
            pendingRequestedElapsed = -1L;
            preparing = CapturePreparationPolicy.next(preparing,
                    CapturePreparationPolicy.Event.REQUEST_FAILED);
        }
    }

    /** Writes the stop marker and journals each new trigger once. */
    private void requestStop(String trigger) {
        // Without a recovered folder there is nowhere to write the marker, so nothing is journaled
        // either.
        if (folder == null) return;
        String label = safeStopTrigger(trigger);
        boolean published = false;
        try {
            synchronized (STOP_MARKER_LOCK) {
                writeAtomic(folder, "stop-request", label + "\n");
                published = true;
            }
        } catch (Exception ignored) {}
        // A label is journaled only when the marker was written and differs from the last
        // journaled label.
        if (published && !label.equals(lastStopTrigger)) {
            lastStopTrigger = label;
            try {
                CameraDiagnosticJournal.note(this, "recording_stop_requested",
                        new org.json.JSONObject().put("trigger", label)
                                .put("source", policyStopSource(label)));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Removes a leftover stop marker while recording is disabled, so live preview can proceed.
     * Cheap checks run first, then every condition is re-read under the capture locks. Returns
     * true when no marker remains, and false when any condition fails or an error occurs.
     */
    private boolean retirePausedLiveStop(State state, long now) {
        if (folder == null) return false;
        boolean helperQuiescent = !CameraHealthRecovery.busy()
                && !requestPending && !preparing && !CameraFaultGate.paused(this)
                && !SharkSightUpdater.paused(this) && !yieldingForAvm()
                && !SentryService.isArmed(this) && !CameraCoordinator.reserved()
                && headUnitSleepBlockReason().length() == 0;
        boolean bridgeClean = state != null && PausedLiveHandoffPolicy.cleanTerminal(
                fresh(state), state.state, state.busy, state.ready, state.ownersRetired,
                state.session, state.failure, state.cameras, state.workerExit,
                state.workerSignal, state.workerStrict);
        boolean quietPublished = RawPreviewAdmission.clear(folder, serviceBoot, now);
        // Cheap checks first; everything is then re-read while the capture
        // locks are held.
        if (shouldOwnCamera(this) || !helperQuiescent || !quietPublished
                || !bridgeClean) return false;
        try (CaptureLocks locks = CaptureLocks.acquire(this)) {
            if (locks == null) return false;
            State fresh = readState();
            long authorityNow = SystemClock.elapsedRealtime();
            CameraGuardObservation guard = avmObservation;
            boolean freshQuiescent = !CameraHealthRecovery.busy()
                    && !requestPending && !preparing
                    && !CameraFaultGate.paused(this)
                    && !SharkSightUpdater.paused(this) && !yieldingForAvm()
                    && !SentryService.isArmed(this) && !CameraCoordinator.reserved()
                    && headUnitSleepBlockReason().length() == 0
                    && guard.clearAt(authorityNow);
            boolean freshClean = fresh != null && PausedLiveHandoffPolicy.cleanTerminal(
                    fresh(fresh), fresh.state, fresh.busy, fresh.ready,
                    fresh.ownersRetired, fresh.session, fresh.failure, fresh.cameras,
                    fresh.workerExit, fresh.workerSignal, fresh.workerStrict);
            boolean freshQuiet = RawPreviewAdmission.clear(folder, serviceBoot, authorityNow);
            if (!PausedLiveHandoffPolicy.mayRetire(shouldOwnCamera(this), freshQuiescent,
                    freshQuiet, CaptureLocks.exclusiveAdmissionHeld(), freshClean)) {
                return false;
            }
            File marker = new File(folder, "stop-request");
            synchronized (STOP_MARKER_LOCK) {
                // The marker must be a regular file under 64 bytes whose content the policy
                // recognises. The deletion must also be confirmed by a second existence check
                // before it counts.
                if (Files.notExists(marker.toPath(), LinkOption.NOFOLLOW_LINKS)) return true;
                if (!Files.isRegularFile(marker.toPath(), LinkOption.NOFOLLOW_LINKS)
                        || Files.size(marker.toPath()) >= 64L) return false;
                if (!PausedLiveHandoffPolicy.marker(new String(
                        Files.readAllBytes(marker.toPath()), StandardCharsets.US_ASCII))
                        || !marker.delete()
                        || !Files.notExists(marker.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    return false;
                }
            }
            // Noted only after the stale stop marker has been removed.
            SharkSightDiagnostics.note(this, "paused_live_stop_retired");
            // Previews are told admission changed only after the marker is gone.
            LiveSurfaceView.admissionChanged();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Parses bridge-state.json; null when missing, stale or inconsistent. */
    private State readState() {
        // Any read or parse error returns null, which the loop treats like a missing bridge.
        try {
            File file = new File(folder, "bridge-state.json");
            if (!file.isFile()) return null;
            String content = new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8);
            org.json.JSONObject json = new org.json.JSONObject(content);
            long updated = BridgeClock.integer(json, "updated_ms");
            // A missing or non-positive updated_ms, or a timestamp that BridgeClock rejects for
            // this boot within 3,500 ms, discards the whole file.
            if (updated <= 0L || !BridgeClock.valid(
                    json, serviceBoot, SystemClock.elapsedRealtime(), 3_500L)) return null;
            State parsed = new State();
            parsed.diagnostic = CameraDiagnosticData.bridge(json);
            parsed.failure = json.optString("failure_reason", "");
            parsed.updated = updated;
            parsed.updatedElapsed = BridgeClock.integer(json, "updated_elapsed_ms");
            parsed.boot = (int) BridgeClock.integer(json, "boot_id");
            parsed.state = json.optString("state", "offline");
            parsed.camera = json.optInt("camera", 8);
            parsed.secondCamera = json.optInt("second_camera", 5);
            parsed.session = json.optLong("session_id", 0L);
            // A missing busy field defaults to busy, so an incomplete state never looks idle to
            // the ownership checks.
            parsed.busy = json.optBoolean("busy", true);
            parsed.ready = json.optBoolean("ready", false);
            parsed.dual = json.optBoolean("dual", true);
            // camera_count defaults to 2 when dual and 1 otherwise, and must lie between 0 and 4.
            int parsedCount = json.optInt("camera_count", parsed.dual ? 2 : 1);
            if (parsedCount < 0 || parsedCount > 4) return null;
            org.json.JSONArray exactCameras = json.optJSONArray("cameras");
            // An explicit cameras array must match the count exactly and may hold only the ids 4,
            // 5, 8 and 9, each at most once; for example [8, 8] rejects the file.
            if (exactCameras != null) {
                if (exactCameras.length() != parsedCount) return null;
                parsed.cameras = new int[parsedCount];
                for (int index = 0; index < parsedCount; index += 1) {
                    parsed.cameras[index] = exactCameras.optInt(index, -1);
                    if (parsed.cameras[index] != 4 && parsed.cameras[index] != 5
                            && parsed.cameras[index] != 8
                            && parsed.cameras[index] != 9) return null;
                    for (int previous = 0; previous < index; previous += 1) {
                        if (parsed.cameras[previous] == parsed.cameras[index]) return null;
                    }
                }
            } else {
                parsed.cameras = parsed.dual
                        ? new int[] {parsed.camera, parsed.secondCamera}
                        : new int[] {parsed.camera};
            }
            // camera, secondCamera and dual are re-derived from the final array so every field
            // agrees; an empty array leaves secondCamera at -1.
            parsed.cameraCount = parsed.cameras.length;
            parsed.dual = parsed.cameraCount > 1;
            parsed.camera = parsed.cameraCount > 0 ? parsed.cameras[0] : 8;
            parsed.secondCamera = parsed.cameraCount > 1 ? parsed.cameras[1] : -1;
            parsed.ownersRetired = json.optBoolean("owners_retired", false);
            parsed.frontExit = json.optInt("front_exit_code", -1);
            parsed.rearExit = json.optInt("rear_exit_code", -1);
            parsed.frontSignal = json.optInt("front_signal", -1);
            parsed.rearSignal = json.optInt("rear_signal", -1);
            parsed.frontStrict = json.optBoolean("front_strict_release", false);
            parsed.rearStrict = json.optBoolean("rear_strict_release", false);
            parsed.failureCamera = json.optInt("failure_camera", -1);
            parsed.failureMask = json.optInt("failure_mask", 0);
            parsed.frontEncoderStage = json.optInt("front_encoder_stage", 0);
            parsed.rearEncoderStage = json.optInt("rear_encoder_stage", 0);
            parsed.frontTailSalvage = json.optInt("front_tail_salvage", 0);
            parsed.rearTailSalvage = json.optInt("rear_tail_salvage", 0);
            parsed.frontAge = json.optLong("front_frame_age_ms", -1L);
            parsed.rearAge = json.optLong("rear_frame_age_ms", -1L);
            parsed.frontSamples = json.optLong("front_samples", 0L);
            parsed.rearSamples = json.optLong("rear_samples", 0L);
            parsed.started = json.optLong("started_ms", 0L);
            parsed.clip = json.optString("clip", "");
            org.json.JSONArray names = json.optJSONArray("clips");
            // At least one clip slot always exists. Without a clips array, the single clip field
            // fills slot 0 and the other slots are empty names.
            parsed.clips = new String[Math.max(1, parsed.cameraCount)];
            if (names == null) {
                Arrays.fill(parsed.clips, "");
                parsed.clips[0] = parsed.clip;
            } else {
                for (int index = 0; index < parsed.clips.length; index += 1) {
                    parsed.clips[index] = names.optString(index, "");
                }
            }
            parsed.workerExit = new int[parsed.cameraCount];
            parsed.workerSignal = new int[parsed.cameraCount];
            parsed.workerStrict = new boolean[parsed.cameraCount];
            parsed.workerEncoderStage = new int[parsed.cameraCount];
            parsed.workerSamples = new long[parsed.cameraCount];
            parsed.workerAge = new long[parsed.cameraCount];
            Arrays.fill(parsed.workerExit, -1);
            Arrays.fill(parsed.workerSignal, -1);
            Arrays.fill(parsed.workerAge, -1L);
            org.json.JSONArray workers = json.optJSONArray("workers");
            // Per-worker entries are used only when there is one per camera, in the same order; an
            // entry naming a different camera rejects the file.
            if (workers != null && workers.length() == parsed.cameraCount) {
                for (int index = 0; index < parsed.cameraCount; index += 1) {
                    org.json.JSONObject worker = workers.optJSONObject(index);
                    if (worker == null || worker.optInt("camera", -1)
                            != parsed.cameras[index]) return null;
                    parsed.workerExit[index] = worker.optInt("exit_code", -1);
                    parsed.workerSignal[index] = worker.optInt("signal", -1);
                    parsed.workerStrict[index] = worker.optBoolean("strict_release", false);
                    parsed.workerEncoderStage[index] =
                            worker.optInt("encoder_stage", 0);
                    parsed.workerSamples[index] = worker.optLong("samples", 0L);
                    parsed.workerAge[index] = worker.optLong("frame_age_ms", -1L);
                }
            } else if (parsed.cameraCount > 0) {
                parsed.workerExit[0] = parsed.frontExit;
                parsed.workerSignal[0] = parsed.frontSignal;
                parsed.workerStrict[0] = parsed.frontStrict;
                parsed.workerEncoderStage[0] = parsed.frontEncoderStage;
                parsed.workerSamples[0] = parsed.frontSamples;
                parsed.workerAge[0] = parsed.frontAge;
                if (parsed.cameraCount > 1) {
                    parsed.workerExit[1] = parsed.rearExit;
                    parsed.workerSignal[1] = parsed.rearSignal;
                    parsed.workerStrict[1] = parsed.rearStrict;
                    parsed.workerEncoderStage[1] = parsed.rearEncoderStage;
                    parsed.workerSamples[1] = parsed.rearSamples;
                    parsed.workerAge[1] = parsed.rearAge;
                }
            }
            parsed.sessionRemaining = json.optInt("session_remaining_seconds", 0);
            return parsed;
        } catch (Exception malformedDuringRotation) {}
        return null;
    }

    private static void writeAtomic(File directory, String name, String value) throws Exception {
        CameraSignalFiles.writeAtomic(directory, name, value);
    }

    /**
     * Maps the factory-camera guard state to the native encoding and writes it with this boot id
     * and the observation time; write failures are ignored.
     */
    private static void publishPrivateRecordingGuard(
            File directory, int avm, long observedAt) {
        int nativeState = PrivateAvmExperimentPolicy.nativeRecordingGuardState(avm);
        try {
            writeAtomic(directory, "recording-guard-v2", CameraAdmissionSignals.record(
                    serviceBoot, nativeState, observedAt));
        } catch (Exception ignored) {}
    }

    /**
     * The sample is marked healthy only when the service is alive and recording, shows the
     * RECORDING status, has a fresh bridge and has no fault pause.
     */
    private void diagnosticSample() {
        try {
            State snapshot = observed;
            CameraDiagnosticJournal.sample(this, snapshot == null
                    ? new org.json.JSONObject() : snapshot.diagnostic, status, avmState,
                    serviceAlive && recording && "RECORDING".equals(status)
                        && fresh(snapshot) && !CameraFaultGate.paused(this));
        } catch (Exception ignored) {}
    }

    /**
     * Closes the overlay while the preference is off. Otherwise it adds the snapshot's age to each
     * known worker frame age: a worker age of 200 ms in a snapshot 1,000 ms old becomes 1,200 ms,
     * while unknown ages (negative) stay as they are.
     */
    private void updateStatusOverlay() {
        RecordingStatusOverlay overlay = statusOverlay;
        if (overlay == null) return;
        if (!statusOverlayEnabled(this)) {
            overlay.close();
            return;
        }
        State snapshot = observed;
        long age = snapshot == null ? Long.MAX_VALUE : BridgeClock.age(
                snapshot.boot, serviceBoot, snapshot.updatedElapsed,
                SystemClock.elapsedRealtime());
        CameraGuardObservation guard = avmObservation;
        long clock = SystemClock.elapsedRealtime();
        long[] ages = snapshot == null ? null : snapshot.workerAge.clone();
        if (ages != null) for (int index = 0; index < ages.length; index++) {
            if (ages[index] >= 0L) ages[index] += age;
        }
        overlay.update(RecordingIndicatorPolicy.label(
                shouldOwnCamera(this), status, fresh(snapshot),
                snapshot != null && snapshot.busy,
                snapshot != null && snapshot.ready, ages, guard.clearAt(clock),
                PrivateAvmExperimentPolicy.suppressOverlay(clock, overlayAvmLaunchUntil)));
    }

    /**
     * Stops the loop before closing the folder and storage resources, deletes the native guard
     * file, and writes a stop marker only if capture is still busy. serviceAlive is cleared last
     * so static recovery checks fail once teardown is done.
     */
    @Override public void onDestroy() {
        CameraHealthRecovery.cancel();
        if (startupWake != null) startupWake.close();
        if (statusOverlay != null) {
            statusOverlay.close();
            statusOverlay = null;
        }
        handler.removeCallbacks(loop);
        if (folderRecovery != null) folderRecovery.close();
        // StorageAdmission receives the quota worker, so the executor is shut down directly only
        // when admission was never created.
        if (admission != null) admission.close();
        else quotaWorker.shutdownNow();
        clipWorker.shutdownNow();
        if (impact != null) impact.stop();
        if (overlays != null) overlays.stop();
        if (guard != null) {
            try { guard.close(); } catch (Exception ignored) {}
        }
        if (folder != null) {
            new File(folder, "recording-guard-v2").delete();
        }
        if (captureBusy()) requestStop("service_destroy");
        HeadUnitSleepDrain drain = sleepDrain;
        if (drain != null) {
            drain.close();
            // Clears the static drain only if it still refers to this instance's drain, leaving
            // one set by a newer instance in place.
            if (DriveLoopService.sleepDrain == drain) {
                DriveLoopService.sleepDrain = null;
            }
        }
        preparing = CapturePreparationPolicy.next(preparing,
                CapturePreparationPolicy.Event.SERVICE_DESTROYED);
        SharkSightDiagnostics.note(this, "service_destroy_requested");
        serviceAlive = false;
        storageRecoveryHandoff = false;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic types are erased, so the cast does nothing at run time and the original checked
        // exception is thrown unchanged. The RuntimeException return type lets callers write
        // "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Mutable snapshot filled only by readState. The per-worker arrays are indexed by slot and
     * line up with cameras.
     */
    private static final class State {
        long updated;
        String state;
        int camera, secondCamera, boot;
        long session;
        boolean busy, ready, ownersRetired, dual, frontStrict,
                rearStrict;
        int cameraCount, frontExit, rearExit,
                frontSignal, rearSignal, failureCamera, failureMask;
        int frontEncoderStage, rearEncoderStage;
        int frontTailSalvage, rearTailSalvage;
        int[] cameras, workerExit, workerSignal, workerEncoderStage;
        boolean[] workerStrict;
        long frontAge, rearAge;
        long frontSamples, rearSamples;
        long[] workerSamples, workerAge;
        long started;
        int sessionRemaining;
        long updatedElapsed;
        String failure, clip;
        String[] clips;
        JSONObject diagnostic;

        boolean releaseWorkersRetired() {
            // True for a release-failure error with retired owners and a positive session, where
            // every present worker has exited and one reported exit code 6.
            return ownersRetired && !busy && !ready && "error".equals(state)
                    && "camera_release_failed".equals(failure) && session > 0L
                    && frontExit >= 0 && (!dual || rearExit >= 0)
                    && (frontExit == 6 || rearExit == 6);
        }

        /** True when every worker exited cleanly after a media fault it owns. */
        boolean mediaWorkersRetired() {
            if (cameraCount < 1 || cameraCount > 4) return false;
            // One bit per camera slot; for example, two cameras give 0b11.
            int owned = (1 << cameraCount) - 1;
            boolean failed = "encoded_progress_stalled".equals(failure)
                    || "recording_save_failed".equals(failure);
            boolean clean = true;
            boolean causeOwned = false;
            for (int slot = 0; slot < cameraCount; slot += 1) {
                clean &= workerExit[slot] >= 0 && workerSignal[slot] == 0
                        && workerStrict[slot];
                // For a save failure, each slot named in the mask must also have exited with code
                // 8 after its encoder reached a positive stage.
                if ("recording_save_failed".equals(failure)
                        && (failureMask & (1 << slot)) != 0) {
                    clean &= workerExit[slot] == 8 && workerEncoderStage[slot] > 0;
                }
                causeOwned |= failureCamera == cameras[slot]
                        && (failureMask & (1 << slot)) != 0;
            }
            // The mask must be non-empty and lie within the owned slots, and the failing camera
            // must sit in a masked slot. For example, with two cameras a mask of 4 is rejected.
            return ownersRetired && !busy && !ready && "error".equals(state)
                    && failed && clean && session > 0L
                    && (failureMask & owned) != 0
                    && (failureMask & ~owned) == 0 && causeOwned;
        }
    }
}
