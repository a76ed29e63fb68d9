/*
 * Exercises SharkSightLicense through prefs "sharksight" in three cases: a refresh that a local
 * server refuses, a stored token whose signature does not verify, and the minimum delay between
 * refresh attempts. Each refusal is checked in stored state (license_refusal, license_token,
 * licensed, active) and in the text that gate shows on a plain activity, read from the latest
 * alert dialog.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.RefusingLicenseServer;

@RunWith(RobolectricTestRunner.class)
public class SharkSightLicenseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sharksight", Context.MODE_PRIVATE);

    /**
     * Builds a fresh activity, requires gate to refuse it, and returns the text of the dialog's
     * view. The cast fails unless the latest alert dialog's view is a TextView.
     */
    private String gateMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(SharkSightLicense.gate(activity));
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
                .getText().toString();
    }

    @Test public void refusedRefreshStoresNothingAndGateShowsTheRefusal() throws Exception {
        // A refresh that an earlier test started holds the licence's one ask at a time: let it end.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Eye-license")) thread.join();
        try (RefusingLicenseServer server = new RefusingLicenseServer()) {
            prefs.edit().putString("license_url", server.url()).apply();
            SharkSightLicense.refreshIfDue(app);
            // The refusal can be stored after refreshIfDue returns, so this waits up to 250 × 20
            // ms, five seconds, for license_refusal to appear.
            for (int i = 0; i < 250 && !prefs.contains("license_refusal"); i++) Thread.sleep(20);
            String device = SharkSightLicense.deviceHash(app);
            assertEquals("Device " + device + " is not activated.",
                    prefs.getString("license_refusal", null));
            assertFalse(prefs.contains("license_token"));
            assertFalse(SharkSightLicense.licensed(app));
            assertFalse(SharkSightLicense.active(app));
            assertEquals("NOT ACTIVATED", SharkSightLicense.recordingStatus(app));
            String message = gateMessage();
            assertTrue(message, message.startsWith("Device " + device + " is not activated."));
            // The gate text starts with the stored refusal and ends with the device hash on its
            // own line after "Device ID:". Both checks use the same deviceHash value.
            assertTrue(message, message.endsWith("Device ID:\n" + device));
        }
    }

    @Test public void storedTokenWithBadSignatureIsNotLicensed() {
        // Only the signature is wrong: the payload carries this device's hash and times from now
        // to one hour ahead, so the refusal cannot come from expiry or from another device.
        long now = System.currentTimeMillis() / 1000;
        String payload = "SS2|" + SharkSightLicense.deviceHash(app) + "|sharksight|" + now + "|"
                + (now + 3600) + "|0123456789abcdef0123456789abcdef0123|" + (now + 3600);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // The token is the base64url payload, a dot, then a 256-byte signature part, both without
        // padding.
        prefs.edit().putString("license_token", url.encodeToString(
                payload.getBytes(StandardCharsets.UTF_8)) + "." + url.encodeToString(new byte[256]))
                .apply();
        assertFalse(SharkSightLicense.licensed(app));
        assertFalse(SharkSightLicense.active(app));
        assertTrue(gateMessage().startsWith("Invalid signature"));
    }

    @Test public void refreshIfDueWaitsForThePolicyDelay() {
        // The attempt is 30 seconds old, so refreshIfDue leaves license_attempt_at untouched.
        // Moved back to 61 seconds, the refresh is due and the stored time passes attempt. So the
        // delay is over 30 seconds and at most 61.
        long attempt = System.currentTimeMillis() - 30_000;
        prefs.edit().putLong("license_attempt_at", attempt).apply();
        SharkSightLicense.refreshIfDue(app);
        assertEquals(attempt, prefs.getLong("license_attempt_at", 0));
        prefs.edit().putLong("license_attempt_at", attempt - 31_000).apply();
        SharkSightLicense.refreshIfDue(app);
        assertTrue(prefs.getLong("license_attempt_at", 0) > attempt);
    }
}
