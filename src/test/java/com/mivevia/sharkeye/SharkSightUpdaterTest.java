package com.mivevia.sharkeye;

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
import android.provider.Settings;
import android.system.Os;
import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubs.UpdateService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharkSightUpdaterTest.DirectorySync.class)
public class SharkSightUpdaterTest {
    /** The host cannot open a directory to sync it; the marker files' directory sync is a no-op. */
    @Implements(Os.class)
    public static class DirectorySync {
        @Implementation protected static FileDescriptor open(String path, int flags, int mode) {
            return new FileDescriptor();
        }
        @Implementation protected static void fsync(FileDescriptor fd) {}
        @Implementation protected static void close(FileDescriptor fd) {}
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateService service;
    private File release;
    private Activity screen;

    @Before public void pointTheJvmAtTheStandIn() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", UpdateService.keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", UpdateService.PASSWORD);
    }

    @After public void stop() throws Exception {
        if (screen != null) SharkSightUpdater.onPause(screen);
        if (service != null) service.close();
    }

    /** Serves release `code` (installed is 1) and lets a resumed screen run the automatic check. */
    private void checkAgainst(long code) throws Exception {
        release = folder.newFile("release.apk");
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) code);
        Files.write(release.toPath(), bytes);
        service = new UpdateService(release, "com.mivevia.sharkeye", code, "UNIFIED v" + code,
                "Notes for " + code);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(service.port()));
        screen = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        Settings.Global.putInt(screen.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        ConnectivityManager network = screen.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        SharkSightUpdater.onResume(screen);
        SharkSightUpdater.autoCheck(screen);
        await(() -> milestones().contains("ota_auto_check_complete"));
    }

    private String milestones() {
        return screen.getSharedPreferences("sharksight_diagnostic_evidence", Context.MODE_PRIVATE)
                .getString("ota_milestones_v1", "");
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int step = 0; step < 400 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Test public void newerReleaseIsOfferedOnTheResumedScreen() throws Exception {
        checkAgainst(2);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("Notes for 2"));
        assertTrue(milestones().contains("ota_prompt_shown"));
    }

    @Test public void installedVersionIsNotOffered() throws Exception {
        checkAgainst(1);
        assertTrue(milestones().contains("\"computedResult\":\"current\""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void downloadNotMatchingItsDigestIsRefusedAndTheMarkerCancelled() throws Exception {
        checkAgainst(2);
        // The file changes after the service advertised its digest.
        Files.write(release.toPath(), new byte[4096]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        File marker = new File(screen.getFilesDir(), "camera-update.pending");
        await(marker::exists);
        assertTrue(SharkSightUpdater.paused(screen));
        // The recording loop runs, and the test plays its idle camera bridge until the install
        // has the cameras and finishes.
        Robolectric.buildService(DriveLoopService.class).create();
        File bridge = new File(screen.getExternalFilesDir("capture"), "bridge-state.json");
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
            return !marker.exists();
        });
        assertFalse(SharkSightUpdater.paused(screen));
        assertTrue(milestones().contains("\"reason\":\"install_error\""));
        assertFalse(milestones().contains("ota_download_verified"));
    }
}
