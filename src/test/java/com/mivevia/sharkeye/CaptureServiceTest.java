package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore.Video.Media;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import stubs.HeadUnit;
import stubs.RefusingLicenseServer;

/** Screen capture from the menu, on the head-unit stand-ins behind the refusing licence server. */
@RunWith(RobolectricTestRunner.class)
public class CaptureServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Menu, "Record BYD view", the system's consent granted and returned to the screen; the host
     * creates the service the app then asks to start.
     */
    private ServiceController<CaptureService> record(MainActivity screen) {
        SharkSightUiTest.find(screen, "Menu").performClick();
        SharkSightUiTest.choose("Record BYD view");
        // The consent screen is started for a result; answering RESULT_OK with an empty Intent
        // hands the activity a granted result.
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // Other service starts, such as those from boot, can be queued ahead, so intents are
        // skipped until one names CaptureService; if the queue runs out first, the null intent
        // ends the test with an exception.
        Intent start;
        do start = shadowOf(app).getNextStartedService();
        while (!CaptureService.class.getName().equals(start.getComponent().getClassName()));
        // The service is created and then sent its start with flags 0 and start id 1, as the host
        // would do.
        return Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1);
    }

    @Test public void recordBydViewPublishesAClipUnderMoviesSharkEye() throws Exception {
        try (RefusingLicenseServer license = new RefusingLicenseServer()) {
            app.getSharedPreferences("sharksight", 0).edit().putString("license_url", license.url()).commit();
            HeadUnit.install(app, 1);
            // The device boots: the boot receivers settle the retired Sentry's hold on the cameras.
            HeadUnit.boot(app);
            MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            ServiceController<CaptureService> capture = record(screen);
            // The budget refuses the first request while it measures; the user asks again.
            for (int i = 0; i < 50 && shadowOf(capture.get()).isStoppedBySelf(); i++) {
                capture.destroy();
                Thread.sleep(100);
                capture = record(screen);
            }
            SharedPreferences eye = app.getSharedPreferences("eye", 0);
            assertEquals("Recording…", eye.getString("status", ""));
            assertEquals("Shark Eye is recording the screen", shadowOf(capture.get())
                    .getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
            // Sixty seconds of main-looper time lets the clock-driven recording reach its saved
            // status.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals("Clip saved · Movies/SharkEye", eye.getString("status", ""));
            // Rows still pending are excluded, so only a fully published clip matches.
            try (Cursor clip = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                    new String[] {Media.RELATIVE_PATH}, Media.IS_PENDING + "=0", null, null)) {
                assertTrue(clip.moveToFirst());
                assertTrue(clip.getString(0).startsWith("Movies/SharkEye"));
            }
            capture.destroy();
        }
    }
}
