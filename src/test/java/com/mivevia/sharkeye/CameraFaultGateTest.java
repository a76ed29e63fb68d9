/*
 * Exercises CameraFaultGate's stored fault pause, with the elapsed clock moved on by idling the
 * main looper. Each test starts from the same setup: boot count 3, an encoded_progress_stalled
 * fault tripped for identity 42L with cameras {8, 5}, and the workers noted as retired, which
 * leaves recovery in "retired_quiet_wait". From there the tests check three things. Recovery lifts
 * the pause only for the matching identity and only with the encode probe passed. A manual check
 * request can be used once and expires. A stored fault that is missing from the diagnostic
 * evidence is queued again.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraFaultGateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The boot count set here is the value attemptBoot later reports as 3; 31 seconds pass before
     * the fault is tripped.
     */
    @Before public void faultWithRetiredWorkers() {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        pass(31);
        CameraFaultGate.trip(context, "encoded_progress_stalled", 42L, new int[] {8, 5}, 8, 1);
        CameraFaultGate.noteWorkersRetired(context, 42L, true, new int[] {8, 5}, 8, 1);
        assertEquals("retired_quiet_wait",
                CameraFaultGate.interruptedRecoveryStatus(context, pass(0)));
    }

    /** Advances the elapsed clock and returns it. */
    private static long pass(int seconds) {
        // Idling the main looper for the duration moves Robolectric's SystemClock forward, so
        // elapsedRealtime grows by exactly that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return SystemClock.elapsedRealtime();
    }

    @Test public void verifiedRecoveryOfTheTestedIdentityLiftsThePause() {
        assertTrue(CameraFaultGate.paused(context));
        assertTrue(new File(context.getFilesDir(), CameraFaultFiles.FAULT).exists());
        // Right after setup no test is allowed yet; beginTest succeeds once another 31 seconds
        // have passed.
        assertFalse(CameraFaultGate.canTest(context, SystemClock.elapsedRealtime()));
        long revision = CameraFaultGate.beginTest(context, pass(31));
        assertEquals(CameraFaultGate.revision(context), revision);
        long generation = CameraFaultGate.attemptGeneration(context, revision);
        assertEquals(3, CameraFaultGate.attemptBoot(context, revision));
        assertEquals(8, CameraFaultGate.encodedRecoveryCameras(context, revision)[0]);
        // A media fault needs the encode probe, and a stale identity clears nothing.
        assertFalse(CameraFaultGate.recover(context, revision, 3, 42L, generation, false));
        // generation + 1 stands for a stale identity, so even with the probe passed nothing is
        // cleared.
        assertFalse(CameraFaultGate.recover(context, revision, 3, 42L, generation + 1, true));
        assertTrue(CameraFaultGate.paused(context));
        // Only the call with the current revision, boot 3, identity 42 and generation, and with
        // the probe passed, lifts the pause and deletes the fault file.
        assertTrue(CameraFaultGate.recover(context, revision, 3, 42L, generation, true));
        assertFalse(CameraFaultGate.paused(context));
        assertFalse(new File(context.getFilesDir(), CameraFaultFiles.FAULT).exists());
        // The bridge still reporting the cleared failure does not trip again.
        assertTrue(CameraFaultGate.recentClearedReplay(context, "encoded_progress_stalled", 42L,
                pass(5)));
        // Identity 43 differs from the cleared fault's 42, so it is not treated as a replay.
        assertFalse(CameraFaultGate.recentClearedReplay(context, "encoded_progress_stalled", 43L,
                SystemClock.elapsedRealtime()));
    }

    @Test public void manualRequestIsGrantedConsumedOnceAndExpires() {
        long now = pass(31);
        assertTrue(CameraFaultGate.requestManualCheck(context, 42L, now, true));
        assertEquals("pending", CameraFaultGate.manualCheckStatus(context, now));
        // A second request at the same moment is refused while the first is pending; after 31 more
        // seconds the pending one reads "expired" and a new request is accepted.
        assertFalse(CameraFaultGate.requestManualCheck(context, 42L, now, true));
        now = pass(31);
        assertEquals("expired", CameraFaultGate.manualCheckStatus(context, now));
        assertTrue(CameraFaultGate.requestManualCheck(context, 42L, now, true));
        assertTrue(CameraFaultGate.recoveryRequestPending(context, now));
        // beginTest takes the pending manual request: its status becomes "running" and the attempt
        // route is stored as "manual".
        long revision = CameraFaultGate.beginTest(context, now);
        assertTrue(revision > 0L);
        assertEquals("running", CameraFaultGate.manualCheckStatus(context, now));
        assertEquals("manual", context.getSharedPreferences("sharksight", 0)
                .getString("camera_fault_attempt_route", ""));
        // The automatic request is still live, but the manual one is spent.
        CameraFaultGate.outcome(context, revision, 3, "camera check failed; pause retained");
        // After a failed outcome the status is "cooldown" and the manual outcome is stored as
        // "failed".
        assertEquals("cooldown", CameraFaultGate.manualCheckStatus(context, now));
        assertEquals("failed", context.getSharedPreferences("sharksight", 0)
                .getString("camera_fault_manual_outcome", ""));
    }

    @Test public void storedFaultMissingFromTheJournalIsRestoredAndQueued() {
        // Removing the "fault" key from the evidence preferences leaves the gate's fault without a
        // journal entry, the case reportStoredFault restores.
        context.getSharedPreferences("sharksight_diagnostic_evidence", 0).edit().remove("fault")
                .commit();
        SharkSightDiagnostics.reportStoredFault(context);
        String queue = context.getSharedPreferences("sharksight", 0)
                .getString("diagnostic_queue", "[]");
        // The queue is a JSON text that defaults to "[]"; only substrings are matched.
        assertTrue(queue.contains("\"faultReason\":\"encoded_progress_stalled\""));
        assertTrue(queue.contains("unresolved_previous_session"));
    }
}
