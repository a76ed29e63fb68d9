/*
 * Creates and checks a short confirmation window: an install receipt bound to an install request,
 * extended with wall and elapsed deadlines five minutes after creation. create validates the boot
 * binding and clocks, then builds on OtaInstallReceipt.create. active re-reads through
 * OtaInstallReceipt.read, which applies a ten-minute limit, and then enforces the request match
 * and the tighter five-minute deadlines.
 */
package com.mivevia.sharkeye;

import org.json.JSONObject;

final class OtaConfirmationWindow {
    static final String KEY = "ota_confirmation_window_v1";
    /**
     * Five minutes, which is 300000 ms.
     */
    static final long MAX_AGE_MS = 5L * 60L * 1_000L;

    static JSONObject create(JSONObject request, int bootId, long wallMs, long elapsedMs)
            throws Exception {
        // Both clocks must be no earlier than the request's. The overflow guards ensure the
        // deadline additions below cannot wrap.
        if (bootId < 0 || request == null || request.getInt("bootId") != bootId
                || wallMs < request.getLong("wallMs") || elapsedMs < request.getLong("elapsedMs")
                || wallMs > Long.MAX_VALUE - MAX_AGE_MS
                || elapsedMs > Long.MAX_VALUE - MAX_AGE_MS)
            throw new IllegalArgumentException("Invalid confirmation clock/binding");
        return OtaInstallReceipt.create(request.getInt("sessionId"), request.getLong("serverCode"),
                request.getString("targetSha256"), bootId, wallMs, elapsedMs)
                .put("wallUntilMs", wallMs + MAX_AGE_MS)
                .put("elapsedUntilMs", elapsedMs + MAX_AGE_MS);
    }

    /**
     * Accepts only a finite integral Number and rejects strings or fractions.
     */
    private static long deadline(JSONObject window, String key) throws Exception {
        Object raw = window.get(key);
        if (!(raw instanceof Number)) throw new IllegalArgumentException("Invalid deadline");
        Number number = (Number) raw;
        if (!Double.isFinite(number.doubleValue()) || number.doubleValue() != number.longValue())
            throw new IllegalArgumentException("Invalid deadline");
        return number.longValue();
    }

    static boolean active(String windowJson, JSONObject request, int bootId, long wallMs,
                          long elapsedMs) {
        try {
            // read returns null for a different boot, future clocks, or an age over ten minutes.
            JSONObject receipt = OtaInstallReceipt.read(windowJson, bootId, wallMs, elapsedMs);
            if (receipt != null) {
                // The window must belong to this exact request and must not predate it on either
                // clock.
                if (request == null || receipt.getInt("sessionId") != request.getInt("sessionId")
                        || receipt.getLong("serverCode") != request.getLong("serverCode")
                        || !receipt.getString("targetSha256")
                        .equals(request.getString("targetSha256"))
                        || receipt.getLong("wallMs") < request.getLong("wallMs")
                        || receipt.getLong("elapsedMs") < request.getLong("elapsedMs")) return false;
                // Deadlines are read from the raw JSON because read rebuilds the receipt through
                // create, which drops wallUntilMs and elapsedUntilMs.
                JSONObject stored = new JSONObject(windowJson);
                long untilWall = deadline(stored, "wallUntilMs");
                long untilElapsed = deadline(stored, "elapsedUntilMs");
                long base = receipt.getLong("wallMs");
                long baseElapsed = receipt.getLong("elapsedMs");
                // The stored deadlines must equal base plus MAX_AGE_MS exactly, and both clocks
                // must still be before them. For example, base wall 1000 gives untilWall 301000,
                // which stays active until wallMs reaches 301000.
                return base <= Long.MAX_VALUE - MAX_AGE_MS
                        && baseElapsed <= Long.MAX_VALUE - MAX_AGE_MS
                        && untilWall == base + MAX_AGE_MS && untilElapsed == baseElapsed + MAX_AGE_MS
                        && wallMs < untilWall && elapsedMs < untilElapsed;
            }
            return false;
        } catch (Exception invalid) {
            return false;
        }
    }

    private OtaConfirmationWindow() {
    }
}
