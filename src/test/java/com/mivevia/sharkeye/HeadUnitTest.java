package com.mivevia.sharkeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import com.mivevia.sharkeye.sentry.CameraCoordinator;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.AvmService;
import stubs.HeadUnit;
import stubs.RefusingLicenseServer;

/** The app on the head-unit stand-ins, behind the licence gate: the licence server refuses. */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RefusingLicenseServer license;
    /**
     * The AVM stub from setup; tests change the state it reports.
     */
    private AvmService avm;
    /**
     * Built only by boot(), so it stays null in tests that never boot, which cleanUp checks.
     */
    private ServiceController<DriveLoopService> loop;

    @Before public void device() throws Exception {
        // The head unit has been up a minute, past the camera stack's boot quiet time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        license = new RefusingLicenseServer();
        // An update check was just made, so boot asks no update server.
        app.getSharedPreferences("sharksight", 0).edit().putString("license_url", license.url())
                .putLong("ota_last_check_ms", System.currentTimeMillis()).commit();
        avm = HeadUnit.install(app, 7);
    }

    @After public void cleanUp() {
        if (loop != null) loop.destroy();
        // Destroys every descendant process, such as the parked sentry, and waits up to five
        // seconds for each; completeOnTimeout lets join return after that instead of blocking.
        ProcessHandle.current().descendants().forEach(p -> {
            p.destroy();
            p.onExit().completeOnTimeout(p, 5, TimeUnit.SECONDS).join();
        });
        license.close();
    }

    /** The device's boot broadcast; the host creates the drive loop the startup receiver asks for. */
    private void boot() {
        HeadUnit.boot(app);
        // The first queued service start is taken as the drive loop's and is created and started
        // with flags 0 and start id 1.
        loop = Robolectric.buildService(DriveLoopService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test public void driveLoopRefusesToRecordBehindTheLicenceGate() throws Exception {
        boot();
        HeadUnit.run(3000);
        File capture = app.getExternalFilesDir("capture");
        // With the licence refused the loop reports NOT ACTIVATED and none of the recording
        // effects appear: no record request, no bridge state and no clips.
        assertEquals("NOT ACTIVATED", DriveLoopService.statusText());
        assertFalse(DriveLoopService.isRecording());
        assertFalse(new File(capture, "record-request").exists());
        // No bridge was started, so nothing records.
        assertFalse(new File(capture, "bridge-state.json").exists());
        assertEquals(0, new File(app.getFilesDir(), "clips").list().length);
    }

    @Test public void stockCameraCheckShowsTheStateTheAvmServiceReports() throws Exception {
        // The stub reports 2 before the screen opens; the dialog must title it "foreground" and
        // the saved report must hold code 2.
        avm.setState(2);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharkSightUiTest.find(screen, "Menu").performClick();
        AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
        SharkSightUiTest.choose("Stock camera check");
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == items; i++) HeadUnit.run(100);
        assertEquals("AVM: foreground", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(AvmProbe.savedReport(app).contains("\"avm_state_code\": 2"));
    }

    @Test public void saveToHeadUnitPublishesTheClipInDownloads() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        File clip = SharkSightUiTest.clip(screen, "camera-8-1000-flat.mp4");
        SharkSightUiTest.find(screen, "Menu").performClick();
        // Walks the menus in order: the clip library, the clip by file name, Export, then Save to
        // head unit.
        for (String item : new String[] {"Clip library", clip.getName(), "Export", "Save to head unit"})
            SharkSightUiTest.choose(item);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Waits in the same way until the progress dialog has been replaced by the result dialog.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == progress; i++) HeadUnit.run(100);
        assertEquals("Clip exported", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Finds the published row by relative path and display name; is_pending must be 0, and its
        // bytes must equal the source file.
        try (Cursor row = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "is_pending"}, "relative_path = ? AND _display_name = ?",
                new String[] {"Download/SharkSight/", clip.getName()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(0, row.getInt(1));
            Uri saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getLong(0));
            try (InputStream in = app.getContentResolver().openInputStream(saved)) {
                assertArrayEquals(Files.readAllBytes(clip.toPath()), in.readAllBytes());
            }
        }
    }

    @Test public void videoGpsSwitchedOnInTheMenuPutsTheFixInTheOverlay() throws Exception {
        boot();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharkSightUiTest.find(screen, "Menu").performClick();
        // The label shows the current setting, Off; choosing it switches video GPS on.
        SharkSightUiTest.choose("Video GPS · Off");
        HeadUnit.run(1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(5);
        // Stamping the fix with the current elapsed time gives it an age of zero.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        HeadUnit.run(1000);
        String overlay = Files.readString(new File(app.getFilesDir(), "video-overlay.txt").toPath());
        // The overlay's last line carries the fix with five decimals: 52.52 becomes 52.52000 and
        // 13.405 becomes 13.40500.
        assertTrue(overlay, overlay.endsWith("\nGPS 52.52000 13.40500"));
    }

    @Test public void healthCheckOnTheStandInProbesClearsATrippedCameraFault() throws Exception {
        // A live_release_timeout fault for identity 0 is tripped before boot; after boot, recovery
        // waits in "retired_quiet_wait".
        CameraFaultGate.trip(app, "live_release_timeout", 0L);
        boot();
        HeadUnit.run(2000);
        assertEquals("retired_quiet_wait",
                CameraFaultGate.interruptedRecoveryStatus(app, SystemClock.elapsedRealtime()));
        // The quiet time passes at once; the AVM guard and the bridge restamp before the loop ticks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // A real-time pause lets work on other threads catch up with the moved clock before the
        // loop is polled.
        Thread.sleep(1500);
        // Polls at most 150 rounds of HeadUnit.run(100) until the pause lifts, then expects the
        // outcome "verified".
        for (int i = 0; i < 150 && CameraFaultGate.paused(app); i++) HeadUnit.run(100);
        assertFalse(CameraFaultGate.paused(app));
        assertEquals("verified", app.getSharedPreferences("sharksight", 0)
                .getString("camera_fault_recovery_outcome", ""));
        // With the fault cleared the loop stops at the licence gate: the running bridge stays idle.
        HeadUnit.run(1000);
        assertEquals("NOT ACTIVATED", DriveLoopService.statusText());
        assertEquals("idle", DriveLoopService.bridgeState());
    }

    @Test public void sentryRetirementCompletesOnceNoParkedOwnerHoldsTheCameras() throws Exception {
        // Starts the native sentry stub through the 64-bit linker as a separate process with the
        // files directory, so boot finds the cameras reserved.
        Process parked = new ProcessBuilder("/system/bin/linker64",
                new File("stubs/native/libsharkeye_sentry.so").getAbsolutePath(), "--sentry",
                app.getFilesDir().getPath()).start();
        HeadUnit.boot(app);
        assertTrue(CameraCoordinator.reserved());
        parked.destroy();
        // waitFor makes sure the process has exited before reserved() is checked again; retirement
        // must then be recorded in MainActivity's preferences and the pending marker deleted.
        parked.waitFor();
        assertFalse(CameraCoordinator.reserved());
        assertTrue(app.getSharedPreferences("MainActivity", 0).getBoolean("sentry_retired_1155", false));
        assertFalse(new File(app.getFilesDir(), "sentry-retirement.pending").exists());
    }
}
