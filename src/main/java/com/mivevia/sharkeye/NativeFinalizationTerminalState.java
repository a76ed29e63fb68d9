/*
 * Reads a native terminal diagnostic marker from the diagnostics directory, checks it against the
 * requested session, and returns a normalized summary. Any rejected or unreadable input gives an
 * empty JSONObject. read performs file checks, then top-level field checks, then checks each
 * camera's worker entry through validWorker before copying the NUMERIC and BOOLEAN keys into
 * camelCase output. number enforces numeric top-level fields and camera restricts which ids are
 * accepted. The class keeps no state beyond the constant key tables.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeFinalizationTerminalState {
    /**
     * Every worker must carry each of these keys as a JSON Number. validWorker checks them, and
     * read then copies them as longs in this order.
     */
    private static final String[] NUMERIC = {"camera", "samples", "frame_age_ms", "exit_code", "signal",
            "raw_frames", "queued_frames", "queue_drops", "input_drops", "encoded_samples", "muxed_samples",
            "input_age_ms", "output_age_ms", "encoder_stage", "encoder_rc", "tail_salvage", "finish_attempts",
            "finish_phase", "failure_phase", "finish_camera_ms", "finish_worker_ms", "finish_preview_ms",
            "finish_input_ms", "finish_queue_ms", "finish_drain_ms", "finish_total_ms", "segment_count",
            "segment_stop_rc", "segment_sync_rc", "segment_close_rc", "segment_rename_rc",
            "segment_reopen_rc", "segment_reopen_close_rc", "segment_bytes", "segment_result"};
    /**
     * Every worker must carry each of these keys as a JSON boolean, or validWorker rejects it.
     */
    private static final String[] BOOLEAN = {"strict_release", "finish_observed", "finish_eos",
            "finish_finalized", "finish_ok", "finish_eos_queued", "segment_present",
            "segment_partial_absent", "segment_finalized"};

    static JSONObject read(File diagnosticsRoot, long sessionId, long revision) {
        // The session id must be positive and no larger than the largest integer a double holds
        // exactly. The revision must be positive. An empty object here means the same as a missing
        // marker.
        if (diagnosticsRoot == null || sessionId < 1L || sessionId > BridgeClock.MAX_SAFE
                || revision <= 0L) return new JSONObject();
        File marker = new File(diagnosticsRoot, "bridge-diagnostic-terminal.json");
        try {
            // NOFOLLOW_LINKS together with the explicit symlink test rejects links. The size
            // window caps the read at 32 KiB before parsing, and 2 bytes is the smallest possible
            // object, "{}".
            if (!Files.isRegularFile(marker.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(marker.toPath()) || marker.length() < 2L
                    || marker.length() > 32_768L) return new JSONObject();
            JSONObject root = new JSONObject(new String(Files.readAllBytes(marker.toPath()),
                    StandardCharsets.UTF_8));
            // session_id must be a real Number and not a string before it is compared. busy and
            // ready default to true, so a missing flag rejects the marker. owners_retired defaults
            // to false, so it must be present and true.
            if (root.optInt("protocol", 0) != 6
                    || root.optInt("finalization_protocol", 0) != 1
                    || !(root.opt("session_id") instanceof Number)
                    || BridgeClock.integer(root, "session_id") != sessionId
                    || root.optBoolean("busy", true) || root.optBoolean("ready", true)
                    || !root.optBoolean("owners_retired", false)) return new JSONObject();
            String state = root.optString("state", "");
            // Only the two terminal states are accepted. Any other state, or a missing one,
            // returns empty.
            if (!state.equals("complete") && !state.equals("error")) return new JSONObject();
            String origin = root.optString("stop_origin", "");
            // String.matches requires the whole value to equal one of the alternatives, so a
            // prefix or suffix of an allowed origin is rejected.
            if (!origin.matches("recording_disabled|head_unit_sleep|storage_full|camera_selection|"
                    + "stop_request|process_signal|fault_fence|camera_priority_or_lease|"
                    + "worker_exit|health_failure|worker_release|startup_failure")) return new JSONObject();
            // number throws on a missing or non-numeric field. The throw lands in the catch below
            // and yields an empty object.
            long stopMs = number(root, "stop_observed_ms");
            long stopElapsedMs = number(root, "stop_observed_elapsed_ms");
            if (stopMs <= 0L || stopElapsedMs <= 0L) return new JSONObject();
            int cameraCount = root.optInt("camera_count", 0);
            JSONArray cameras = root.optJSONArray("cameras");
            JSONArray workers = root.optJSONArray("workers");
            // One to four cameras are allowed, and both arrays must have exactly camera_count
            // entries so that worker index i pairs with camera index i.
            if (cameraCount < 1 || cameraCount > 4 || cameras == null || workers == null
                    || cameras.length() != cameraCount || workers.length() != cameraCount)
                return new JSONObject();
            JSONArray normalizedWorkers = new JSONArray();
            JSONArray normalizedCameras = new JSONArray();
            for (int index = 0; index < cameraCount; ++index) {
                // A missing or non-integer entry becomes -1, which camera() rejects.
                int camera = cameras.optInt(index, -1);
                if (!camera(camera)) return new JSONObject();
                // Each id is compared with all earlier ids, and -2 can never equal a valid id. For
                // example, cameras [4,4] fails when index 1 matches index 0.
                for (int previous = 0; previous < index; ++previous) {
                    if (cameras.optInt(previous, -2) == camera) return new JSONObject();
                }
                JSONObject worker = workers.optJSONObject(index);
                // The worker at the same index must name the same camera, so the two arrays cannot
                // be shuffled independently.
                if (worker == null || worker.optInt("camera", -1) != camera || !validWorker(worker))
                    return new JSONObject();
                JSONObject normalized = new JSONObject();
                // getLong and getBoolean cannot fail here because validWorker already confirmed
                // every key's type.
                for (String key : NUMERIC) normalized.put(key, worker.getLong(key));
                for (String key : BOOLEAN) normalized.put(key, worker.getBoolean(key));
                normalized.put("phase", worker.getString("phase"));
                normalizedWorkers.put(normalized);
                normalizedCameras.put(camera);
            }
            // allWorkersRetired is fixed to true because owners_retired was already required.
            // bootId falls back to -1 when absent.
            return new JSONObject().put("schemaVersion", 1)
                    .put("source", "native_all_workers_terminal").put("revision", revision)
                    .put("sessionId", sessionId).put("bootId", root.optInt("boot_id", -1))
                    .put("state", state).put("failureReason", CameraDiagnosticData.token(
                            root.optString("failure_reason", ""))).put("allWorkersRetired", true)
                    .put("stopOrigin", origin).put("stopObservedAtMs", stopMs)
                    .put("stopObservedElapsedMs", stopElapsedMs).put("cameras", normalizedCameras)
                    .put("workers", normalizedWorkers);
        } catch (Exception unavailable) {
            // IO, parse and type errors all collapse into the same empty result as a missing
            // marker.
            return new JSONObject();
        }
    }

    /**
     * Returns true only when types, ranges and cross-field consistency all hold. Exceptions from
     * get calls count as invalid.
     */
    private static boolean validWorker(JSONObject worker) {
        try {
            for (String key : NUMERIC) {
                if (!(worker.opt(key) instanceof Number)) return false;
            }
            for (String key : BOOLEAN) if (!(worker.opt(key) instanceof Boolean)) return false;
            if (!worker.optString("phase", "").matches("setup|capture|releasing|finalizing|done"))
                return false;
            long exitCode = worker.getLong("exit_code");
            long signal = worker.getLong("signal");
            long stage = worker.getLong("encoder_stage");
            long salvage = worker.getLong("tail_salvage");
            // Allowed ranges are exit_code -1..255, signal 0..64, encoder_stage 0..21 and
            // tail_salvage 0..2.
            if (exitCode < -1L || exitCode > 255L || signal < 0L || signal > 64L
                    || stage < 0L || stage > 21L || salvage < 0L || salvage > 2L) return false;
            boolean observed = worker.getBoolean("finish_observed");
            long attempts = worker.getLong("finish_attempts");
            long phase = worker.getLong("finish_phase");
            long failurePhase = worker.getLong("failure_phase");
            // Every finish timing must lie between -1 and 60000 ms.
            for (String key : new String[] {"finish_camera_ms", "finish_worker_ms",
                    "finish_preview_ms", "finish_input_ms", "finish_queue_ms", "finish_drain_ms",
                    "finish_total_ms"}) {
                long elapsed = worker.getLong(key);
                if (elapsed < -1L || elapsed > 60_000L) return false;
            }
            // If finish was not observed, the finish fields must hold neutral values: zero
            // attempts, phase 0, failure_phase -1 and every finish flag false. If it was observed,
            // attempts must be 0..1000000, phase 1..4, and failure_phase -1..phase. Stage 0
            // forbids a failure phase, and finish_ok must equal finish_finalized && stage==0. For
            // example, finalized true with stage 3 requires finish_ok false.
            if (!observed) {
                if (attempts != 0L || phase != 0L || failurePhase != -1L
                        || worker.getBoolean("finish_eos") || worker.getBoolean("finish_finalized")
                        || worker.getBoolean("finish_ok") || worker.getBoolean("finish_eos_queued")) {
                    return false;
                }
            } else if (attempts < 0L || attempts > 1_000_000L || phase < 1L || phase > 4L
                    || failurePhase < -1L || failurePhase > phase
                    || (stage == 0L && failurePhase != -1L)
                    || worker.getBoolean("finish_ok") != (worker.getBoolean("finish_finalized")
                    && stage == 0L)) {
                return false;
            }
            boolean present = worker.getBoolean("segment_present");
            boolean absent = worker.getBoolean("segment_partial_absent");
            boolean finalized = worker.getBoolean("segment_finalized");
            long count = worker.getLong("segment_count");
            long result = worker.getLong("segment_result");
            long bytes = worker.getLong("segment_bytes");
            // With no segment, count must be 0 and every rc, bytes and result must be -1, with
            // both flags false. The method returns here.
            if (!present) {
                return count == 0L && worker.getLong("segment_stop_rc") == -1L
                        && worker.getLong("segment_sync_rc") == -1L
                        && worker.getLong("segment_close_rc") == -1L
                        && worker.getLong("segment_rename_rc") == -1L
                        && worker.getLong("segment_reopen_rc") == -1L
                        && worker.getLong("segment_reopen_close_rc") == -1L
                        && bytes == -1L && !absent && !finalized && result == -1L;
            }
            // A present segment needs count 1..10000 and result 0..7, and segment_finalized must
            // be true exactly when result is 0.
            if (count < 1L || count > 10_000L || result < 0L || result > 7L
                    || finalized != (result == 0L) || bytes < -1L) return false;
            // A successful result 0 requires every rc to be 0, a positive byte count and
            // segment_partial_absent. Nonzero results fall through to true without checking the
            // rcs.
            if (result == 0L) {
                return worker.getLong("segment_stop_rc") == 0L
                        && worker.getLong("segment_sync_rc") == 0L
                        && worker.getLong("segment_close_rc") == 0L
                        && worker.getLong("segment_rename_rc") == 0L
                        && worker.getLong("segment_reopen_rc") == 0L
                        && worker.getLong("segment_reopen_close_rc") == 0L
                        && bytes > 0L && absent;
            }
        } catch (Exception invalid) {
            return false;
        }
        return true;
    }

    /**
     * Rejects a missing key or a non-Number value, such as the string "5", before reading the
     * value as a long.
     */
    private static long number(JSONObject root, String key) throws Exception {
        if (!(root.opt(key) instanceof Number)) throw new Exception("number");
        return root.getLong(key);
    }

    /**
     * Only camera ids 4, 5, 8 and 9 are accepted.
     */
    private static boolean camera(int id) {
        return id == 4 || id == 5 || id == 8 || id == 9;
    }

    private NativeFinalizationTerminalState() {}
}
