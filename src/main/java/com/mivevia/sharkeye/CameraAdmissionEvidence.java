/*
 * Parses one-line camera admission denial reports in two formats, the second adding boot and
 * expected_boot, into Records that keep identifying fields plus a compact status string. parse
 * checks the prefix, exact token count, key order, number syntax and per-field ranges, and returns
 * null on any mismatch; Reader wraps parse and drops repeats per session, role, camera and second
 * for each source.
 */
package com.mivevia.sharkeye;

import java.util.LinkedHashMap;

final class CameraAdmissionEvidence {
    private static final String[] V1_KEYS = {
            "session", "role", "camera", "second", "site", "source", "cause",
            "errno", "read_error", "eof", "count", "state", "stamp_ms",
            "now_ms", "age_ms"
    };
    /**
     * The v2 key list is the v1 list plus two keys, so indexes 0 to 14 mean the same in both
     * formats.
     */
    private static final String[] V2_KEYS = {
            "session", "role", "camera", "second", "site", "source", "cause",
            "errno", "read_error", "eof", "count", "state", "stamp_ms",
            "now_ms", "age_ms", "boot", "expected_boot"
    };

    static final class Record {
        final long session;
        final int role;
        final int camera;
        final int second;
        final int source;
        final String status;
        /**
         * Values arrive in key order; indexes 4 and 6 to 16 are kept only inside status.
         */
        Record(long[] values, boolean v2) {
            session = values[0];
            role = (int) values[1];
            camera = (int) values[2];
            second = (int) values[3];
            source = (int) values[5];
            // v2 drops most separators and prints boot, expected boot, stamp and now in base 36,
            // so a stamp of 1000 becomes rs; v1 keeps space-separated decimal fields.
            status = v2
                    ? "a2 r" + role + "p" + values[4] + "x" + source
                            + "c" + values[6] + " e" + values[7]
                            + "q" + values[8] + "z" + values[9]
                            + "n" + values[10] + "s" + values[11]
                            + " b" + Long.toString(values[15], 36)
                            + "/" + Long.toString(values[16], 36)
                            + " t" + Long.toString(values[12], 36)
                            + "w" + Long.toString(values[13], 36)
                            + "a" + values[14]
                    : "a1 r" + role + " p" + values[4] + " x" + source
                            + " c" + values[6] + " e" + values[7]
                            + " q" + values[8] + " z" + values[9]
                            + " n" + values[10] + " s" + values[11]
                            + " t" + values[12] + " w" + values[13]
                            + " a" + values[14];
        }
    }

    static Record parse(String line) {
        if (line == null || line.length() > 512) return null;
        boolean v2 = line.startsWith("ADMISSION_DENY v2 ");
        if (!v2 && !line.startsWith("ADMISSION_DENY v1 ")) return null;
        String[] keys = v2 ? V2_KEYS : V1_KEYS;
        // A limit of -1 keeps trailing empty tokens, so a trailing or doubled space changes the
        // count and the line is rejected.
        String[] parts = line.split(" ", -1);
        if (parts.length != keys.length + 2) return null;
        long[] values = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String prefix = keys[i] + "=";
            if (!parts[i + 2].startsWith(prefix)) return null;
            String value = parts[i + 2].substring(prefix.length());
            // No leading zeros or plus sign and at most 19 digits; a 19-digit value beyond the
            // long range still reaches parseLong and is caught.
            if (!value.matches("(?:0|[1-9][0-9]{0,18}|-[1-9][0-9]{0,18})")) return null;
            try { values[i] = Long.parseLong(value); }
            catch (NumberFormatException e) { return null; }
        }
        // second may be -1 for none, cause goes up to 8 in v2 but 5 in v1, state must fit an int,
        // and stamp_ms and now_ms are not range-checked.
        if (values[0] < 1 || values[0] > BridgeClock.MAX_SAFE
                || values[1] < 0 || values[1] > 1
                || !camera(values[2]) || (values[3] != -1 && !camera(values[3]))
                || values[4] < 1 || values[4] > 4
                || values[5] < 1 || values[5] > 2
                || values[6] < 1 || values[6] > (v2 ? 8 : 5)
                || values[7] < 0 || values[7] > 4095
                || values[8] < -1 || values[8] > 1
                || values[9] < -1 || values[9] > 1
                || values[10] < -2 || values[10] > (v2 ? 3 : 2)
                || values[11] < Integer.MIN_VALUE || values[11] > Integer.MAX_VALUE
                || values[14] < -60000 || values[14] > 60000) return null;
        if (v2 && (values[15] < -1 || values[15] > Integer.MAX_VALUE
                || values[16] < -1 || values[16] > Integer.MAX_VALUE)) {
            return null;
        }
        return new Record(values, v2);
    }

    private static boolean camera(long id) {
        return id == 0 || id == 4 || id == 5 || id == 8 || id == 9;
    }

    /** Drops repeats of the same slot and source, remembering the 32 most recent slots. */
    static final class Reader {
        private final LinkedHashMap<String, Integer> seen = new LinkedHashMap<>();

        Record accept(String line) {
            Record record = parse(line);
            if (record == null) return null;
            String slot = record.session + ":" + record.role + ":" + record.camera
                    + ":" + record.second;
            Integer mask = seen.get(slot);
            // source is 1 or 2, so bits 2 and 4 record which sources were already accepted for a
            // slot.
            int bit = 1 << record.source;
            if (mask != null && (mask & bit) != 0) return null;
            seen.put(slot, (mask == null ? 0 : mask) | bit);
            // Removes the oldest inserted slot; putting an existing slot again keeps its position,
            // so a busy slot can be evicted and then accepted again.
            if (seen.size() > 32) seen.remove(seen.keySet().iterator().next());
            return record;
        }
    }

    private CameraAdmissionEvidence() {}
}
