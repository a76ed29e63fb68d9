/*
 * Checks that a refused storage decision stays in the diagnostic evidence after routine notes fill
 * the timeline. The test sets boot count 7 and writes a bridge state with session_id 42, camera 8
 * and second_camera 5. It asks InternalClipStore whether recording is allowed with 2,000 and
 * 1,000, and expects a refusal. It then adds 20 notes and searches the evidence timeline for the
 * storage_cleanup entry.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalClipStoreTest {
    @Test public void refusedStoragePassIsKeptAsCriticalEvidence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        Files.write(new File(context.getExternalFilesDir("capture"), "bridge-state.json").toPath(),
                "{\"session_id\":42,\"camera\":8,\"second_camera\":5,\"dual\":true}".getBytes());

        assertFalse(InternalClipStore.recordingAllowed(context, 2_000L, 1_000L));
        // Routine notes push the storage note out of the 16-entry timeline; retention keeps it.
        for (int i = 0; i < 20; i++) SharkSightDiagnostics.note(context, "record_requested");

        JSONArray timeline = CameraDiagnosticJournal.evidence(context, 0L, "test")
                .getJSONArray("timeline");
        JSONObject kept = null;
        // Scans every entry; the one whose data trigger is storage_cleanup must be of kind
        // recorder_state, and its data is kept for the status check.
        for (int i = 0; i < timeline.length(); i++) {
            JSONObject entry = timeline.getJSONObject(i);
            if ("storage_cleanup".equals(entry.getJSONObject("data").optString("trigger"))) {
                kept = entry.getJSONObject("data");
                assertEquals("recorder_state", entry.getString("kind"));
            }
        }
        // The status must begin "q1 a0 quota"; on failure the message shows the actual status.
        assertTrue(kept.getString("status"), kept.getString("status").startsWith("q1 a0 quota"));
        // Details built from an "unavailable" status with -1 and null inputs must also count as a
        // retained denial.
        assertTrue(StorageCleanupEvidence.retainedDenial(
                StorageCleanupEvidence.details(null, 1_000L, -1L, "unavailable", 0, null)));
    }
}
