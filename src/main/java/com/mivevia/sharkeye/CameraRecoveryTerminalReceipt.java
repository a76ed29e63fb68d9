/*
 * Builds a display summary of the latest camera recovery attempt from SharedPreferences: an
 * identity string, the terminal and manual outcome, and a native receipt taken from retained
 * health evidence. Outcomes are shown only when the stored attempt targets the stored fault
 * revision and session and belongs to the current boot. Evidence is used only when its revision,
 * boot and generation match that attempt. Stored strings pass through safeStatus, safeText or
 * token before display, and any exception yields the fixed unavailable snapshot.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class CameraRecoveryTerminalReceipt {
    /**
     * Immutable holder for the three display strings.
     */
    static final class Snapshot {
        final String identity;
        final String terminal;
        final String nativeResult;

        Snapshot(String identity, String terminal, String nativeResult) {
            this.identity = identity;
            this.terminal = terminal;
            this.nativeResult = nativeResult;
        }
    }

    private static final String HEALTH = "critical_health_v1";

    private CameraRecoveryTerminalReceipt() {}

    static Snapshot read(Context context) {
        if (context == null) return unavailable();
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "sharksight", Context.MODE_PRIVATE);
            long revision = prefs.getLong("camera_fault_revision", -1L);
            int faultBoot = (int) prefs.getLong("camera_fault_boot", -1L);
            long attempt = prefs.getLong("camera_fault_attempt", -1L);
            int attemptBoot = (int) prefs.getLong(
                    "camera_fault_attempt_boot", -1L);
            long session = prefs.getLong("camera_fault_session", -1L);
            long attemptSession = prefs.getLong(
                    "camera_fault_attempt_session", -1L);
            long generation = prefs.getLong(
                    "camera_fault_attempt_generation", -1L);
            // The identity is built before the selection check, so even an unmatched attempt
            // reports what was stored. A route that is not a lowercase token shows as unknown.
            String identity = "fault boot " + faultBoot
                    + " · attempt boot " + attemptBoot
                    + " · revision " + revision
                    + " · session " + session
                    + " · generation " + generation
                    + " · "
                    + token(prefs.getString(
                    "camera_fault_attempt_route", ""), "unknown");
            String nativeText = "No exact retained native receipt";
            // Because faultBoot must be non-negative, attemptBoot is non-negative too. That means
            // the -2 defaults used further down can never match.
            boolean selected = revision > 0L && faultBoot >= 0
                    && attempt == revision
                    && attemptSession == session
                    && attemptBoot >= faultBoot
                    && attemptBoot == CameraBoot.read(context)
                    && generation > 0L;
            if (!selected) {
                return new Snapshot(identity,
                        "Terminal outcome unavailable", nativeText);
            }
            String recovery = safeText(prefs.getString(
                    "camera_fault_recovery_outcome", ""));
            // The manual outcome is shown only when all five manual keys name this exact revision,
            // boot, session and generation, and that generation was consumed; otherwise it reads
            // unknown.
            String manual = prefs.getLong(
                    "camera_fault_manual_revision", -1L) == revision
                    && prefs.getLong(
                    "camera_fault_manual_boot", -1L) == attemptBoot
                    && prefs.getLong(
                    "camera_fault_manual_session", -1L) == session
                    && prefs.getLong(
                    "camera_fault_manual_generation", -1L)
                    == generation
                    && prefs.getLong(
                    "camera_fault_manual_consumed_generation", -1L)
                    == generation
                    ? token(prefs.getString(
                    "camera_fault_manual_outcome", ""), "unknown")
                    : "unknown";
            String terminal = (recovery.length() == 0
                    ? "Terminal outcome unavailable" : recovery)
                    + " · manual " + manual;

            // Malformed JSON throws here and lands in the catch, which returns the unavailable
            // snapshot.
            JSONObject evidence = new JSONObject(context.getSharedPreferences(
                    "sharksight_diagnostic_evidence", Context.MODE_PRIVATE)
                    .getString(HEALTH, "{}"));
            if (evidence.optLong("revision", -2L) != revision
                    || evidence.optInt("boot", -2) != attemptBoot
                    || evidence.optLong("generation", -2L) != generation) {
                return new Snapshot(identity, terminal, nativeText);
            }
            // Example: revision 7, boot 2 and generation 3 give h1 r7 b2 g3. Entries with any
            // other trigger are ignored.
            String trigger = "h1 r" + revision
                    + " b" + attemptBoot + " g" + generation;
            JSONArray entries = evidence.optJSONArray("entries");
            boolean dispatch = false;
            StringBuilder exits = new StringBuilder();
            if (entries != null) {
                // Only the first five entries are examined, whatever their kind.
                for (int i = 0;
                        i < entries.length() && i < 5; i++) {
                    JSONObject entry = entries.optJSONObject(i);
                    JSONObject data = entry == null
                            ? null : entry.optJSONObject("data");
                    if (data == null
                            || entry.optInt("bootId", -2)
                            != attemptBoot
                            || !trigger.equals(data.optString(
                            "trigger", ""))) {
                        continue;
                    }
                    String kind = entry.optString("kind");
                    // A start entry proves dispatch but adds no text.
                    if ("health_check_started".equals(kind)) {
                        dispatch = true;
                    } else if ("health_probe_exit".equals(kind)) {
                        int camera = data.optInt("camera", -1);
                        Object rc = data.opt("exitCode");
                        Object marker = data.opt("healthMarker");
                        Object cancelled = data.opt("cancelled");
                        // An exit entry needs an accepted camera id, a numeric exit code, and
                        // boolean marker and cancelled flags; anything else is skipped silently.
                        if (!camera(camera)
                                || !(rc instanceof Number)
                                || !(marker instanceof Boolean)
                                || !(cancelled instanceof Boolean)) {
                            continue;
                        }
                        int code = ((Number) rc).intValue();
                        // A non-integer number is truncated by intValue before this range check.
                        if (code < -255 || code > 255) continue;
                        String status = safeStatus(data.optString(
                                "status", ""));
                        if (status.length() == 0) {
                            status = "status unavailable";
                        }
                        if (exits.length() > 0) exits.append("; ");
                        exits.append("camera ").append(camera)
                                .append(" · exit ").append(code)
                                .append(" · marker ")
                                .append((Boolean) marker
                                        ? "yes" : "no")
                                .append(" · cancelled ")
                                .append((Boolean) cancelled
                                        ? "yes" : "no")
                                .append(" · ").append(status);
                        appendCleanup(exits, data, "stopRc", "stop");
                        appendCleanup(exits, data, "closeRc", "close");
                        appendCleanup(exits, data, "uninitializeRc",
                                "uninit");
                    }
                }
            }
            // Exit text takes precedence. Dispatch alone yields a message that no exit was kept,
            // and with neither the default text stays.
            if (exits.length() > 0) {
                nativeText = (dispatch
                        ? "Java worker and native launch proven · "
                        : "Native launch proven · ") + exits;
            } else if (dispatch) {
                nativeText = "Dispatch persisted; no retained native exit";
            }
            return new Snapshot(identity, terminal, nativeText);
        } catch (Exception ignored) {
            return unavailable();
        }
    }

    /**
     * Appends a cleanup return code only when the key holds a number within int range; absent or
     * non-numeric values add nothing.
     */
    private static void appendCleanup(StringBuilder out,
            JSONObject data, String key, String label) {
        Object value = data.opt(key);
        if (!(value instanceof Number)) return;
        long rc = ((Number) value).longValue();
        if (rc < Integer.MIN_VALUE || rc > Integer.MAX_VALUE) return;
        out.append(" · ").append(label).append(' ').append(rc);
    }

    /**
     * Returns an empty string for null, empty or over-100-character input, disallowed characters,
     * anything containing PRIVATE, or a slash followed by a letter or underscore. Callers
     * substitute their own text. Unlike safeText, this does not trim.
     */
    static String safeStatus(String value) {
        if (value == null || value.length() < 1
                || value.length() > 100
                || !value.matches("[A-Za-z0-9_ .;:=+/-]{1,100}")
                || value.contains("PRIVATE")
                || value.matches(".*\\/[A-Za-z_].*")) {
            return "";
        }
        return value;
    }

    /**
     * Trims first, then applies the same filter with a 180-character limit. Example: "  ok done "
     * becomes "ok done", while "see /data" returns empty.
     */
    static String safeText(String value) {
        if (value == null) return "";
        value = value.trim();
        if (value.length() < 1 || value.length() > 180
                || !value.matches("[A-Za-z0-9_ .;:=+/-]{1,180}")
                || value.contains("PRIVATE")
                || value.matches(".*\\/[A-Za-z_].*")) {
            return "";
        }
        return value;
    }

    /**
     * Accepts one to forty lowercase letters or underscores; null or anything else gives the
     * fallback.
     */
    private static String token(String value, String fallback) {
        return value == null || !value.matches("[a-z_]{1,40}")
                ? fallback : value;
    }

    /**
     * Exit entries for any other id are skipped.
     */
    private static boolean camera(int id) {
        return id == 8
                || id == 5
                || id == 4
                || id == 9;
    }

    /**
     * Fixed texts used when the context is null or reading fails.
     */
    private static Snapshot unavailable() {
        return new Snapshot("No recovery attempt identity",
                "Terminal outcome unavailable",
                "No exact retained native receipt");
    }
}
