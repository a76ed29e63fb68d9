/*
 * Creates and validates a small JSON receipt that binds a session, a server version code, a target
 * SHA-256, a boot id, and both clock readings. read parses stored text and rejects anything
 * malformed, from another boot, from the future, or older than ten minutes. It then rebuilds the
 * receipt through create, so callers get only the canonical fields.
 */
package com.mivevia.sharkeye;

import org.json.JSONObject;

final class OtaInstallReceipt {
    static final String KEY = "ota_callback_receipt_v1";
    static final long MAX_AGE_MS = 10L * 60L * 1_000L;

    static JSONObject create(int sessionId, long serverCode, String targetSha256, int bootId,
                             long wallMs, long elapsedMs) throws Exception {
        // The target hash must be 64 lowercase hex characters, serverCode must fit in an int and
        // be at least 1, and the wall time must be positive.
        if (sessionId < 0 || serverCode < 1L || serverCode > Integer.MAX_VALUE
                || targetSha256 == null || !targetSha256.matches("[a-f0-9]{64}")
                || wallMs <= 0L || elapsedMs < 0L)
            throw new IllegalArgumentException("Invalid install receipt");
        return new JSONObject().put("sessionId", sessionId).put("serverCode", serverCode)
                .put("targetSha256", targetSha256).put("bootId", bootId)
                .put("wallMs", wallMs).put("elapsedMs", elapsedMs);
    }

    static JSONObject read(String receiptJson, int bootId, long currentWallMs,
                           long currentElapsedMs) {
        try {
            // The length cap keeps oversized stored text from being parsed.
            if (receiptJson == null || receiptJson.length() > 512) return null;
            JSONObject receipt = new JSONObject(receiptJson);
            // Each numeric field must be a finite integral Number. A string or a fraction returns
            // null.
            for (String field : new String[] {"sessionId", "serverCode", "bootId", "wallMs",
                    "elapsedMs"})
                if (!(receipt.opt(field) instanceof Number)
                        || !Double.isFinite(((Number) receipt.opt(field)).doubleValue())
                        || ((Number) receipt.opt(field)).doubleValue()
                        != ((Number) receipt.opt(field)).longValue()) return null;
            long session = receipt.getLong("sessionId");
            long serverCode = receipt.getLong("serverCode");
            long wall = receipt.getLong("wallMs");
            long elapsed = receipt.getLong("elapsedMs");
            // The age limit is inclusive. With wall 1000, a current wall of 601000 is exactly
            // 600000 and passes, but 601001 fails. A current clock earlier than the stored one
            // also fails.
            if (session < 0L || session > Integer.MAX_VALUE || serverCode < 1L
                    || serverCode > Integer.MAX_VALUE || bootId < 0
                    || receipt.getLong("bootId") != bootId || wall <= 0L || elapsed < 0L
                    || currentWallMs < wall || currentElapsedMs < elapsed
                    || currentWallMs - wall > MAX_AGE_MS
                    || currentElapsedMs - elapsed > MAX_AGE_MS
                    || !receipt.optString("targetSha256", "").matches("[a-f0-9]{64}")) return null;
            // The int cast is guarded by the range check above. Rebuilding discards any extra keys
            // in the stored JSON.
            return create((int) session, serverCode, receipt.getString("targetSha256"), bootId,
                    wall, elapsed);
        } catch (Exception invalid) {
            return null;
        }
    }

    /**
     * Keeps only the identifying fields and throws if any of them is missing.
     */
    static JSONObject details(JSONObject receipt) throws Exception {
        return new JSONObject().put("sessionId", receipt.getInt("sessionId"))
                .put("serverCode", receipt.getLong("serverCode"))
                .put("targetSha256", receipt.getString("targetSha256"));
    }

    private OtaInstallReceipt() {
    }
}
