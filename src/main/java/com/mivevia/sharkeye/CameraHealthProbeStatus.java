/*
 * Turns a probe's log lines into a short health summary, or into the root reason with a prefix
 * when the stats are missing, malformed or disagree with the process exit code. summarize expects
 * one HEALTH_STATS record followed by one HEALTH_END record. parse turns each into an int array
 * whose positions follow the STATS or END name table, bounded by the matching MIN/MAX tables.
 * Checks across fields then run, and fallback cuts its result to 100 characters.
 */
package com.mivevia.sharkeye;

import java.util.List;

final class CameraHealthProbeStatus {
    /**
     * STATS, MIN and MAX are parallel by index, and summarize reads fixed positions such as
     * stats[14] for signal, so reordering any one table changes what those reads mean.
     */
    private static final String[] STATS = {
            "attempted", "null", "dim", "time", "range", "valid",
            "unique", "changes", "span_ms", "min_range", "max_range",
            "cancel", "guard", "age_ms", "signal", "ready",
            "failed", "deadline"
    };
    private static final String[] END = {
            "exit", "cancel", "guard", "age_ms", "signal"
    };
    private static final int[] MIN = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, -1, -2, 0, 0, 0, 0
    };
    private static final int[] MAX = {
            1_000_000, 1_000_000, 1_000_000, 1_000_000, 1_000_000,
            1_000_000, 8, 1_000_000, 60_000,
            255, 255, 9, 3, 60_000, 15, 1, 1, 1
    };
    private static final int[] END_MIN = {0, 0, -1, -2, 0};
    private static final int[] END_MAX = {7, 9, 3, 60_000, 15};

    private CameraHealthProbeStatus() {}

    static String summarize(List<String> lines, int exitCode,
            String root) {
        boolean sawStats = false;
        boolean invalid = false;
        int[] stats = null;
        int[] end = null;
        long bytes = 0L;
        for (String line : lines) {
            if (line == null) continue;
            // Each non-null line counts its length plus one separator. Going past 64 KiB returns
            // at once, without reading the rest.
            bytes += line.length() + 1L;
            if (bytes > 65536L) {
                return "log_too_large; stage_unknown";
            }
            if (line.startsWith("HEALTH_STATS")) {
                sawStats = true;
                // A second stats record, or one after the end record, marks the log invalid.
                // Scanning goes on, and the latest good parse is kept.
                if (stats != null || end != null) invalid = true;
                int[] parsed = parse(line, "HEALTH_STATS", STATS, MIN, MAX);
                if (parsed == null) invalid = true;
                else stats = parsed;
            } else if (line.startsWith("HEALTH_END")) {
                sawStats = true;
                // An end record must follow a stats record.
                if (end != null || stats == null) invalid = true;
                int[] parsed = parse(line, "HEALTH_END", END, END_MIN, END_MAX);
                if (parsed == null) invalid = true;
                else end = parsed;
            }
        }
        // A log with no record prefixes returns root unchanged.
        if (!sawStats) return root;
        if (invalid) return fallback("health_stats_invalid", root);
        if (stats == null || end == null) {
            return fallback("health_stats_incomplete", root);
        }
        // Per-field bounds cannot express these rules: min_range must not exceed max_range, both
        // are -1 or neither is, and a nonzero stats cancel count must equal the end record's.
        if (!signal(stats[14]) || !signal(end[4]) || !exit(end[0])
                || stats[9] > stats[10]
                || (stats[9] == -1) != (stats[10] == -1)
                || (stats[11] != 0 && stats[11] != end[1])) {
            return fallback("health_stats_invalid", root);
        }
        if (end[0] != exitCode) {
            return fallback("health_stats_exit_mismatch", root);
        }
        String base = "h1 n" + stats[11] + "/" + end[1] + " g" + end[2]
                + " d" + stats[17] + " f" + stats[16] + " y" + stats[15]
                + " v" + stats[5] + " u" + stats[6] + " c" + stats[7]
                + " t" + stats[8] + " r" + stats[9] + ":" + stats[10];
        String value = base
                + " j" + stats[1] + "/" + stats[2] + "/" + stats[3]
                + "/" + stats[4] + " a" + stats[0];
        // Only the text before the first ';' in root is appended. A root without ';' adds nothing,
        // and "no_failure_token" is never appended.
        int semicolon = root.indexOf(';');
        String reason = semicolon < 0
                ? "" : root.substring(0, semicolon);
        if (!reason.equals("no_failure_token")
                && reason.length() > 0) {
            // Drop the frame counters when the summary would grow too long.
            if (value.length() + reason.length() + 1 > 100) {
                value = base + " j- a" + stats[0];
            }
            value += " " + reason;
        }
        return value;
    }

    private static int[] parse(String line, String label,
            String[] names, int[] min, int[] max) {
        if (line.length() > 512) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so a trailing space changes the count and
        // rejects the line. STATS lines need exactly 20 parts.
        String[] parts = line.split(" ", -1);
        if (parts.length != names.length + 2
                || !parts[0].equals(label) || !parts[1].equals("v1")) {
            return null;
        }
        int[] values = new int[names.length];
        for (int index = 0; index < names.length; index++) {
            String prefix = names[index] + "=";
            if (!parts[index + 2].startsWith(prefix)) return null;
            String value = parts[index + 2].substring(prefix.length());
            // No plus sign and no leading zeros are allowed, and there are at most 7 digits, or 6
            // after a minus sign, so parseInt always gets a value that fits in an int.
            if (!value.matches("(?:0|[1-9][0-9]{0,6}|-[1-9][0-9]{0,5})")) {
                return null;
            }
            try {
                values[index] = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
                return null;
            }
            if (values[index] < min[index] || values[index] > max[index]) {
                return null;
            }
        }
        return values;
    }

    private static boolean signal(int value) {
        return value == 0 || value == 2 || value == 15;
    }

    private static boolean exit(int value) {
        return value == 0 || value == 4 || value == 5
                || value == 6 || value == 7;
    }

    private static String fallback(String reason, String root) {
        String value = reason + "; " + root;
        // Cuts the combined text to 100 characters, which may split the root reason.
        return value.length() > 100 ? value.substring(0, 100) : value;
    }
}
