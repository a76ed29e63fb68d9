/*
 * Reads bridge-terminal.json from the capture folder and accepts it only if it describes a cleanly
 * finished session. It returns the session id with per-camera ids, exit codes, signals and release
 * flags, in the shape that SavedClipProof.verify takes. Any missing key, bad value, mismatch or
 * I/O error gives null. retire deletes the file.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import org.json.JSONArray;
import org.json.JSONObject;

final class SavedClipTerminalState {
    private SavedClipTerminalState() {
    }

    static Result read(File folder) {
        if (folder == null) return null;
        File terminal = new File(folder, "bridge-terminal.json");
        try {
            // The file must be a regular, non-link file of 2 to 32,768 bytes before it is read.
            if (!Files.isRegularFile(terminal.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || terminal.length() < 2L || terminal.length() > 32_768L) return null;
            JSONObject root = new JSONObject(new String(Files.readAllBytes(
                    terminal.toPath()), StandardCharsets.UTF_8));
            long session = BridgeClock.integer(root, "session_id");
            int selected = root.optInt("camera_count", 0);
            // The defaults are chosen so that a missing key fails: busy and ready default to true,
            // owners_retired to false, and failure_reason to the non-empty "x".
            if (root.optInt("protocol", 0) != 6 || session < 1L
                    || session > BridgeClock.MAX_SAFE || selected < 1 || selected > 4
                    || !"complete".equals(root.optString("state", ""))
                    || root.optBoolean("busy", true) || root.optBoolean("ready", true)
                    || !root.optBoolean("owners_retired", false)
                    || root.optString("failure_reason", "x").length() != 0) return null;
            JSONArray cameras = root.optJSONArray("cameras");
            JSONArray workers = root.optJSONArray("workers");
            // cameras and workers are parallel arrays, each exactly camera_count long.
            if (cameras == null || workers == null || cameras.length() != selected
                    || workers.length() != selected) return null;
            int[] cameraIds = new int[selected];
            int[] exits = new int[selected];
            int[] signals = new int[selected];
            boolean[] strict = new boolean[selected];
            for (int i = 0; i < selected; i += 1) {
                // A missing or non-numeric entry becomes -1 and is rejected by the camera check.
                cameraIds[i] = cameras.optInt(i, -1);
                if (!camera(cameraIds[i])) return null;
                // A pairwise scan is enough to reject repeated ids among at most four entries.
                for (int earlier = 0; earlier < i; earlier += 1) {
                    if (cameraIds[earlier] == cameraIds[i]) return null;
                }
                JSONObject worker = workers.optJSONObject(i);
                // The worker at each index must name the same camera as the camera list at that
                // index.
                if (worker == null || worker.optInt("camera", -1) != cameraIds[i]) return null;
                exits[i] = worker.optInt("exit_code", -1);
                signals[i] = worker.optInt("signal", -1);
                strict[i] = worker.optBoolean("strict_release", false);
                // Each worker needs exit code 0 or 7, signal 0 and strict_release true. Missing
                // values default to failing ones.
                if ((exits[i] != 0 && exits[i] != 7) || signals[i] != 0 || !strict[i]) {
                    return null;
                }
            }
            return new Result(session, cameraIds, exits, signals, strict);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns true only if the file existed and was deleted, and false if it was absent or
     * deletion threw.
     */
    static boolean retire(File folder) {
        try {
            return Files.deleteIfExists(new File(folder, "bridge-terminal.json").toPath());
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Only these four camera ids are accepted.
     */
    private static boolean camera(int camera) {
        return camera == 4 || camera == 5 || camera == 8 || camera == 9;
    }

    static final class Result {
        final long session;
        final int[] cameras;
        final int[] exits;
        final int[] signals;
        final boolean[] strict;

        Result(long session, int[] cameras, int[] exits, int[] signals, boolean[] strict) {
            this.session = session;
            this.cameras = cameras;
            this.exits = exits;
            this.signals = signals;
            this.strict = strict;
        }
    }
}
