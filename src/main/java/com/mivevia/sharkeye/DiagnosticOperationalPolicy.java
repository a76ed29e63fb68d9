/*
 * Rate-limits operational diagnostics. kind() maps a recorder status string to a diagnostic kind.
 * A Tracker emits that kind only after the same non-empty kind has been seen continuously for
 * STALL_MS while the app is operational and the gate does not own the surface. failure() reports
 * recorder loop exceptions at once. observe() and failure() share the emitted kind and its time,
 * so either one suppresses a repeat of that kind from the other for REPEAT_MS.
 */
package com.mivevia.sharkeye;

/** Mode-aware, low-volume operational diagnostics. */
final class DiagnosticOperationalPolicy {
    static final long STALL_MS = 30_000L;
    /**
     * Fifteen minutes, that is 900,000 ms.
     */
    static final long REPEAT_MS = 15L * 60L * 1_000L;

    static final class Decision {
        final String kind; Decision(String kind) { this.kind = kind; }
        /**
         * An empty kind means there is nothing to report.
         */
        boolean emit() { return !kind.isEmpty(); }
    }

    private static Decision none() { return new Decision(""); }

    static String kind(String status) {
        if ("CHECKING STORAGE".equals(status)) return "recording_admission_checking";
        if ("STORAGE FULL".equals(status)) return "recording_storage_denied";
        if ("STORAGE UNAVAILABLE".equals(status)) return "recording_storage_unavailable";
        if ("RECORDING ERROR".equals(status)) return "recorder_loop_exception";
        if ("CAMERA UNAVAILABLE".equals(status)
                || "STARTING".equals(status) || "CAMERA LOADING…".equals(status))
            return "recording_no_fresh_proof";
        // Any other status, including normal recording, maps to the empty kind and never emits.
        return "";
    }

    static final class Tracker {
        private String pending = "";
        private String emitted = "";
        private long pendingSince = -1L;
        private long lastEmitted = -1L;

        Decision observe(long now, boolean operational, boolean gateOwnsSurface, String status) {
            // Leaving operational mode or ceding the surface restarts the stall count; emitted and
            // lastEmitted survive, so repeat suppression still applies afterwards.
            if (now < 0L || !operational || gateOwnsSurface) {
                reset();
                return none();
            }
            String kind = DiagnosticOperationalPolicy.kind(status);
            // The timer restarts when the kind changes, when nothing is pending, or when the clock
            // has gone backwards.
            if (!kind.equals(pending) || pendingSince < 0L || now < pendingSince) {
                pending = kind;
                pendingSince = now;
            }
            // Report only a status that has persisted for the stall period.
            if (kind.length() == 0 || now - pendingSince < STALL_MS) return none();
            // A kind emitted at 40,000 ms is held back until 940,000 ms; a clock earlier than
            // lastEmitted does not suppress it.
            if (kind.equals(emitted) && lastEmitted >= 0L && now >= lastEmitted
                    && now - lastEmitted < REPEAT_MS) return none();
            emitted = kind;
            lastEmitted = now;
            return new Decision(kind);
        }

        Decision failure(long now, String kind) {
            // Only recorder loop exceptions are reported here.
            if (!"recorder_loop_exception".equals(kind)) kind = "";
            if (kind.length() == 0 || now < 0L) return none();
            if (kind.equals(emitted) && lastEmitted >= 0L && now >= lastEmitted
                    && now - lastEmitted < REPEAT_MS) return none();
            emitted = kind;
            lastEmitted = now;
            return new Decision(kind);
        }

        private void reset() { pending = ""; pendingSince = -1L; }
    }

    private DiagnosticOperationalPolicy() {}
}
