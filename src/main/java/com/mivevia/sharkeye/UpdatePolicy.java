/*
 * Validates update metadata before any download and verifies the downloaded package, using only
 * values passed in, so no Android or clock state is involved. validateRelease is the shared gate:
 * validate and newerRelease call it before adding their own version checks. receive applies the
 * same size and digest limits while streaming to disk. The other methods are pure predicates and
 * helpers over values the caller supplies.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/** Pure release-authority policy kept outside Android UI and clock dependencies. */
public final class UpdatePolicy {
    /**
     * Upper size bound of 52,428,800 bytes, used together with a 1,000-byte lower bound in both
     * validateRelease and receive.
     */
    public static final long MAX_SIZE = 50L * 1024L * 1024L;

    public static void validate(String app, long available, long installed,
                         long size, String sha256, String sourceUrl)
            throws Exception {
        validateRelease(app, available, size, sha256, sourceUrl);
        // Requires a strictly newer release: with installed 41, available 42 passes and 41 throws,
        // and an installed code of 0 always throws.
        if (installed <= 0 || available <= installed) {
            throw new SecurityException("Invalid installed update identity");
        }
    }

    public static void validateRelease(String app, long available, long size,
                                String sha256, String sourceUrl)
            throws Exception {
        // The application id must match exactly, the version code must fit in a positive int, and
        // the digest must be 64 lowercase hex characters, so an uppercase digest is rejected.
        boolean identity = "com.mivevia.sharkeye".equals(app) && available > 0
                && available < Integer.MAX_VALUE && size >= 1_000L && size <= MAX_SIZE
                && sha256 != null && sha256.matches("[a-f0-9]{64}");
        if (!identity) throw new SecurityException("Invalid release identity");
        URI uri = new URI(sourceUrl);
        // The raw query must equal this string exactly, which binds the link to this version and
        // digest; reordered, extra or percent-encoded parameters all fail.
        String expectedQuery = "action=download&code=" + available + "&sha=" + sha256;
        boolean endpoint = "https".equals(uri.getScheme()) &&
                "updates.example".equals(uri.getHost()) && uri.getPort() == -1 &&
                uri.getUserInfo() == null && uri.getFragment() == null &&
                "/functions/v1/sharksight-updates".equals(uri.getPath()) &&
                expectedQuery.equals(uri.getRawQuery());
        if (!endpoint) throw new SecurityException("Invalid download address");
    }

    public static boolean newerRelease(boolean available, String app, long installed,
                                long advertised, long size, String sha256,
                                String sourceUrl) throws Exception {
        validateRelease(app, advertised, size, sha256, sourceUrl);
        // A release newer than installed must also be confirmed by the service flag; advertised
        // equal to installed with available false passes and returns false.
        if (installed <= 0 || (!available && advertised > installed)) {
            throw new SecurityException("Update service did not confirm release availability");
        }
        return advertised > installed;
    }

    public static boolean retryDue(long now, long last, long minimum) {
        // A last time of zero or less means never tried, and a last time after now also allows a
        // retry; with now 10,000, last 4,000 and minimum 5,000, the gap of 6,000 is due.
        return last <= 0 || now < last || now - last >= minimum;
    }

    public static boolean promptAllowed(boolean updaterEnabled, boolean appInstalled,
                                 boolean recording, boolean stopping, boolean downloading,
                                 boolean waitingInstall, boolean wifi, long installed,
                                 long promptedVersion, long nowMs,
                                 long promptedAtMs) {
        // Suppressed while the stored time lies at most one minute ahead of now.
        boolean deferred = promptedAtMs > 0 && nowMs < promptedAtMs
                && promptedAtMs - nowMs <= 60_000L;
        // Every condition must hold, and promptedVersion must exceed installed; a stored time more
        // than 60,000 ms ahead no longer defers.
        return updaterEnabled && appInstalled && !recording && !stopping && !downloading
                && !waitingInstall && wifi && promptedVersion > installed && !deferred;
    }

    public static String verifiedFileName(long available, String sha256) {
        if (available <= 0 || available >= Integer.MAX_VALUE ||
                sha256 == null || !sha256.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid update artifact");
        // Because the name carries both version and digest, a different digest for the same
        // version never reuses an earlier file.
        return "sharksight-update-" + available + '-' + sha256 + ".apk";
    }

    /** Streams the exact signed-size artifact to a private file and verifies its digest.
     * On any failure the partial file is deleted before the error is rethrown. */
    static void receive(InputStream in, File destination, long size, String sha256)
            throws Exception {
        if (size < 1_000L || size > MAX_SIZE || sha256 == null || !sha256.matches("[a-f0-9]{64}"))
            throw new SecurityException("Invalid download metadata");
        long total = 0;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileOutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Checked on every chunk, so an oversized stream stops as soon as it passes
                    // the expected size.
                    if (total > size) throw new IOException("Unexpected download size");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                StringBuilder actual = new StringBuilder();
                for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                // A short stream fails here through total != size; a long one was already rejected
                // inside the loop.
                if (total != size || !sha256.equals(actual.toString()))
                    throw new SecurityException("Download verification failed");
                // Sync runs only after verification and while the stream is still open, so the
                // accepted bytes reach storage before success returns.
                out.getFD().sync();
            }
        } catch (Throwable failure) {
            destination.delete();
            throw failure;
        }
    }

    public static boolean sameSigners(byte[][] currentSigners, byte[][] updateSigners) {
        if (currentSigners == null || updateSigners == null ||
                currentSigners.length == 0 || currentSigners.length != updateSigners.length)
            return false;
        // Each update signer can be consumed only once, so duplicate signers must match in count:
        // current {A, A} against update {A, B} returns false.
        boolean[] matched = new boolean[updateSigners.length];
        for (byte[] current : currentSigners) {
            boolean found = false;
            for (int index = 0; index < updateSigners.length; index++)
                if (!matched[index] && Arrays.equals(current, updateSigners[index])) {
                    matched[index] = true;
                    found = true;
                    break;
                }
            if (!found) return false;
        }
        return true;
    }
}
