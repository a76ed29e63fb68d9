/*
 * Decides, from this package's process exit records and an interruption window obtained from
 * CameraFaultFiles, whether the app was stopped externally or replaced by a package install or a
 * verified OTA update within that window. externalStopAt accepts the earliest record inside the
 * window only if it matches the external-stop description, and caches a Proof per preferences
 * instance; snapshotForStop and savedStopValid later recompute everything and compare.
 * noteVerifiedOtaReplacement stores one OTA receipt in the sharksight preferences, which
 * verifiedOtaReplacementAt and packageReplacementSnapshot read back. Since the window is
 * recomputed on every check, a changed window invalidates earlier results.
 */
package com.mivevia.sharkeye;

import android.annotation.SuppressLint;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

final class CameraStopEvidence {
    /**
     * Holds one Proof per preferences instance; an entry disappears once that instance is garbage
     * collected. All access is guarded by synchronizing on the map.
     */
    private static final WeakHashMap<SharedPreferences, Proof> proofs = new WeakHashMap<>();
    /**
     * These keys hold a single OTA receipt, written together in one commit by
     * noteVerifiedOtaReplacement.
     */
    static final String OTA_SESSION = "camera_ota_replacement_session";
    static final String OTA_CODE = "camera_ota_replacement_code";
    static final String OTA_SHA = "camera_ota_replacement_sha";
    static final String OTA_BOOT = "camera_ota_replacement_boot";
    static final String OTA_WALL = "camera_ota_replacement_wall";
    static final String OTA_ELAPSED = "camera_ota_replacement_elapsed";
    static final String OTA_SOURCE = "camera_ota_replacement_source";
    static final String OTA_VERIFIED = "camera_ota_replacement_verified_elapsed";
    static final String OTA_MARKERS = "camera_ota_replacement_markers";
    /**
     * Ten minutes (600,000 ms) on the elapsed clock; receipts older than this are rejected both
     * when noted and when read back.
     */
    private static final long OTA_MAX_AGE_MS = 10L * 60L * 1000L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
    }

    /** Returns the time of the external stop inside the interruption window,
     * or -1 when there is none. An OS error counts as no stop. */
    static long externalStopAt(Context context, int cameraOpenBootId) {
        CameraFaultFiles.ExternalInterruptionWindow window =
                CameraFaultFiles.externalInterruptionWindow(context, cameraOpenBootId);
        if (window == null) return -1L;
        long at = externalStopAt(context, window);
        // Only a found stop is cached. A failed lookup leaves any older Proof in place, but
        // savedStopValid recomputes the stop, so a stale Proof no longer validates.
        if (at > 0L) {
            // The proof is keyed by the preferences instance it was made for.
            synchronized (proofs) {
                proofs.put(prefs(context),
                        new Proof(cameraOpenBootId, at, window.identity));
            }
        }
        return at;
    }

    /** Earliest exit record of this process inside the window. Records outside
     * the window are ignored; a tie for the earliest time yields null. */
    private static ApplicationExitInfo firstExit(Context context,
                                                 CameraFaultFiles.ExternalInterruptionWindow window)
            throws Exception {
        // Asks for up to 64 records and then filters out records from other process names.
        android.app.ActivityManager activityManager =
                (android.app.ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
        if (activityManager == null) return null;
        List<ApplicationExitInfo> all =
                activityManager.getHistoricalProcessExitReasons(
                        context.getPackageName(), 0, 64);
        if (all == null) return null;
        ApplicationExitInfo first = null;
        boolean tied = false;
        for (ApplicationExitInfo exit : all) {
            if (exit == null || !context.getPackageName().equals(exit.getProcessName())) {
                continue;
            }
            long timestamp = exit.getTimestamp();
            // Both bounds are exclusive: with earliest 1,000 and observed 2,000, records at 1,000
            // and 2,000 are skipped and one at 1,500 is kept.
            if (timestamp <= window.earliest || timestamp >= window.observed) {
                continue;
            }
            // A strictly earlier record clears the tie flag, and an equal one sets it. For
            // timestamps 1,500, 1,500 and then 1,200, the result is the 1,200 record with no tie.
            if (first == null || timestamp < first.getTimestamp()) {
                first = exit;
                tied = false;
            } else if (timestamp == first.getTimestamp()) {
                tied = true;
            }
        }
        return tied ? null : first;
    }

    /**
     * Records a verified OTA replacement receipt for the given boot after
     * checking it against the interruption window, its age and any record
     * already stored. Returns false and logs the reason when it is rejected.
     */
    @SuppressLint("ApplySharedPref")
    static boolean noteVerifiedOtaReplacement(Context context, int session,
                                              long codeVersion, String sha256,
                                              int expectedBootId, long installedAt,
                                              long installedElapsed) {
        // The hash must be 64 lowercase hex characters, and the current boot must equal
        // expectedBootId.
        if (session < 0 || codeVersion <= 0L || sha256 == null
                || !sha256.matches("[a-f0-9]{64}") || expectedBootId < 0
                || installedAt <= 0L || installedElapsed < 0L
                || CameraBoot.read(context) != expectedBootId) {
            return reject("identity_or_boot");
        }
        CameraFaultFiles.ExternalInterruptionWindow window =
                CameraFaultFiles.externalInterruptionWindow(context, expectedBootId);
        if (window == null) return reject("window_unavailable");
        if (installedAt >= window.observed) {
            return reject("receipt_not_before_observation");
        }
        // Age is measured on the elapsed clock. For example, installedElapsed 100,000 with now
        // 700,001 gives 600,001 ms, which exceeds the limit and is rejected.
        long now = android.os.SystemClock.elapsedRealtime();
        if (now < installedElapsed) return reject("elapsed_clock_rollback");
        if (now - installedElapsed > OTA_MAX_AGE_MS) {
            return reject("receipt_too_old");
        }

        SharedPreferences p = prefs(context);
        String source = CameraFaultFiles.replacementSourceSnapshot(
                context, expectedBootId);
        if (source.length() == 0) return reject("source_unavailable");
        // A non-empty stored source counts as an earlier record. Later receipts must repeat it
        // field for field; the verified time and markers are not compared and are rewritten on
        // success.
        boolean hasPrecommitment = p.getString(OTA_SOURCE, "").length() > 0;
        // An already stored record must match this receipt exactly.
        if (hasPrecommitment) {
            if (p.getLong(OTA_BOOT, -1L) != expectedBootId
                    || p.getLong(OTA_SESSION, -1L) != session
                    || p.getLong(OTA_CODE, -1L) != codeVersion
                    || !sha256.equals(p.getString(OTA_SHA, ""))
                    || p.getLong(OTA_WALL, -1L) != installedAt
                    || p.getLong(OTA_ELAPSED, -1L) != installedElapsed
                    || !source.equals(p.getString(OTA_SOURCE, ""))) {
                return reject("precommit_mismatch");
            }
        }

        // Without a preview, only a stored record for a no-preview source is accepted.
        boolean noPreviewSource = source.endsWith("|no-preview");
        if (!window.preview && (!hasPrecommitment || !noPreviewSource)) {
            return reject("preview_or_strong_receipt_required");
        }
        // With a stored record, the receipt must postdate the window's source modification;
        // otherwise it must postdate the window's earliest time. Equality is rejected.
        long boundary = hasPrecommitment ? window.sourceModified
                : window.earliest;
        if (installedAt <= boundary) return reject("receipt_not_after_source");
        // commit() so the record is on disk before this returns.
        return p.edit()
                .putLong(OTA_BOOT, expectedBootId)
                .putLong(OTA_SESSION, session)
                .putLong(OTA_CODE, codeVersion)
                .putString(OTA_SHA, sha256)
                .putLong(OTA_WALL, installedAt)
                .putLong(OTA_ELAPSED, installedElapsed)
                .putString(OTA_SOURCE, source)
                .putLong(OTA_VERIFIED, now)
                .putString(OTA_MARKERS, window.identity)
                .commit();
    }

    /**
     * Logs the reason with a fixed prefix and returns false, so callers can return its result
     * directly.
     */
    private static boolean reject(String reason) {
        System.err.println("SharkSightOTAProof reject=" + reason);
        return false;
    }

    /**
     * Rereads the stored receipt and repeats the checks against a freshly computed window: boot,
     * session, code and hash format, installedElapsed <= verified <= now, age, wall time strictly
     * between sourceModified and observed, an unchanged source and the same window identity.
     * Returns the wall time or -1.
     */
    private static long verifiedOtaReplacementAt(Context context,
                                                 int expectedBootId,
                                                 CameraFaultFiles.ExternalInterruptionWindow window) {
        SharedPreferences p = prefs(context);
        long installedAt = p.getLong(OTA_WALL, -1L);
        long installedElapsed = p.getLong(OTA_ELAPSED, -1L);
        long verifiedElapsed = p.getLong(OTA_VERIFIED, -1L);
        long now = android.os.SystemClock.elapsedRealtime();
        String source = p.getString(OTA_SOURCE, "");
        boolean noPreviewSource = source.endsWith("|no-preview");
        if (window == null || (!window.preview && !noPreviewSource)
                || expectedBootId < 0
                || p.getLong(OTA_BOOT, -1L) != expectedBootId
                || p.getLong(OTA_SESSION, -1L) < 0L
                || p.getLong(OTA_CODE, -1L) <= 0L
                || !p.getString(OTA_SHA, "").matches("[a-f0-9]{64}")
                || installedElapsed < 0L || verifiedElapsed < installedElapsed
                || now < verifiedElapsed || now - installedElapsed > OTA_MAX_AGE_MS
                || installedAt <= window.sourceModified
                || installedAt >= window.observed
                || !CameraFaultFiles.replacementSourceSnapshot(
                        context, expectedBootId).equals(source)
                || !window.identity.equals(p.getString(OTA_MARKERS, ""))) {
            return -1L;
        }
        return installedAt;
    }

    /** Decides whether the exit records between the source modification and
     * the observation leave room for a verified OTA replacement. More than one
     * record, or a record that contradicts it, rejects it. */
    private static boolean otaAlternativeExitAllowed(Context context,
                                                     CameraFaultFiles
                                                             .ExternalInterruptionWindow window)
            throws Exception {
        android.app.ActivityManager m =
                (android.app.ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
        if (m == null) return false;
        List<ApplicationExitInfo> all =
                m.getHistoricalProcessExitReasons(context.getPackageName(), 0, 64);
        if (all == null) return false;
        // Unlike firstExit, both bounds are inclusive here, and ties do not matter because only
        // the count and the earliest record are used.
        int admissible = 0;
        ApplicationExitInfo matching = null;
        for (ApplicationExitInfo exit : all) {
            if (exit != null && context.getPackageName().equals(exit.getProcessName())) {
                long timestamp = exit.getTimestamp();
                if (timestamp < window.sourceModified || timestamp > window.observed) {
                    continue;
                }
                admissible++;
                if (matching == null || timestamp < matching.getTimestamp()) {
                    matching = exit;
                }
            }
        }
        if (admissible > 1) return false;
        // With no record in range, a replacement is allowed only when the window is not flagged as
        // an update.
        if (matching == null) return !window.update;
        // A REASON_OTHER record is judged on status and description alone, whatever the
        // window's update flag.
        if (matching.getReason() == ApplicationExitInfo.REASON_OTHER) {
            // Only a zero-status record with exactly this description is accepted.
            return matching.getStatus() == 0
                    && "killedByAm=true;No entry in mProcessNames;pendingStart=false;"
                    .equals(matching.getDescription());
        }
        // Otherwise only a REASON_USER_REQUESTED record outside an update window passes, and only
        // if its description is null or is not an external-stop description.
        if (window.update) return false;
        if (matching.getReason() != ApplicationExitInfo.REASON_USER_REQUESTED) return false;
        String description = matching.getDescription();
        return description == null || !description.matches(
                "stop " + Pattern.quote(context.getPackageName())
                        + " due to from pid [1-9][0-9]*");
    }

    /**
     * Accepts the earliest in-window record only if it has REASON_USER_REQUESTED and reads "stop
     * <package> due to from pid N" with N positive. The package name is quoted, so its dots match
     * literally. Any exception yields -1.
     */
    private static long externalStopAt(Context context,
                                       CameraFaultFiles.ExternalInterruptionWindow window) {
        try {
            ApplicationExitInfo first = firstExit(context, window);
            if (first == null
                    || first.getReason() != ApplicationExitInfo.REASON_USER_REQUESTED) return -1L;
            String description = first.getDescription();
            return description != null && description.matches(
                    "stop " + Pattern.quote(context.getPackageName())
                            + " due to from pid [1-9][0-9]*")
                    ? first.getTimestamp() : -1L;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /** Returns the time the package was replaced inside the interruption
     * window: an installPackageLI stop when a preview is present, otherwise a
     * verified OTA record if the exit records allow it. -1 when there is none
     * or on error. */
    static long packageReplacementAt(Context context, int expectedBootId) {
        // An exact installPackageLI stop wins only when the window has a preview; otherwise the
        // OTA receipt is consulted, provided otaAlternativeExitAllowed permits it.
        CameraFaultFiles.ExternalInterruptionWindow window =
                CameraFaultFiles.externalInterruptionWindow(context, expectedBootId);
        if (window == null) return -1L;
        try {
            ApplicationExitInfo first = firstExit(context, window);
            return (window.preview && first != null
                            && first.getReason() == ApplicationExitInfo.REASON_USER_REQUESTED
                            && ("stop " + context.getPackageName()
                            + " due to installPackageLI").equals(
                                    first.getDescription()))
                    ? first.getTimestamp()
                    : (otaAlternativeExitAllowed(context, window)
                            ? verifiedOtaReplacementAt(context, expectedBootId, window)
                            : -1L);
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Describes the replacement at the given time together with the window
     * identity, or returns an empty string when it no longer holds.
     */
    static String packageReplacementSnapshot(Context context, int expectedBootId,
                                             long replacedAt) {
        // Non-positive times never describe a replacement.
        if (replacedAt <= 0L) return "";
        CameraFaultFiles.ExternalInterruptionWindow window =
                CameraFaultFiles.externalInterruptionWindow(context, expectedBootId);
        // Recomputes detection, so a snapshot exists only while a replacement is still found at
        // exactly this time.
        if (window == null || packageReplacementAt(context, expectedBootId) != replacedAt) {
            return "";
        }
        SharedPreferences p = prefs(context);
        // The OTA form is used when the stored wall time equals replacedAt and the stored markers
        // match the window identity; otherwise the result is, for example,
        // "<identity>|package_install:5000".
        String ota = replacedAt == p.getLong(OTA_WALL, -1L)
                && window.identity.equals(p.getString(OTA_MARKERS, ""))
                ? "ota_verified:" + p.getLong(OTA_SESSION, -1L)
                + ":" + p.getLong(OTA_CODE, -1L) + ":"
                + p.getString(OTA_SHA, "") + ":" + replacedAt
                : "package_install:" + replacedAt;
        return window.identity + "|" + ota;
    }

    /**
     * Valid only when a non-empty saved snapshot equals one rebuilt from the current window and
     * exit records.
     */
    static boolean savedPackageReplacementValid(Context context, int previousBootId,
                                                long replacedAt, String snapshot) {
        return snapshot != null && snapshot.length() > 0
                && snapshot.equals(packageReplacementSnapshot(
                        context, previousBootId, replacedAt));
    }

    /**
     * True only while snapshotForStop finds a matching, still-valid cached proof.
     */
    static boolean cachedStopValid(Context context, int openBootId, long stopAt) {
        return snapshotForStop(context, openBootId, stopAt).length() != 0;
    }

    /** Returns the window identity of the stop cached for this preferences
     * instance if it matches and is still valid, otherwise an empty string. */
    static String snapshotForStop(Context context, int openBootId, long stopAt) {
        Proof p;
        synchronized (proofs) {
            p = proofs.get(prefs(context));
        }
        // The cached boot and stop time must match the caller's exactly before the window and stop
        // are recomputed.
        return p != null && p.boot == openBootId && p.stopped == stopAt
                && savedStopValid(context, openBootId, stopAt, p.identity)
                ? p.identity : "";
    }

    static boolean savedStopValid(Context context, int openBootId, long stopAt,
                                  String savedIdentity) {
        // The saved identity must equal the current window identity, and the recomputed external
        // stop must fall at exactly stopAt.
        if (stopAt <= 0L || savedIdentity == null || savedIdentity.length() == 0) {
            return false;
        }
        CameraFaultFiles.ExternalInterruptionWindow w =
                CameraFaultFiles.externalInterruptionWindow(context, openBootId);
        return w != null && savedIdentity.equals(w.identity)
                && externalStopAt(context, w) == stopAt;
    }

    /**
     * The boot, stop time and window identity that were current when externalStopAt found the
     * stop.
     */
    private static final class Proof {
        final int boot;
        final long stopped;
        final String identity;
        Proof(int boot, long stopped, String identity) {
            this.boot = boot;
            this.stopped = stopped;
            this.identity = identity;
        }
    }

}
