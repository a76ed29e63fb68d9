/*
 * Makes side-effect-free recording decisions. power pulls one power-state line out of a text dump,
 * fresh tests whether a timestamp is recent, and mayRecord combines power and foreground facts
 * into one yes or no. Anything ambiguous becomes UNKNOWN or false rather than a guess.
 */
package com.mivevia.sharkeye.sentry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure gates for Sentry sessions. */
public final class SessionPolicy {
    // Vehicle power state parsed from the Power Mute State dump.
    public enum Power { ON, OFF, UNKNOWN }

    public static final long MAX_MS = 600_000;
    public static final long CAP_BYTES = 15_000_000_000L;

    /**
     * Needs exactly one line containing Power Mute State, and exactly one line starting with
     * current within that line and the next three; a duplicate of either returns UNKNOWN. For
     * example, 'current: {5=PowerMode Str}' strips to '5=PowerMode Str', becomes state 5:Str and
     * maps to OFF.
     */
    public static Power power(String dump) {
        if (dump == null || dump.length() > 512 * 1024 || dump.contains("DUMP TIMEOUT")) {
            return Power.UNKNOWN;
        }
        String[] lines = dump.split("\n");
        int section = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains("Power Mute State")) {
                if (section >= 0) return Power.UNKNOWN;
                section = i;
            }
        }
        if (section < 0) return Power.UNKNOWN;
        String current = null;
        for (int i = section; i < Math.min(section + 4, lines.length); i++) {
            // The pattern demands a space or colon right after current, so a line such as
            // currentMode is not taken.
            if (lines[i].trim().matches("current(?:[ :].*)")) {
                if (current != null) return Power.UNKNOWN;
                current = lines[i].trim();
            }
        }
        if (current == null) return Power.UNKNOWN;
        String value = current.substring("current".length()).trim();
        if (value.startsWith(":")) value = value.substring(1).trim();
        if (value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1);
        }
        Matcher power = Pattern.compile(
            "^(\\d+)=PowerMode ([A-Za-z ]+)$").matcher(value);
        if (!power.matches()) return Power.UNKNOWN;
        // Runs of spaces in the mode name are collapsed, so 'DisPlay  on' still matches
        // '10:DisPlay on'. Any pair not listed below, including a known name with another number,
        // yields UNKNOWN.
        String state = power.group(1) + ":"
            + power.group(2).trim().replaceAll(" +", " ");
        switch (state) {
            case "0:Off":
            case "4:Standby":
            case "5:Str":
            case "8:Sleep":
                return Power.OFF;
            case "2:StartUp":
            case "3:Degraded":
            case "10:DisPlay on":
                return Power.ON;
            default:
                return Power.UNKNOWN;
        }
    }

    /**
     * True only for a positive timestamp that is not in the future and is strictly younger than
     * maxAgeMs. With observedAt 1000 and max 2500, now 3499 passes but now 3500 fails.
     */
    public static boolean fresh(long observedAt, long now, long maxAgeMs) {
        return observedAt > 0 && now >= observedAt && now - observedAt < maxAgeMs;
    }

    /**
     * Recording needs power confirmed OFF (UNKNOWN counts as no), a known foreground, and no AVM,
     * other-camera or capacity block.
     */
    public static boolean mayRecord(Power power, boolean foregroundKnown,
                                    boolean avmForeground,
                                    boolean cameraForeground,
                                    boolean capacityLimit) {
        return power == Power.OFF && foregroundKnown
            && !avmForeground && !cameraForeground && !capacityLimit;
    }
}
