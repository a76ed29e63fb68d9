/*
 * Builds the data of the recorder_state note that InternalClipStore writes after an unusual
 * storage pass, and tells CameraDiagnosticRetention which of those notes record a refused or
 * unmeasurable recording admission. The status is the note's de-duplication and retention key:
 * "q1 a<admission> <reason> m<media state> r<removed> v<validation failures>
 * d<deletion failures> p<recovered>/<manual review>", where admission is 1 allowed, 0 refused and
 * 2 unmeasured (no trim result).
 */
package com.mivevia.sharkeye;

import com.mivevia.sharkeye.sentry.RecordingQuota;

import org.json.JSONException;
import org.json.JSONObject;

final class StorageCleanupEvidence {
    private StorageCleanupEvidence() {}

    static JSONObject details(RecordingQuota.TrimResult result, long limitBytes, long mediaBytes,
                              String mediaState, int mediaRows,
                              RecordingPartialRecovery.Result recovery) throws JSONException {
        String status = "q1 a" + (result == null ? 2 : result.allowed ? 1 : 0)
                + " " + (result == null ? "unmeasured" : result.reason())
                + " m" + mediaState
                + " r" + (result == null ? 0 : result.removed)
                + " v" + (result == null ? 0 : result.validationFailures)
                + " d" + (result == null ? 0 : result.deletionFailures)
                + " p" + (recovery == null ? 0 : recovery.recovered)
                + "/" + (recovery == null ? 0 : recovery.manualReview());
        JSONObject data = new JSONObject()
                .put("trigger", "storage_cleanup")
                .put("status", status)
                .put("limitBytes", limitBytes)
                .put("mediaBytes", mediaBytes)
                .put("mediaState", mediaState)
                .put("mediaRows", mediaRows);
        if (result != null) {
            data.put("allowed", result.allowed)
                    .put("reason", result.reason())
                    .put("usageBytes", result.usage.bytes)
                    .put("initialBytes", result.initialBytes)
                    .put("removed", result.removed)
                    .put("removedBytes", result.removedBytes)
                    .put("usableBytes", result.usableBytes)
                    .put("requiredFreeBytes", result.requiredFreeBytes)
                    .put("eligibleFiles", result.eligibleFiles)
                    .put("protectedFiles", result.protectedFiles)
                    .put("activeFiles", result.activeFiles)
                    .put("recentFiles", result.recentFiles)
                    .put("unrecognizedFiles", result.unrecognizedFiles)
                    .put("validationFailures", result.validationFailures)
                    .put("deletionFailures", result.deletionFailures)
                    .put("quotaPressure", result.quotaPressure)
                    .put("spacePressure", result.spacePressure)
                    .put("quotaBlocked", result.quotaBlocked)
                    .put("spaceBlocked", result.spaceBlocked);
        }
        if (recovery != null) {
            data.put("partialRecovery", new JSONObject()
                    .put("exclusive", recovery.exclusive)
                    .put("rootAvailable", recovery.rootAvailable)
                    .put("scanned", recovery.scanned)
                    .put("locked", recovery.locked)
                    .put("recent", recovery.recent)
                    .put("recovered", recovery.recovered)
                    .put("manualReview", recovery.manualReview())
                    .put("recoveredBytes", recovery.recoveredBytes)
                    .put("retainedBytes", recovery.retainedBytes));
        }
        return data;
    }

    /** A refused (a0) or unmeasured (a2) admission is kept as critical evidence. */
    static boolean retainedDenial(JSONObject data) {
        return data.optString("status").matches("q1 a[02] .*");
    }
}
