/*
 * Builds the JSON payload for an OTA milestone event after validating the device identity and the
 * milestone kind. build passes the caller's details through data, which copies only listed keys
 * whose values pass type and range checks. It then copies a few numbers and a capped version name
 * from tail, and wraps the single milestone in a schema-2 evidence object. The event key is hash
 * over the serial, version code and a random UUID, and a payload that is too large in UTF-8 is
 * rejected rather than trimmed.
 */
package com.mivevia.sharkeye;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class OtaMilestonePayload {
    private static final Set<String> KINDS = new HashSet<>(Arrays.asList(
        "ota_auto_check_complete", "ota_manual_check_complete",
        "ota_auto_check_failed", "ota_manual_check_failed",
        "ota_check_failed", "ota_download_failed", "ota_download_verified",
        "ota_install_requested", "ota_prompt_deferred", "ota_prompt_shown",
        "ota_installer_pending_user_action", "ota_installer_confirmation_launch_requested",
        "ota_installer_deferred", "ota_installer_result"));
    /**
     * Reason codes that data keeps; a preflight string passed through by
     * OtaPromptObservation.installerDeferred survives only if it is listed here.
     */
    private static final Set<String> REASONS = new HashSet<>(Arrays.asList(
        "download_pending", "factory_camera", "sentry_armed",
        "install_pause", "window_unfocused", "updater_busy", "cooldown",
        "activity_not_ready", "permission_needed", "confirmation_unavailable",
        "camera_guard", "confirmation_launch_failed", "install_error", "callback_timeout"));

    static boolean accepts(String kind) { return KINDS.contains(kind); }

    /**
     * Returns lowercase hex, two characters per byte, so the result is always 64 characters;
     * masking with 0xff stops negative bytes from sign-extending.
     */
    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    private static JSONObject data(JSONObject source) throws Exception {
        JSONObject out = new JSONObject();
        // A null source yields an empty object, so the milestone always carries a data field.
        if (source == null) return out;
        for (String key : new String[]{"currentCode", "serverCode", "statusCode", "sessionId"}) {
            Object value = source.opt(key);
            // Numbers are kept only when finite, integral and between Integer.MIN_VALUE and
            // 9007199254740991, and are stored as long: 42.0 becomes 42, while 3.5 fails because
            // its double value differs from the truncated 3.
            if (value instanceof Number) {
                Number raw = (Number) value;
                long n = raw.longValue();
                if (Double.isFinite(raw.doubleValue())
                        && raw.doubleValue() == n
                        && n >= Integer.MIN_VALUE
                        && n <= BridgeClock.MAX_SAFE) {
                    out.put(key, n);
                }
            }
        }
        for (String key : new String[]{"available", "serviceAvailable"}) {
            // Only real Boolean values are copied; a string such as "true" is dropped.
            if (source.opt(key) instanceof Boolean) out.put(key, source.getBoolean(key));
        }
        String value = source.optString("availability", "");
        if ("available".equals(value) || "unavailable".equals(value)) {
            out.put("availability", value);
        }
        value = source.optString("computedResult", "");
        if ("newer".equals(value) || "current".equals(value)) {
            out.put("computedResult", value);
        }
        value = source.optString("reason", "");
        if (REASONS.contains(value)) out.put("reason", value);
        value = source.optString("targetSha256", "");
        // Only exactly 64 lowercase hex characters pass, so an uppercase digest is dropped.
        if (value.matches("[a-f0-9]{64}")) out.put("targetSha256", value);
        return out;
    }

    static JSONObject build(String serial, long versionCode, String versionName, String kind,
            JSONObject tail, JSONObject details) throws Exception {
        // The serial must be uppercase hex, unlike targetSha256, which must be lowercase.
        if (!accepts(kind) || serial == null || !serial.matches("[A-F0-9]{64}")
                || versionCode <= 0 || versionName == null || !versionName.startsWith("UNIFIED v")) {
            throw new IllegalArgumentException("Invalid OTA identity");
        }
        JSONObject milestone = new JSONObject().put("kind", kind).put("data", data(details));
        for (String key : new String[]{"versionCode", "bootId", "timeMs", "elapsedMs"}) {
            Object value = tail == null ? null : tail.opt(key);
            // Unlike data, tail numbers are truncated with no range or integrality check, so 2.9
            // becomes 2.
            if (value instanceof Number) milestone.put(key, ((Number) value).longValue());
        }
        if (tail != null && tail.opt("versionName") instanceof String) {
            milestone.put("versionName", tail.getString("versionName")
                .substring(0, Math.min(150, tail.getString("versionName").length())));
        }
        JSONObject evidence = new JSONObject()
            .put("schemaVersion", 2)
            .put("eventKind", kind)
            .put("otaTimeline", new JSONArray().put(milestone));
        JSONObject payload = new JSONObject()
            .put("eventKey", hash(serial + "|" + versionCode + "|ota|" + UUID.randomUUID()))
            .put("eventType", "ota_milestone")
            .put("faultReason", kind)
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("clientTimeMs", milestone.optLong("timeMs", System.currentTimeMillis()))
            .put("bootId", milestone.optInt("bootId", -1))
            .put("diagnostic", new JSONObject().put("evidence", evidence));
        // The limit applies to the whole serialized payload, and an oversized one throws
        // IOException.
        if (payload.toString().getBytes(StandardCharsets.UTF_8).length > 15_500) {
            throw new IOException("OTA milestone exceeded diagnostic limit");
        }
        return payload;
    }

    private OtaMilestonePayload() {}
}
