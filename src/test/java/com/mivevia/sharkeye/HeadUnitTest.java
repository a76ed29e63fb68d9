package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import com.mivevia.sharkeye.sentry.CameraCoordinator;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
    private AvmService avm;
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
        ProcessHandle.current().descendants().forEach(p -> {
            p.destroy();
            p.onExit().completeOnTimeout(p, 5, TimeUnit.SECONDS).join();
        });
        license.close();
    }

    /** The device's boot broadcast; the host creates the drive loop the startup receiver asks for. */
    private void boot() {
        HeadUnit.boot(app);
        loop = Robolectric.buildService(DriveLoopService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test public void driveLoopRefusesToRecordBehindTheLicenceGate() throws Exception {
        boot();
        HeadUnit.run(3000);
        File capture = app.getExternalFilesDir("capture");
        assertEquals("NOT ACTIVATED", DriveLoopService.statusText());
        assertFalse(DriveLoopService.isRecording());
        assertFalse(new File(capture, "record-request").exists());
        // No bridge was started, so nothing records.
        assertFalse(new File(capture, "bridge-state.json").exists());
        assertEquals(0, new File(app.getFilesDir(), "clips").list().length);
    }

    @Test public void stockCameraCheckShowsTheStateTheAvmServiceReports() throws Exception {
        avm.setState(2);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> menu = new ArrayList<>();
        screen.design.findViewsWithText(menu, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        menu.get(0).performClick();
        AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(items).clickOnItem(Arrays.asList(shadowOf(items).getItems()).indexOf("Stock camera check"));
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == items; i++) HeadUnit.run(100);
        assertEquals("AVM: foreground", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(AvmProbe.savedReport(app).contains("\"avm_state_code\": 2"));
    }

    @Test public void healthCheckOnTheStandInProbesClearsATrippedCameraFault() throws Exception {
        CameraFaultGate.trip(app, "live_release_timeout", 0L);
        boot();
        HeadUnit.run(2000);
        assertEquals("retired_quiet_wait",
                CameraFaultGate.interruptedRecoveryStatus(app, SystemClock.elapsedRealtime()));
        // The quiet time passes at once; the AVM guard and the bridge restamp before the loop ticks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Thread.sleep(1500);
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
        Process parked = new ProcessBuilder("/system/bin/linker64",
                new File("stubs/native/libsharkeye_sentry.so").getAbsolutePath(), "--sentry",
                app.getFilesDir().getPath()).start();
        HeadUnit.boot(app);
        assertTrue(CameraCoordinator.reserved());
        parked.destroy();
        parked.waitFor();
        assertFalse(CameraCoordinator.reserved());
        assertTrue(app.getSharedPreferences("MainActivity", 0).getBoolean("sentry_retired_1155", false));
        assertFalse(new File(app.getFilesDir(), "sentry-retirement.pending").exists());
    }
}
