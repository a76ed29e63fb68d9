/*
 * Runs SharkSightUpdater's automatic check against a local update service, with Wi-Fi as the
 * active network, and inspects the milestones the updater writes to "ota_milestones_v1". The https
 * proxy properties route the check to the service. An equal release must be reported current and
 * not offered. A newer release must be offered, and a download whose bytes changed after its
 * digest was advertised must be refused and must leave the updater unpaused. A third case checks
 * that the check's milestone reaches the diagnostics server.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubs.DiagnosticsServer;
import stubs.HeadUnit;
import stubs.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class SharkSightUpdaterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * checkAgainst sets service, release and screen, and stop reads them. If a test fails before
     * checkAgainst they stay null, and stop skips them.
     */
    private UpdateService service;
    private File release;
    private Activity screen;

    @After public void stop() throws Exception {
        if (screen != null) SharkSightUpdater.onPause(screen);
        if (service != null) service.close();
        // System properties are JVM-wide. Clearing them keeps later tests' https traffic off the
        // closed service.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Serves release `code` (installed is 1), runs the automatic check and hands a resumed screen
     * to onResume: MainActivity does so only past the licence gate, which refuses here, so a plain
     * resumed, focused activity is the host.
     */
    private void checkAgainst(long code) throws Exception {
        release = folder.newFile("release.apk");
        byte[] bytes = new byte[4096];
        // Every byte equals the release code, so releases 1 and 2 differ in content and digest.
        Arrays.fill(bytes, (byte) code);
        Files.write(release.toPath(), bytes);
        service = new UpdateService(release, "com.mivevia.sharkeye", code, "UNIFIED v" + code,
                "Notes for " + code);
        // These proxy properties are set before autoCheck, so the updater's https requests go to
        // the service's port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(service.port()));
        HeadUnit.install(RuntimeEnvironment.getApplication(), 7);
        // windowFocusChanged(true) gives the window focus, making this the resumed, focused host
        // that onResume is handed.
        screen = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        ConnectivityManager network = screen.getSystemService(ConnectivityManager.class);
        // The shadowed capabilities report Wi-Fi transport for the active network, so the check
        // sees a Wi-Fi connection.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        SharkSightUpdater.autoCheck(screen);
        // autoCheck finishes off the calling thread. The test waits for ota_auto_check_complete
        // before handing the screen to onResume.
        await(() -> milestones().contains("ota_auto_check_complete"));
        SharkSightUpdater.onResume(screen);
    }

    private String milestones() {
        return screen.getSharedPreferences("sharksight_diagnostic_evidence", Context.MODE_PRIVATE)
                .getString("ota_milestones_v1", "");
    }

    /**
     * Checks up to 400 times, idling the main looper and sleeping 50 ms each time, about 20
     * seconds. A last idle lets main-thread work posted by the final background step run before
     * the check that decides the result.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int step = 0; step < 400 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test public void installedVersionIsNotOffered() throws Exception {
        checkAgainst(1);
        // Served code 1 equals the installed version, so computedResult is "current" and no dialog
        // is shown.
        assertTrue(milestones().contains("\"computedResult\":\"current\""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void newerReleaseIsOfferedAndADownloadNotMatchingItsDigestIsRefused() throws Exception {
        checkAgainst(2);
        await(() -> milestones().contains("ota_prompt_shown"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("Notes for 2"));
        // The file changes after the service advertised its digest.
        Files.write(release.toPath(), new byte[4096]);
        // Accepting the prompt downloads the changed file. The pending marker appearing is the
        // point at which the updater must report itself paused.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File marker = new File(screen.getFilesDir(), "camera-update.pending");
        await(marker::exists);
        assertTrue(SharkSightUpdater.paused(screen));
        // The recording loop runs, and the test plays its idle camera bridge until the install
        // has the cameras and finishes.
        Robolectric.buildService(DriveLoopService.class).create();
        File bridge = new File(screen.getExternalFilesDir("capture"), "bridge-state.json");
        // Each pass rewrites the bridge state as idle and not busy, with the current wall-clock
        // and elapsed times. It then advances the main looper 500 ms, until ota_download_failed is
        // recorded.
        await(() -> {
            try {
                Files.write(bridge.toPath(), new JSONObject().put("protocol", 6)
                        .put("boot_id", 7).put("updated_ms", System.currentTimeMillis())
                        .put("updated_elapsed_ms", SystemClock.elapsedRealtime())
                        .put("state", "idle").put("busy", false).toString().getBytes());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return milestones().contains("ota_download_failed");
        });
        // After the refusal, the marker is removed and the pause lifted. The failure is recorded
        // as install_error, and no verified milestone was written.
        assertFalse(marker.exists());
        assertFalse(SharkSightUpdater.paused(screen));
        assertTrue(milestones().contains("\"reason\":\"install_error\""));
        assertFalse(milestones().contains("ota_download_verified"));
    }

    @Test public void checkReachesTheDiagnosticsServerAsAnOtaMilestone() throws Exception {
        // The diagnostics address is stored before checkAgainst, so milestones reported during the
        // check are queued for this server.
        try (DiagnosticsServer server = new DiagnosticsServer(folder.newFolder())) {
            RuntimeEnvironment.getApplication().getSharedPreferences("sharksight", 0).edit()
                    .putString("diagnostics_url", server.url()).commit();
            checkAgainst(2);
            JSONObject[] event = new JSONObject[1];
            // Each step flushes the queue and scans the server's stored events for faultReason
            // ota_auto_check_complete. The one-element array carries the match out of the lambda.
            await(() -> {
                SharkSightDiagnostics.flush(screen);
                try {
                    for (JSONObject sent : server.events())
                        if ("ota_auto_check_complete".equals(sent.optString("faultReason")))
                            event[0] = sent;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return event[0] != null;
            });
            // The event must be an ota_milestone whose first otaTimeline entry says "newer",
            // matching served code 2 against installed 1.
            assertEquals("ota_milestone", event[0].getString("eventType"));
            assertEquals("newer", event[0].getJSONObject("diagnostic").getJSONObject("evidence")
                    .getJSONArray("otaTimeline").getJSONObject(0).getJSONObject("data")
                    .getString("computedResult"));
        }
    }
}
