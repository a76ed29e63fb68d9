/*
 * Checks that a boot broadcast from HeadUnit.boot starts DriveLoopService, with the START action,
 * only when auto_start is set. After the auto-start boot, shouldOwnCamera turns true and the next
 * scheduled alarm is an elapsed-realtime wake-up.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.HeadUnit;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {
    /**
     * Stores auto_start with drive_loop_enabled false, boots, then takes started-service intents
     * up to the first one for DriveLoopService, or null when there is none. A null result consumes
     * the whole queue, so the second call sees only services started by its own boot.
     */
    private static Intent bootCompletedWithAutoStart(Application app, boolean autoStart) {
        app.getSharedPreferences("sharksight", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_start", autoStart).putBoolean("drive_loop_enabled", false).commit();
        HeadUnit.boot(app);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if (DriveLoopService.class.getName().equals(started.getComponent().getClassName())) return started;
        return null;
    }

    @Test public void bootCompletedStartsTheDriveLoopOnlyWithAutoStart() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(bootCompletedWithAutoStart(app, false));
        // shouldOwnCamera follows the stored setting: false after the boot without auto start,
        // true after the one with it.
        assertFalse(DriveLoopService.shouldOwnCamera(app));
        Intent started = bootCompletedWithAutoStart(app, true);
        assertEquals("com.mivevia.sharksight.START", started.getAction());
        assertTrue(DriveLoopService.shouldOwnCamera(app));
        // The wake check that keeps the drive loop running wakes the head unit when it falls due.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().getType());
    }
}
