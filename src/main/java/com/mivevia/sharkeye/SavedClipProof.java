/*
 * Confirms that a completed recording session saved a valid clip for every selected camera, then
 * builds a JSON proof and totals the clip bytes. verify first checks the recorder's final state
 * and each camera's exit data. It then calls worker per camera. worker reads the tail of that
 * camera's flat log, requires exactly one successful ENCODER_FINISH line, parses the
 * SEGMENT_FINALIZED line before it, and checks the named MP4 against its logged size and against
 * Mp4Index.videoProof. Any failed check anywhere returns null, so a result always covers every
 * camera.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SavedClipProof {
    private static final String FINAL = "SEGMENT_FINALIZED v2 ";

    private SavedClipProof() {
    }

    static Result verify(File folder, long session, long revision, int[] cameras,
                         String recorderState, boolean busy, boolean ownersRetired, String failure,
                         int[] exits, int[] signals, boolean[] strict) {
        // The session upper bound is 2^53−1, the largest integer a double holds exactly. The
        // recorder must report "complete", not busy, owners retired, with an empty failure text,
        // and every per-camera array must match the camera count.
        if (folder == null || session < 1L || session > BridgeClock.MAX_SAFE
                || revision <= 0L || cameras == null || cameras.length < 1
                || cameras.length > 4 || !"complete".equals(recorderState) || busy || !ownersRetired
                || failure == null || failure.length() != 0 || exits == null || signals == null
                || strict == null || exits.length != cameras.length
                || signals.length != cameras.length || strict.length != cameras.length) return null;
        try {
            JSONArray array = new JSONArray();
            long total = 0;
            boolean[] seen = new boolean[10];
            for (int i = 0; i < cameras.length; i += 1) {
                int camera = cameras[i];
                // camera() is tested first, so seen is only indexed with 4, 5, 8 or 9, all within
                // its 10 slots. A camera listed twice fails on its second appearance.
                if (!camera(camera) || seen[camera] || signals[i] != 0 || !strict[i]
                        || (exits[i] != 0 && exits[i] != 7)) return null;
                seen[camera] = true;
                JSONObject worker = worker(folder, session, camera);
                if (worker == null) return null;
                long bytes = worker.getLong("bytes");
                // Rejects a total that would overflow a long instead of wrapping to a negative
                // sum.
                if (total > Long.MAX_VALUE - bytes) return null;
                total += bytes;
                array.put(worker);
            }
            // allSelected is written as true because any camera failing a check has already
            // returned null.
            return new Result(new JSONObject()
                    .put("schemaVersion", 1).put("revision", revision).put("sessionId", session)
                    .put("selectedCount", cameras.length).put("allSelected", true)
                    .put("cameras", array), total);
        } catch (Exception exception) {
            return null;
        }
    }

    private static JSONObject worker(File folder, long session, int camera) throws Exception {
        // The log must be a non-empty regular file, named from the camera id and session. Symbolic
        // links are not followed, so a link fails this test.
        File flat = new File(folder, "camera-" + camera + '-' + session + "-flat.log");
        if (!Files.isRegularFile(flat.toPath(), LinkOption.NOFOLLOW_LINKS)
                || flat.length() < 1L) return null;
        // Only the last 64 KiB is examined, so lines earlier in a longer log are not seen.
        List<String> lines = tail(flat, 65_536);
        Finalized finalized = null;
        int finishIndex = -1;
        int finishes = 0;
        // Every finish line in the window must pass, and there must be exactly one.
        for (int i = 0; i < lines.size(); i += 1) {
            if (lines.get(i).startsWith("ENCODER_FINISH ")) {
                if (!successfulFinish(lines.get(i))) return null;
                finishes += 1;
                finishIndex = i;
            }
        }
        if (finishes != 1) return null;
        // A finalize record after the finish line means the log does not end in a single finished
        // segment.
        for (int i = finishIndex + 1; i < lines.size(); i += 1) {
            if (lines.get(i).startsWith("SEGMENT_FINALIZED ")) return null;
        }
        // Each finalize record before the finish must parse, and the last one decides which file
        // is checked.
        for (int i = 0; i < finishIndex; i += 1) {
            if (lines.get(i).startsWith("SEGMENT_FINALIZED ")) {
                finalized = finalized(lines.get(i), folder, camera);
                if (finalized == null) return null;
            }
        }
        // The clip must be a regular, non-link file whose current length equals the byte count in
        // the log.
        if (finalized == null || !Files.isRegularFile(
                finalized.file.toPath(), LinkOption.NOFOLLOW_LINKS)
                || finalized.file.length() != finalized.bytes) return null;
        // A leftover ".partial-" file of the same name fails the proof, even if the final file
        // looks complete.
        if (!Files.notExists(new File(folder, ".partial-" + finalized.file.getName()).toPath(),
                LinkOption.NOFOLLOW_LINKS)) return null;
        // Parsing the container must agree with the logged size as well.
        Mp4Index.VideoProof proof = Mp4Index.videoProof(finalized.file);
        if (proof == null || proof.bytes != finalized.bytes) return null;
        // The fixed true flags are only reached after the checks they name have passed.
        return new JSONObject()
                .put("camera", camera).put("bytes", proof.bytes).put("durationMs", proof.durationMs)
                .put("videoTracks", proof.tracks).put("eos", true).put("finalized", true)
                .put("reopened", true).put("containerValid", true)
                .put("partialAbsent", true).put("muxerStopCode", finalized.stop)
                .put("syncCode", finalized.sync).put("closeCode", finalized.close)
                .put("renameCode", finalized.rename).put("reopenCode", finalized.reopen)
                .put("reopenCloseCode", finalized.reopenClose).put("resultCode", finalized.result);
    }

    /**
     * The line is normalised by CameraWorkerEvidence.encoder and must pass the v3 status check. It
     * must then split into exactly 12 space-separated tokens, with fixed values at positions 1–3,
     * 5 and 7–10. Positions 4 and 11 are not checked.
     */
    private static boolean successfulFinish(String line) {
        String canonical = CameraWorkerEvidence.encoder(line);
        if (canonical == null || !CameraWorkerEvidence.encoderV3Status(canonical)) return false;
        String[] tokens = canonical.split(" ", -1);
        if (tokens.length != 12) return false;
        try {
            return tokens[1].equals("s0") && tokens[2].equals("h-1")
                    && tokens[3].equals("r0")
                    && tokens[5].equals("e1")
                    && Long.parseLong(tokens[6].substring(1), 36) >= 2L
                    && tokens[7].equals("f1") && tokens[8].equals("o1")
                    && tokens[9].equals("q1")
                    && tokens[10].equals("p4");
        } catch (Exception exception) {
            return false;
        }
    }

    private static Finalized finalized(String line, File folder, int camera) {
        // Lines over 1,024 characters, or without the version-2 prefix, are rejected before any
        // parsing.
        if (line == null || line.length() > 1_024 || !line.startsWith(FINAL)) return null;
        // The fields must appear in exactly this order, each as name=value followed by a single
        // space.
        String[] fields = {
                "stop", "sync", "close", "rename", "reopen", "reopen_close", "bytes",
                "partial_absent", "finalized", "result"
        };
        long[] values = new long[10];
        int offset = FINAL.length();
        try {
            for (int i = 0; i < fields.length; i += 1) {
                String prefix = fields[i] + '=';
                if (!line.startsWith(prefix, offset)) return null;
                int end = line.indexOf(' ', offset + prefix.length());
                if (end < 0) return null;
                String text = line.substring(offset + prefix.length(), end);
                // Only canonical decimals pass: 0, or up to 19 digits with no leading zero and an
                // optional minus. A 19-digit value above Long.MAX_VALUE still throws in parseLong
                // and ends in null.
                if (!text.matches("(?:0|[1-9][0-9]{0,18}|-[1-9][0-9]{0,18})")) {
                    return null;
                }
                values[i] = Long.parseLong(text);
                offset = end + 1;
            }
            if (!line.startsWith("path=", offset)) return null;
            // The path is the rest of the line, so it may contain spaces.
            String fileText = line.substring(offset + 5);
            // The clip must sit directly in the folder. The name pattern allows no separator, so
            // for folder /x, path=/x/camera-4-12-flat.mp4 passes and /x/sub/... fails.
            String prefix = folder.getAbsolutePath() + File.separator;
            if (!fileText.startsWith(prefix)) return null;
            String name = fileText.substring(prefix.length());
            if (!name.matches("camera-" + camera + "-[1-9][0-9]{0,15}-flat\\.mp4")) {
                return null;
            }
            // Every step code and the result must be 0, bytes positive, and partial_absent and
            // finalized exactly 1. The int casts below therefore only ever narrow zeros.
            if (values[0] != 0L || values[1] != 0L || values[2] != 0L || values[3] != 0L
                    || values[4] != 0L || values[5] != 0L || values[6] <= 0L
                    || values[7] != 1L || values[8] != 1L || values[9] != 0L) return null;
            return new Finalized(
                    new File(folder, name), (int) values[0], (int) values[1], (int) values[2],
                    (int) values[3], (int) values[4], (int) values[5], values[6],
                    (int) values[9]);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads at most maximum bytes from the end of the file as UTF-8 and returns only complete,
     * non-empty lines. The content after the final newline is treated as unfinished and dropped,
     * so "a\nb\nc" gives [a, b].
     */
    private static List<String> tail(File file, int maximum) throws Exception {
        ArrayList<String> lines = new ArrayList<>();
        try (RandomAccessFile raw = new RandomAccessFile(file, "r")) {
            long length = raw.length();
            // The cast can't overflow because the value is capped by an int maximum.
            int size = (int) Math.min(length, maximum);
            raw.seek(length - size);
            byte[] bytes = new byte[size];
            raw.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (length > size) {
                // Drop the partial first line of a truncated read.
                int newline = text.indexOf('\n');
                // A truncated window holding no newline has no complete line, so nothing is
                // returned.
                if (newline < 0) return lines;
                text = text.substring(newline + 1);
            }
            int last = text.lastIndexOf('\n');
            if (last < 0) return lines;
            for (String line : text.substring(0, last).split("\\n", -1)) {
                if (!line.isEmpty()) lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Only these four camera ids are accepted.
     */
    private static boolean camera(int camera) {
        return camera == 4 || camera == 5 || camera == 8 || camera == 9;
    }

    /**
     * Pairs the proof JSON with the summed clip bytes.
     */
    static final class Result {
        final JSONObject proof;
        final long bytes;

        Result(JSONObject proof, long bytes) {
            this.proof = proof;
            this.bytes = bytes;
        }
    }

    /**
     * Holds one parsed finalize record: the clip file, its step codes and its logged byte count.
     */
    private static final class Finalized {
        final File file;
        final int stop;
        final int sync;
        final int close;
        final int rename;
        final int reopen;
        final int reopenClose;
        final long bytes;
        final int result;

        Finalized(File file, int stop, int sync, int close, int rename, int reopen,
                  int reopenClose, long bytes, int result) {
            this.file = file;
            this.stop = stop;
            this.sync = sync;
            this.close = close;
            this.rename = rename;
            this.reopen = reopen;
            this.reopenClose = reopenClose;
            this.bytes = bytes;
            this.result = result;
        }
    }
}
