/*
 * Turns camera bridge status JSON and native log text into small, bounded diagnostic records.
 * Progress compares successive status snapshots and reports true only when a recording session
 * shows every sample counter rising over at least one second; it keeps that pair of snapshots as
 * proof. bridge copies a status object through a fixed list of numeric, boolean and token fields,
 * and allows only camera ids 4, 5, 8 and 9. nativeCodes and nativeTeardown parse line-based native
 * output with strict patterns, and append keeps a rolling window of entries.
 */
package com.mivevia.sharkeye;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CameraDiagnosticData {
    private CameraDiagnosticData() {}

    /**
     * Holds one baseline snapshot (previous) and the elapsed time at which it was seen (at). Calls
     * to observe should come in elapsed order, because an earlier time resets the baseline. proof
     * keeps the last successful pair and is not cleared when the baseline resets.
     */
    static final class Progress {
        private JSONObject previous;
        private long at;
        private JSONObject proof;

        /**
         * Returns an empty object until observe has succeeded once. After that, the latest
         * successful pair stays here even through later failed observations.
         */
        JSONObject proof() {
            return proof == null ? new JSONObject() : proof;
        }

        /**
         * Returns true only for the second of two matching recording snapshots seen 1000 to 5000
         * ms apart, where the update stamp and every sample counter strictly increased. For
         * example, with a baseline at 10000, a call at 10400 returns false and keeps the baseline.
         * A call at 11200 with front samples going from 300 to 330 and rear from 290 to 320
         * returns true and becomes the new baseline.
         */
        boolean observe(JSONObject value, long observedElapsed, boolean recordingRequired) {
            int protocol = value.optInt("protocol", 0);
            // Protocol 6 or later, or the presence of boot_id or updated_elapsed_ms, marks the
            // snapshot as monotonic. That switches the freshness check to BridgeClock and the
            // advance check from updated_ms to updated_elapsed_ms.
            boolean monotonic = protocol >= BridgeClock.PROTOCOL || value.has("boot_id") ||
                    value.has("updated_elapsed_ms");
            long sourceBoot = BridgeClock.integer(value, "boot_id");
            // Non-monotonic snapshots skip the boot check. Monotonic ones need a boot_id that fits
            // in an int and must pass BridgeClock.valid with the 3500 argument.
            boolean freshBoot = !monotonic ||
                    (sourceBoot <= Integer.MAX_VALUE &&
                    BridgeClock.valid(value, (int) sourceBoot, observedElapsed, 3500));
            long[] samples = samples(value);
            long[] ages = ages(value);
            boolean recording = freshBoot && recordingRequired &&
                    value.optBoolean("ready") &&
                    value.optBoolean("busy") &&
                    "recording".equals(value.optString("state")) &&
                    value.optLong("session_id", 0) > 0 &&
                    samples != null && ages != null &&
                    samples.length == ages.length;
            // Every frame age must lie in the range 0 to 1499. workerValues reads a missing age as
            // -1, so an absent age field fails this check.
            if (recording) for (long age : ages) recording &= age >= 0 && age < 1500;
            // Any snapshot that is not recording drops the baseline, so progress must be rebuilt
            // from two fresh recording snapshots.
            if (!recording) {
                previous = null;
                return false;
            }
            // A change of protocol, boot, session or camera selection, or an elapsed gap that goes
            // backwards or exceeds 5000 ms, starts a new baseline instead of comparing unrelated
            // snapshots.
            if (previous == null ||
                    protocol != previous.optInt("protocol", 0) ||
                    (monotonic && sourceBoot != BridgeClock.integer(previous, "boot_id")) ||
                    value.optLong("session_id") != previous.optLong("session_id") ||
                    !selection(value).equals(selection(previous)) ||
                    observedElapsed < at || observedElapsed - at > 5000) {
                previous = value;
                at = observedElapsed;
                return false;
            }
            // When the snapshots are under one second apart, the baseline stays unchanged, so fast
            // polling waits until the gap reaches 1000 ms.
            if (observedElapsed - at < 1000) return false;
            long[] previousSamples = samples(previous);
            // The counts can differ in length if the worker list or the dual setting changed
            // between snapshots. That case counts as no advance.
            boolean advanced = previousSamples != null &&
                    previousSamples.length == samples.length;
            advanced = advanced && (monotonic ?
                    BridgeClock.integer(value, "updated_elapsed_ms") >
                    BridgeClock.integer(previous, "updated_elapsed_ms") :
                    value.optLong("updated_ms") > previous.optLong("updated_ms"));
            // Every counter must grow, so one stalled camera fails the whole comparison.
            if (advanced) for (int index = 0; index < samples.length; index++) {
                advanced &= samples[index] > previousSamples[index];
            }
            // If building the proof throws, the method returns false without moving the baseline.
            if (advanced) try {
                proof = new JSONObject()
                        .put("beforeElapsedMs", at)
                        .put("afterElapsedMs", observedElapsed)
                        .put("before", previous)
                        .put("after", value);
            } catch (JSONException ignored) {
                return false;
            }
            // The baseline moves forward whether or not progress was seen, so the next comparison
            // starts from this snapshot.
            previous = value;
            at = observedElapsed;
            return advanced;
        }

        private static long[] samples(JSONObject status) {
            return workerValues(status, "samples", "front_samples", "rear_samples");
        }

        private static long[] ages(JSONObject status) {
            return workerValues(status, "frame_age_ms", "front_frame_age_ms",
                    "rear_frame_age_ms");
        }

        /**
         * Builds a key for the camera selection. A cameras array is joined with commas, so [4,8]
         * gives "4,8". Otherwise the key is "camera:second_camera", and the second id is -1 when
         * dual is false, so camera 5 without dual gives "5:-1".
         */
        private static String selection(JSONObject status) {
            JSONArray selected = status.optJSONArray("cameras");
            if (selected != null) {
                StringBuilder value = new StringBuilder();
                for (int index = 0; index < selected.length(); index++) {
                    if (index > 0) value.append(',');
                    value.append(selected.optInt(index, -1));
                }
                return value.toString();
            }
            return String.valueOf(status.optInt("camera", -1)) + ":" +
                    (status.optBoolean("dual", true) ?
                    status.optInt("second_camera", -1) : -1);
        }

        /**
         * A workers array of 1 to 4 entries gives one value per worker, read from dynamicKey, and
         * any entry that is not an object makes the result null. Otherwise the front and rear keys
         * are used: two values when dual is true or absent, one value when it is false. Missing
         * keys read as -1.
         */
        private static long[] workerValues(JSONObject status, String dynamicKey,
                                           String frontKey, String rearKey) {
            JSONArray workers = status.optJSONArray("workers");
            if (workers != null && workers.length() >= 1 && workers.length() <= 4) {
                long[] values = new long[workers.length()];
                for (int index = 0; index < values.length; index++) {
                    JSONObject worker = workers.optJSONObject(index);
                    if (worker == null) return null;
                    values[index] = worker.optLong(dynamicKey, -1);
                }
                return values;
            }
            return status.optBoolean("dual", true) ?
                    new long[] {status.optLong(frontKey, -1), status.optLong(rearKey, -1)} :
                    new long[] {status.optLong(frontKey, -1)};
        }
    }

    /**
     * Copies only listed keys that are present. Numbers go through optLong, so a non-numeric value
     * becomes -1; booleans go through optBoolean and strings through token. A JSONException stops
     * copying silently and returns whatever was built so far.
     */
    static JSONObject bridge(JSONObject value) {
        JSONObject bridge = new JSONObject();
        try {
            for (String key : new String[] {"protocol", "finalization_protocol", "updated_ms", "boot_id", "updated_elapsed_ms", "started_ms",
                    "session_id", "camera_count", "camera", "second_camera",
                    "failure_camera", "failure_mask",
                    "stop_observed_ms", "stop_observed_elapsed_ms",
                    "front_samples", "rear_samples",
                    "front_frame_age_ms", "rear_frame_age_ms",
                    "front_exit_code", "rear_exit_code",
                    "front_signal", "rear_signal",
                    "front_raw_frames", "rear_raw_frames",
                    "front_queued_frames", "rear_queued_frames",
                    "front_queue_drops", "rear_queue_drops",
                    "front_input_drops", "rear_input_drops",
                    "front_encoded_samples", "rear_encoded_samples",
                    "front_muxed_samples", "rear_muxed_samples",
                    "front_input_age_ms", "rear_input_age_ms",
                    "front_output_age_ms", "rear_output_age_ms",
                    "front_encoder_stage", "rear_encoder_stage",
                    "front_encoder_rc", "rear_encoder_rc",
                    "front_tail_salvage", "rear_tail_salvage"})
                if (value.has(key)) bridge.put(key, value.optLong(key, -1));
            for (String key : new String[] {"busy", "ready", "dual",
                    "owners_retired",
                    "front_strict_release", "rear_strict_release"})
                if (value.has(key)) bridge.put(key, value.optBoolean(key, false));
            for (String key : new String[] {"state", "failure_reason",
                    "stop_origin", "front_phase", "rear_phase"})
                if (value.has(key)) bridge.put(key, token(value.optString(key, "")));
            JSONArray cameras = value.optJSONArray("cameras");
            // A cameras array longer than four entries is skipped. An id outside 4, 5, 8 and 9
            // returns at once, so neither cameras nor workers appear in the output.
            if (cameras != null && cameras.length() <= 4) {
                JSONArray projectedCameras = new JSONArray();
                for (int index = 0; index < cameras.length(); index++) {
                    int camera = cameras.optInt(index, -1);
                    if (camera != 4 && camera != 5 && camera != 8 && camera != 9) {
                        return bridge;
                    }
                    projectedCameras.put(camera);
                }
                bridge.put("cameras", projectedCameras);
            }
            JSONArray workers = value.optJSONArray("workers");
            if (workers != null && workers.length() <= 4) {
                JSONArray roster = new JSONArray();
                for (int index = 0; index < workers.length(); index++) {
                    JSONObject source = workers.optJSONObject(index);
                    // Entries that are not objects are dropped. A worker with a bad camera id
                    // returns early without a workers array, though cameras copied earlier remain.
                    if (source == null) continue;
                    JSONObject output = new JSONObject();
                    int camera = source.optInt("camera", -1);
                    if (camera != 4 && camera != 5 && camera != 8 && camera != 9) return bridge;
                    for (String key : new String[] {"camera", "samples", "frame_age_ms",
                            "exit_code", "signal", "raw_frames",
                            "queued_frames", "queue_drops", "input_drops",
                            "encoded_samples", "muxed_samples",
                            "input_age_ms", "output_age_ms"}) {
                        if (source.has(key)) output.put(key, source.optLong(key, -1));
                    }
                    for (String key : new String[] {"encoder_stage", "encoder_rc",
                            "tail_salvage"})
                        if (source.has(key)) output.put(key, source.optLong(key, -1));
                    for (String key : new String[] {"finish_attempts"})
                        if (source.has(key)) output.put(key, source.optLong(key, -1));
                    for (String key : new String[] {"finish_phase",
                            "failure_phase"})
                        if (source.has(key)) output.put(key, source.optLong(key, -1));
                    for (String key : new String[] {"finish_camera_ms",
                            "finish_worker_ms",
                            "finish_preview_ms", "finish_input_ms", "finish_queue_ms",
                            "finish_drain_ms", "finish_total_ms", "segment_count"})
                        if (source.has(key)) output.put(key, source.optLong(key, -1));
                    for (String key : new String[] {"segment_stop_rc",
                            "segment_sync_rc", "segment_close_rc",
                            "segment_rename_rc",
                            "segment_reopen_rc",
                            "segment_reopen_close_rc",
                            "segment_bytes", "segment_result"})
                        if (source.has(key)) output.put(key, source.optLong(key, -1));
                    for (String key : new String[] {"strict_release",
                            "finish_observed", "finish_eos", "finish_finalized",
                            "finish_ok", "finish_eos_queued", "segment_present",
                            "segment_partial_absent", "segment_finalized"})
                        if (source.has(key)) output.put(key, source.optBoolean(key, false));
                    if (source.has("phase"))
                        output.put("phase", token(source.optString("phase", "")));
                    roster.put(output);
                }
                bridge.put("workers", roster);
            }
        } catch (JSONException ignored) {}
        return bridge;
    }

    /**
     * Passes strings of up to 100 characters drawn from letters, digits, space and _ . ; : = + /
     * -; anything else, including null, becomes "unknown".
     */
    static String token(String value) {
        return value != null && value.matches("[A-Za-z0-9_ .;:=+/-]{0,100}")
                ? value : "unknown";
    }

    /**
     * Each line matching one of three shapes becomes a record with the camera, the operation name
     * and a signed code. For example, "stop_rc=-5 samples=12" gives stop_rc with -5, and "GET 3"
     * gives GET with 3. Lines that don't match are ignored.
     */
    static JSONArray nativeCodes(String text, int camera) {
        JSONArray result = new JSONArray();
        Pattern pattern = Pattern.compile(
                "^(initialize_rc|set_buffers_rc|start_rc|stop_rc|close_rc|uninitialize_rc|" +
                "encoder_configure_rc|muxer_stop_rc)=(-?[0-9]{1,10})(?: samples=[0-9]+)?$|" +
                "^(FRAME_TIMEOUT|LIVE_FRAME_TIMEOUT|LIVE_RELEASE_FAILED) rc=(-?[0-9]{1,10})$|" +
                "^(GET|DMA_SYNC_FAIL|DMA_SYNC_UNAVAILABLE|" +
                "ENCODER_OUTPUT_ERROR|ENCODER_INPUT_ERROR) (-?[0-9]{1,10})$");
        for (String line : text.split("\\r?\\n")) {
            Matcher match = pattern.matcher(line);
            if (!match.matches()) continue;
            try {
                // The three alternatives put the name in group 1, 3 or 5 and the code in the group
                // right after it. Only the matching alternative has non-null groups.
                int operationIndex = match.group(1) != null ? 1 :
                        match.group(3) != null ? 3 : 5;
                JSONObject record = new JSONObject()
                        .put("camera", camera)
                        .put("operation", match.group(operationIndex))
                        .put("code", Long.parseLong(match.group(operationIndex + 1)));
                // Removing the oldest record before adding keeps only the last 16 matches in
                // order.
                if (result.length() == 16) result.remove(0);
                result.put(record);
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Returns the first CAMERA_TEARDOWN_BEGIN v1 line that matches the expected session and
     * camera, as a JSON object. It returns null when no line matches, or when the text is null,
     * the session is outside 1 to 2^53−1, or the camera is not 0, 4, 5, 8 or 9.
     */
    static JSONObject nativeTeardown(String text, int expectedCamera,
                                     long expectedSession) {
        if (text == null || expectedSession < 1 || expectedSession > BridgeClock.MAX_SAFE ||
                (expectedCamera != 0 && expectedCamera != 4 && expectedCamera != 5 &&
                expectedCamera != 8 && expectedCamera != 9)) return null;
        Pattern probe = Pattern.compile(
                "^CAMERA_TEARDOWN_BEGIN v1 session=([1-9][0-9]{0,15}) camera=([04589]) " +
                "origin=(scope_exit|setup_cancel|reacquire_setup|duration|stop_signal|" +
                "drive_lease_denied|capture_admission_denied|" +
                "encoder_worker_failed|frame_timeout|invalid_buffer|frame_release_failed|" +
                "dma_sync_failed|frame_copy_or_release_failed|encode_queue_failed) " +
                "monotonic_us=([0-9]{1,19}) frames=([0-9]{1,10}) held=([0-5]) " +
                "stopped=([01]) handoff_signal=([01]) intentional=([01]) " +
                "ownership_handoff=([01]) capture_ok=([01]) held_release_failed=([01]) " +
                "streaming=([01]) handle=([01]) initialized=([01])$");
        for (String line : text.split("\\r?\\n")) {
            try {
                // Lines longer than 319 characters are skipped before regex matching.
                if (line.length() > 319) continue;
                Matcher match = probe.matcher(line);
                if (!match.matches()) continue;
                long session = Long.parseLong(match.group(1));
                long monotonic = Long.parseLong(match.group(4));
                long frames = Long.parseLong(match.group(5));
                // Lines for another session or camera are skipped, as are lines with zero
                // monotonic time or frames beyond 32 bits. A 19-digit monotonic value that
                // overflows a long throws, and the catch skips that line.
                if (session != expectedSession ||
                        Integer.parseInt(match.group(2)) != expectedCamera ||
                        monotonic <= 0 || frames > 0xffff_ffffL) continue;
                // The 0/1 flags become booleans. session and camera come from the arguments, which
                // the checks above made equal to the parsed values.
                return new JSONObject()
                        .put("session", expectedSession)
                        .put("camera", expectedCamera)
                        .put("origin", match.group(3))
                        .put("monotonicUs", monotonic)
                        .put("frames", frames)
                        .put("held", Integer.parseInt(match.group(6)))
                        .put("stopped", match.group(7).equals("1"))
                        .put("handoffSignal", match.group(8).equals("1"))
                        .put("intentional", match.group(9).equals("1"))
                        .put("ownershipHandoff", match.group(10).equals("1"))
                        .put("captureOk", match.group(11).equals("1"))
                        .put("heldReleaseFailed", match.group(12).equals("1"))
                        .put("streaming", match.group(13).equals("1"))
                        .put("handle", match.group(14).equals("1"))
                        .put("initialized", match.group(15).equals("1"));
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Returns a new array holding the last maximum−1 entries of source followed by entry, and
     * leaves source unchanged. For example, a source of 10 with maximum 8 copies indices 3 to 9,
     * then adds entry, for 8 items. A maximum of 0 or less yields just entry.
     */
    static JSONArray append(JSONArray source, JSONObject entry, int maximum) {
        JSONArray rolling = new JSONArray();
        for (int index = Math.max(0, source.length() - maximum + 1);
                index < source.length(); index++) {
            rolling.put(source.optJSONObject(index));
        }
        rolling.put(entry);
        return rolling;
    }
}
