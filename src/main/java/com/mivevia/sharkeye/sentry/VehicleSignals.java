/*
 * Turns two kinds of text dump into recording inputs. parse reads the last events for the
 * properties in IDS into a power state and a lock flag, and foreground extracts the
 * resumed-activity lines from an activity-manager dump. Both are all-or-nothing: any doubt yields
 * the UNKNOWN signals or null rather than a partial result.
 */
package com.mivevia.sharkeye.sentry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VehicleSignals {
    // Property ids: the first is the power state, the rest are lock states.
    static final String[] IDS = {
        "2140500f", "21404627", "2140506e", "2140506f", "21405070"
    };

    public final SessionPolicy.Power power;
    public final boolean locked;
    /**
     * A readable record of each property as id=value@timestamp joined by semicolons, or the text
     * unavailable.
     */
    public final String evidence;

    private VehicleSignals(SessionPolicy.Power power, boolean locked, String evidence) {
        this.power = power;
        this.locked = locked;
        this.evidence = evidence;
    }

    public static VehicleSignals parse(String dump) {
        if (dump == null || dump.length() > 4 * 1024 * 1024
                || dump.contains("DUMP TIMEOUT")) {
            return unknown();
        }
        long[] timestamps = new long[IDS.length];
        int[] values = new int[IDS.length];
        boolean[] seen = new boolean[IDS.length];
        // Only lines mentioning a tracked id are examined, and each id must appear on exactly one
        // line. A second occurrence returns unknown rather than picking one.
        for (String line : dump.split("\n")) {
            if (!line.contains("lastEvent:Property:")) continue;
            for (int i = 0; i < IDS.length; i++) {
                if (!line.contains("lastEvent:Property:0x" + IDS[i] + ",")) continue;
                if (seen[i]) return unknown();
                seen[i] = true;
                // The rest of the line must match this exact shape: status 0, zone 0x0, a single
                // int32 value and every other list empty. Anything else, including a nonzero
                // status, returns unknown.
                Matcher match = Pattern.compile("lastEvent:Property:0x"
                    + IDS[i] + ",status: 0,timestamp:([0-9]+),zone:0x0,"
                    + "floatValues: \\[\\],int32Values: \\[([0-9]+)\\],"
                    + "int64Values: \\[\\],bytes: \\[\\],string:"
                    + "\\s*$").matcher(line);
                if (!match.find()) return unknown();
                // Digits alone can still overflow long or int, which parseLong and parseInt report
                // as NumberFormatException.
                try {
                    timestamps[i] = Long.parseLong(match.group(1));
                    values[i] = Integer.parseInt(match.group(2));
                } catch (NumberFormatException error) {
                    return unknown();
                }
                if (timestamps[i] <= 0) return unknown();
            }
        }
        for (boolean found : seen) {
            if (!found) return unknown();
        }
        // A power value of 1 maps to OFF and 2 or 3 map to ON; any value outside 1 to 3 is
        // unknown.
        if (values[0] < 1 || values[0] > 3) return unknown();
        StringBuilder evidence = new StringBuilder();
        boolean locked = true;
        for (int i = 0; i < IDS.length; i++) {
            if (i > 0) {
                // Each lock property must read 1 or 2, and the result counts as locked only if all
                // four read 2. For example, values 2, 2, 1, 2 give locked false.
                if (values[i] != 1 && values[i] != 2) return unknown();
                locked &= values[i] == 2;
            }
            if (i > 0) evidence.append(';');
            evidence.append(IDS[i]).append('=').append(values[i])
                .append('@').append(timestamps[i]);
        }
        return new VehicleSignals(values[0] == 1
            ? SessionPolicy.Power.OFF : SessionPolicy.Power.ON,
            locked, evidence.toString());
    }

    private static VehicleSignals unknown() {
        return new VehicleSignals(SessionPolicy.Power.UNKNOWN, false, "unavailable");
    }

    /**
     * Returns null when the text is not a complete activities dump and the text none when it has
     * no mResumedActivity line. Otherwise it returns every such line, so several resumed
     * activities are all kept.
     */
    public static String foreground(String dump) {
        if (dump == null || !dump.startsWith(
                "ACTIVITY MANAGER ACTIVITIES (dumpsys activity activities)")
                || dump.contains("DUMP TIMEOUT") || dump.length() > 512 * 1024) {
            return null;
        }
        StringBuilder resumed = new StringBuilder();
        for (String line : dump.split("\n")) {
            if (line.contains("mResumedActivity:")) resumed.append(line).append('\n');
        }
        return resumed.length() == 0 ? "none" : resumed.toString();
    }
}
