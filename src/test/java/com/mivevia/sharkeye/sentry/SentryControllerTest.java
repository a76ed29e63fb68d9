/*
 * Checks that SentryController.start throws when a camera health check holds the cameras, and
 * again when the licence gate refuses after the lease. In both cases the status must begin with
 * the error message and no camera-reservation.json may stay under FilesIO.ROOT. start runs on its
 * own thread while the test keeps the main looper running.
 */
package com.mivevia.sharkeye.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SentryControllerTest {
    private final SentryController controller = new SentryController(RuntimeEnvironment.getApplication());

    /** Starts a Camping test off the main thread, as SentryActivity does, while the main looper runs. */
    private Exception start() throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The thread hands any exception out through failure. While it lives, the loop idles the
        // main looper and waits 10 ms, so work start posts to the main thread still runs.
        Thread thread = new Thread(() -> {
            try { controller.start(8, 1920, 15, true); } catch (Exception e) { failure.set(e); }
        });
        thread.start();
        while (thread.isAlive()) { shadowOf(Looper.getMainLooper()).idle(); thread.join(10); }
        assertNotNull(failure.get());
        assertTrue(controller.status().startsWith(failure.get().getMessage()));
        assertFalse(new File(FilesIO.ROOT, "camera-reservation.json").exists());
        return failure.get();
    }

    @Test public void aHealthCheckHoldingTheCamerasRefusesTheLease() throws Exception {
        // beginHealth(false) must succeed for the case to hold. The finally ends the health check
        // so later tests find the cameras free.
        assertTrue(CameraCoordinator.beginHealth(false));
        try {
            assertEquals("Camera health check has not released its cameras", start().getMessage());
        } finally {
            CameraCoordinator.endHealth();
        }
    }

    /** The licence is never active here, so the gate after the lease refuses and the lease goes. */
    @Test public void aGateRefusingAfterTheLeaseReleasesIt() throws Exception {
        start();
    }
}
