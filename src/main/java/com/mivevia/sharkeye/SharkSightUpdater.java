/*
 * Keeps the app current from its update service. autoCheck asks the service off the main thread,
 * at most once per interval, and keeps a newer release as the pending prompt, which the resumed
 * screen shows. Install takes the capture locks for the update, writes the replacement marker,
 * asks the recording loop to stop and waits until it has released the cameras, downloads and
 * verifies the package, checks its signers, writes the install receipt and hands the package to
 * the system PackageInstaller; any failure cancels the marker. paused reports an install that
 * holds the cameras, and after the restart on the new version the replacement is verified. Each
 * step is noted as an OTA milestone in the diagnostic journal and queued for the diagnostics
 * server.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Keeps the app current from an update service. autoCheck starts a background thread that checks
 * the service when due and, once per process, verifies that an earlier install took effect. A
 * newer release is held in the shared release field and offered as a dialog on the resumed
 * activity, which onResume and onPause track in host. INSTALL starts install on its own thread. It
 * takes the capture locks, writes the replacement marker, stops the recording loop and waits for
 * the cameras, then downloads, verifies and signer-checks the package, stores a receipt and
 * commits a PackageInstaller session. installerResult then launches the confirmation or abandons
 * the attempt. paused reads the marker, the receipt and the confirmation window to decide whether
 * an update holds the cameras.
 */
final class SharkSightUpdater {
    /**
     * The check request appends the action and the installed version code to this address.
     */
    private static final String SERVICE = "https://updates.example/functions/v1/sharksight-updates";
    /**
     * The action of the installer's result broadcast. The intent is limited to this package, and
     * the receiver is registered as not exported.
     */
    private static final String RESULT = "com.mivevia.sharkeye.OTA_INSTALL_RESULT";
    /**
     * Preferences key for the wall-clock time, in milliseconds, at which the last automatic check
     * started.
     */
    private static final String LAST_CHECK = "ota_last_check_ms";
    /** Automatic checks run at most once in this many wall-clock milliseconds. */
    private static final long CHECK_INTERVAL_MS = 30L * 60L * 1_000L;
    /** Polls of 250 ms, 30 s in all, for the recording loop to release the cameras. */
    private static final int READY_POLLS = 120;
    /**
     * Dialogs are built and shown only through this handler on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Gives OtaReceiptClock.captureAfter its wall and elapsed clocks and a 10 ms sleep.
     */
    private static final OtaReceiptClock.Source CLOCK = new OtaReceiptClock.Source() {
        @Override public long wall() { return System.currentTimeMillis(); }
        @Override public long elapsed() { return SystemClock.elapsedRealtime(); }
        @Override public void pause() throws Exception { Thread.sleep(10L); }
    };
    /**
     * checking is true while a check thread runs, and installing from the INSTALL tap until
     * install ends. restartChecked makes verifyReplacement run once per process, and listening
     * stops a second receiver from being registered.
     */
    private static volatile boolean checking, installing, restartChecked, listening;
    /** The service's description of a newer release, while one is pending. */
    private static volatile JSONObject release;
    /**
     * The resumed activity, or null while paused. offer shows nothing on any other activity.
     */
    private static volatile Activity host;
    /**
     * Identity of the current install's replacement marker, which installerResult uses to cancel
     * it when the installer fails.
     */
    private static volatile String replacement;
    /**
     * installed caches the version code and is -1 until read. laterUntil is the wall time before
     * which LATER holds the prompt back.
     */
    private static volatile long installed = -1L, laterUntil;
    /**
     * Read and written only on the main thread, so it is not volatile.
     */
    private static AlertDialog prompt;

    private SharkSightUpdater() {}

    static void autoCheck(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        long now = System.currentTimeMillis();
        // True only on the first call in this process, since the synchronized block sets
        // restartChecked right after.
        boolean verify = !restartChecked;
        final boolean due;
        // The lock stops two calls from both starting a check. LAST_CHECK is written when the
        // check starts, so a failing check still waits a full interval before it is retried.
        synchronized (SharkSightUpdater.class) {
            due = !checking && UpdatePolicy.retryDue(now, prefs.getLong(LAST_CHECK, 0L),
                    CHECK_INTERVAL_MS);
            if (!due && !verify) return;
            restartChecked = true;
            if (due) {
                checking = true;
                prefs.edit().putLong(LAST_CHECK, now).apply();
            }
        }
        new Thread(() -> {
            if (verify) verifyReplacement(app);
            if (due) check(app);
        }, "SharkSight-update").start();
    }

    static void onResume(Activity activity) {
        host = activity;
        // Posting lets resume finish before the dialog is built. This call is not quiet, so a
        // deferral is logged.
        if (release != null) MAIN.post(() -> offer(activity, false));
    }

    static void onPause(Activity activity) {
        host = null;
        // Dismissal also clears prompt through its dismiss listener; clearing it here covers a
        // prompt that was never shown.
        if (prompt != null) prompt.dismiss();
        prompt = null;
    }

    /**
     * Both conditions come from the marker files of the current boot. Only after them do the
     * in-process flag, the receipt and the confirmation window count.
     */
    static boolean paused(Context context) {
        int boot = CameraBoot.read(context);
        // Only the update marker of this boot counts; a marker of an earlier boot or the
        // recording markers never pause for an update.
        if (!CameraFaultFiles.updatePending(context)
                || CameraFaultFiles.replacementSourceSnapshotWithTime(context, boot) == null)
            return false;
        // An install in progress holds the cameras as long as this boot's marker exists.
        if (installing) return true;
        SharedPreferences prefs = prefs(context);
        long wall = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime();
        JSONObject receipt = OtaInstallReceipt.read(prefs.getString(OtaInstallReceipt.KEY, null),
                boot, wall, elapsed);
        String window = prefs.getString(OtaConfirmationWindow.KEY, null);
        // The receipt holds the cameras until the new version runs, and once the confirmation is
        // shown only while its window lasts.
        return receipt != null && receipt.optLong("serverCode") != installedCode(context)
                && (window == null
                || OtaConfirmationWindow.active(window, receipt, boot, wall, elapsed));
    }

    /**
     * If the version cannot be read, the code sent is -1.
     */
    private static void check(Context app) {
        try {
            long code = installedCode(app);
            JSONObject reply;
            try (InputStream in = open(SERVICE + "?action=check&code=" + code)) {
                reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            OtaCheckDecision decision = OtaCheckDecision.from(reply, code);
            // A reply that is not newer clears any release still pending, so a stale prompt is not
            // shown.
            release = decision.newerRelease ? reply : null;
            milestone(app, "ota_auto_check_complete", decision.evidence(null));
        } catch (Exception failure) {
            milestone(app, "ota_auto_check_failed", null);
        } finally {
            // Cleared on success and failure alike, so the next due autoCheck can start a new
            // check.
            checking = false;
        }
        // Offered to whichever activity is resumed when the post runs, not the one that started
        // the check.
        MAIN.post(() -> {
            Activity screen = host;
            if (screen != null) offer(screen, false);
        });
    }

    /** Shows the prompt on the resumed screen or notes why not; quiet retries while unfocused. */
    private static void offer(Activity activity, boolean quiet) {
        // Read once, so a release replaced during this call is not mixed with the previous one.
        JSONObject next = release;
        // Does nothing when the activity is not the resumed host, a prompt is already up, or
        // nothing is pending.
        if (activity != host || prompt != null || next == null) return;
        try {
            long now = System.currentTimeMillis(), code = installedCode(activity);
            long version = next.getLong("versionCode");
            boolean paused = paused(activity);
            // An empty reason means the observation allows the prompt. Any refusal from
            // promptAllowed afterwards is reported as "updater_busy".
            String reason = OtaPromptObservation.deferred(true, activity.hasWindowFocus(),
                    DriveLoopService.yieldingForAvm(), SentryService.isArmed(activity), paused,
                    checking, now, laterUntil);
            if (reason.isEmpty() && !UpdatePolicy.promptAllowed(true, code > 0,
                    DriveLoopService.isRecording(), DriveLoopService.captureBusy(), installing,
                    paused, wifi(activity), code, version, now, laterUntil))
                reason = "updater_busy";
            JSONObject details = new JSONObject().put("currentCode", code)
                    .put("serverCode", version);
            // Without focus the offer is retried every 500 ms. Only the first, non-quiet call logs
            // the deferral, and quiet retries stop once the activity is no longer host.
            if ("window_unfocused".equals(reason)) {
                MAIN.postDelayed(() -> offer(activity, true), 500L);
                if (quiet) return;
            }
            if (!reason.isEmpty()) {
                milestone(activity, "ota_prompt_deferred",
                        details.put("reason", reason));
                return;
            }
            Context app = activity.getApplicationContext();
            prompt = new AlertDialog.Builder(activity)
                    .setTitle("Update " + next.getString("versionName"))
                    .setMessage(next.getString("notes"))
                    .setPositiveButton("INSTALL", (dialog, which) -> {
                        // Ignores a second tap while an install runs. The flag is set on the main
                        // thread before the install thread starts.
                        if (installing) return;
                        installing = true;
                        new Thread(() -> install(app, next), "SharkSight-install").start();
                    })
                    .setNegativeButton("LATER",
                            (dialog, which) -> laterUntil = System.currentTimeMillis() + 60_000L)
                    .setOnDismissListener(dialog -> prompt = null)
                    .show();
            milestone(activity, "ota_prompt_shown", details);
        } catch (Exception ignored) {}
    }

    /**
     * reason names the stage for the failure milestone: validation reports install_error, the
     * marker step camera_guard, the wait for the loop updater_busy, and download and install
     * install_error.
     */
    private static void install(Context app, JSONObject next) {
        int boot = CameraBoot.read(app);
        String reason = "install_error", identity = null;
        JSONObject details = new JSONObject();
        File apk = null;
        // The locks are closed when this block ends, after the session is committed or a step
        // fails. A null lock object leaves source null and fails at camera_guard.
        try (CaptureLocks locks = CaptureLocks.acquireForUpdate(app)) {
            long code = next.getLong("versionCode"), size = next.getLong("size");
            String sha = next.getString("sha256"), url = next.getString("apkUrl");
            details.put("serverCode", code).put("targetSha256", sha);
            UpdatePolicy.validate(next.getString("packageName"), code, installedCode(app), size,
                    sha, url);
            reason = "camera_guard";
            CameraFaultFiles.ReplacementSourceSnapshot source = locks == null ? null
                    : CameraFaultFiles.prepareReplacementSource(app, boot);
            if (source == null) throw new IOException("Cameras not available for the update");
            // Kept locally for abandon in the catch below, and in the shared field for
            // installerResult.
            identity = replacement = source.identity;
            DriveLoopService.requestStopNow(app, "update");
            reason = "updater_busy";
            // The marker's time is the request token the loop's update barrier tracks.
            for (int poll = 0; !DriveLoopService.updateReady(source.modified); poll++) {
                if (poll >= READY_POLLS) throw new IOException("Recording loop kept the cameras");
                Thread.sleep(250L);
            }
            reason = "install_error";
            // The file name is derived from the code and the hash. The finally block deletes the
            // file whether the install succeeds or fails.
            apk = new File(app.getFilesDir(), UpdatePolicy.verifiedFileName(code, sha));
            try (InputStream in = open(url)) {
                UpdatePolicy.receive(in, apk, size, sha);
            }
            milestone(app, "ota_download_verified", details);
            PackageManager pm = app.getPackageManager();
            // Compares the running package's signers with the archive's. A mismatch throws
            // SecurityException, which the catch below handles like any other failure.
            if (!UpdatePolicy.sameSigners(
                    signers(pm.getPackageInfo(app.getPackageName(),
                            PackageManager.GET_SIGNING_CERTIFICATES)),
                    signers(pm.getPackageArchiveInfo(apk.getPath(),
                            PackageManager.GET_SIGNING_CERTIFICATES))))
                throw new SecurityException("Update signed by another key");
            PackageInstaller installer = pm.getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(app.getPackageName());
            int session = installer.createSession(params);
            details.put("sessionId", session);
            // The receipt must postdate the marker for the replacement proof.
            long wall = OtaReceiptClock.captureAfter(source.modified, 2_000L, CLOCK);
            // commit writes synchronously, so the receipt is on disk before the package is handed
            // over. Dropping any old confirmation window makes paused rely on the receipt alone
            // until a new window is written.
            prefs(app).edit().putString(OtaInstallReceipt.KEY, OtaInstallReceipt.create(session,
                            code, sha, boot, wall, SystemClock.elapsedRealtime()).toString())
                    .remove(OtaConfirmationWindow.KEY).commit();
            // Registered before the session is committed, so the result broadcast cannot arrive
            // before the receiver exists.
            listen(app);
            try (PackageInstaller.Session writer = installer.openSession(session)) {
                try (OutputStream out = writer.openWrite("base.apk", 0, apk.length());
                     InputStream in = new FileInputStream(apk)) {
                    in.transferTo(out);
                    writer.fsync(out);
                }
                milestone(app, "ota_install_requested", details);
                // The session id serves as the request code. FLAG_MUTABLE lets the installer add
                // its status extras to the intent.
                writer.commit(PendingIntent.getBroadcast(app, session,
                        new Intent(RESULT).setPackage(app.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                        .getIntentSender());
            }
        } catch (Exception failure) {
            // Cancels this attempt's marker, if one was written, and the stored receipt. When the
            // failure came before the marker, identity is still null and only the preferences are
            // cleared.
            abandon(app, boot, identity);
            try {
                milestone(app, "ota_download_failed",
                        details.put("reason", reason));
            } catch (Exception ignored) {}
        } finally {
            // The package has already been copied into the session by this point, so the local
            // file is deleted in every case.
            installing = false;
            if (apk != null) apk.delete();
        }
    }

    /**
     * Synchronized together with listening, so the process registers at most one receiver.
     */
    private static synchronized void listen(Context app) {
        if (listening) return;
        listening = true;
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                installerResult(context, intent);
            }
        }, new IntentFilter(RESULT), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * A broadcast without a status counts as STATUS_FAILURE and is abandoned.
     */
    private static void installerResult(Context app, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        int boot = CameraBoot.read(app);
        try {
            JSONObject details = new JSONObject().put("statusCode", status)
                    .put("sessionId", intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
            // On success the receipt and marker stay, so paused keeps holding the cameras until
            // the new version runs. Any other final status abandons the attempt.
            if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                milestone(app, "ota_installer_result", details);
                if (status != PackageInstaller.STATUS_SUCCESS) abandon(app, boot, replacement);
                return;
            }
            milestone(app, "ota_installer_pending_user_action", details);
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            Activity screen = host;
            // The reason is empty only when the broadcast carries a confirmation intent and an
            // activity is resumed to launch it.
            String reason = OtaPromptObservation.installerDeferred(confirm != null,
                    screen == null ? "activity_not_ready" : "", false);
            if (reason.isEmpty()) try {
                long wall = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime();
                SharedPreferences prefs = prefs(app);
                JSONObject receipt = OtaInstallReceipt.read(
                        prefs.getString(OtaInstallReceipt.KEY, null), boot, wall, elapsed);
                // The window is written before the confirmation is launched. From then on paused
                // holds the cameras only while that window is active.
                prefs.edit().putString(OtaConfirmationWindow.KEY, OtaConfirmationWindow.create(
                        receipt, boot, wall, elapsed).toString()).commit();
                screen.startActivity(confirm);
                milestone(app, "ota_installer_confirmation_launch_requested",
                        details);
                return;
            } catch (Exception refused) {
                reason = OtaPromptObservation.installerDeferred(true, "", true);
            }
            abandon(app, boot, replacement);
            milestone(app, "ota_installer_deferred",
                    details.put("reason", reason));
        } catch (Exception ignored) {}
    }

    /** Runs once per process: a receipt whose target is now installed proves the replacement. */
    private static void verifyReplacement(Context app) {
        // Matches the running package against the receipt's target code and hash. A match records
        // the verified replacement with the receipt's session, boot and times, and any failure is
        // ignored.
        int boot = CameraBoot.read(app);
        JSONObject receipt = OtaInstallReceipt.read(prefs(app).getString(OtaInstallReceipt.KEY,
                null), boot, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        try {
            if (receipt != null && OtaInstalledTarget.matches(installedCode(app),
                    new File(app.getApplicationInfo().sourceDir), receipt.getLong("serverCode"),
                    receipt.getString("targetSha256")))
                CameraStopEvidence.noteVerifiedOtaReplacement(app, receipt.getInt("sessionId"),
                        receipt.getLong("serverCode"), receipt.getString("targetSha256"), boot,
                        receipt.getLong("wallMs"), receipt.getLong("elapsedMs"));
        } catch (Exception ignored) {}
    }

    /**
     * commit writes synchronously, so paused stops holding the cameras as soon as this returns.
     */
    private static void abandon(Context app, int boot, String identity) {
        if (identity != null) CameraFaultFiles.cancelReplacementSource(app, boot, identity);
        prefs(app).edit().remove(OtaInstallReceipt.KEY).remove(OtaConfirmationWindow.KEY)
                .commit();
    }

    /** Notes the milestone in the journal and queues it for the diagnostics server. */
    private static void milestone(Context context, String kind, JSONObject details) {
        CameraDiagnosticJournal.note(context, kind, details);
        SharkSightDiagnostics.reportOtaMilestone(context, kind, details);
    }

    /**
     * Connects within 15 s and reads within 30 s. The caller owns the returned stream and closes
     * it.
     */
    private static InputStream open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        return connection.getInputStream();
    }

    /**
     * Returns null when the package info or its signing info is missing. Otherwise it returns one
     * byte array per content signer, in the order the platform reports them.
     */
    private static byte[][] signers(PackageInfo info) {
        if (info == null || info.signingInfo == null) return null;
        Signature[] signatures = info.signingInfo.getApkContentsSigners();
        byte[][] out = new byte[signatures.length][];
        for (int index = 0; index < signatures.length; index++)
            out[index] = signatures[index].toByteArray();
        return out;
    }

    /**
     * Returns false when there is no connectivity service, no active network, or the active
     * network has no Wi-Fi transport.
     */
    private static boolean wifi(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return network != null && network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** The running version never changes within a process, so it is read once. */
    private static long installedCode(Context context) {
        // A failed read returns -1 without caching it, so the next call tries to read the version
        // again.
        if (installed <= 0L) try {
            installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception unavailable) {
            return -1L;
        }
        return installed;
    }

    /**
     * The same preferences file that the screen and licence code use, holding the check time, the
     * receipt and the confirmation window.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
    }
}
