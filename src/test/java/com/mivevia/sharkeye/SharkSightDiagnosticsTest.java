/*
 * Checks that an operational event reported through SharkSightDiagnostics waits in the
 * "diagnostic_queue" preference of "sharksight" while no "diagnostics_url" is set. Once the
 * address of a local DiagnosticsServer is stored and flush runs again, the event reaches that
 * server. The boot count written first must come back as the event's bootId.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.DiagnosticsServer;

@RunWith(RobolectricTestRunner.class)
public class SharkSightDiagnosticsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void reportedEventIsQueuedAndFlushedToServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        SharedPreferences prefs = context.getSharedPreferences("sharksight", 0);

        SharkSightDiagnostics.reportOperational(context, "recording_storage_denied");
        SharkSightDiagnostics.flush(context);  // no address: the queue stays
        JSONArray queue = new JSONArray(prefs.getString("diagnostic_queue", "[]"));
        assertEquals(1, queue.length());
        assertEquals("recording_storage_denied", queue.getJSONObject(0).getString("faultReason"));

        try (DiagnosticsServer server = new DiagnosticsServer(folder.getRoot())) {
            prefs.edit().putString("diagnostics_url", server.url()).commit();
            SharkSightDiagnostics.flush(context);
            // The loop checks the stored queue up to 100 times, 50 ms apart, about five seconds,
            // until it reads "[]". This catches a delivery that ends after flush returns; a slower
            // one fails the next assertion.
            for (int i = 0; i < 100 && !"[]".equals(prefs.getString("diagnostic_queue", "")); i++) {
                Thread.sleep(50);
            }
            assertEquals("[]", prefs.getString("diagnostic_queue", ""));
            JSONObject received = server.events().get(0);
            // The received event is matched by eventKey to the entry read before the server
            // started, so the delivered event must be the one that waited in the queue.
            assertEquals(queue.getJSONObject(0).getString("eventKey"), received.getString("eventKey"));
            assertEquals(3, received.getInt("bootId"));
        }
    }
}
