/*
 * Decides whether a manual retry request is still within its time window, and fingerprints the
 * camera marker files in the app's files directory so a retry can be tied to one exact fault
 * state. snapshot hashes the markers twice and returns the hash only when both passes agree. It
 * returns "" for a boot mismatch, an unstable or malformed marker, any error, or when no fault is
 * pending.
 */
package com.mivevia.sharkeye;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;

/**
 * Time window for manual retry requests and a stable hash of the current
 * camera fault marker files.
 */
final class CameraManualRetryPolicy {
    /**
     * Thirty seconds, measured on the elapsed-realtime values passed to within.
     */
    static final long REQUEST_WINDOW_MS = 30_000L;

    private static final String[] MARKERS = {
            "camera-fault.pending",
            "camera-recording.pending",
            "camera-preview.pending",
            "camera-terminal.pending",
            "camera-reacquire.proof",
            "camera-update.pending",
    };

    private CameraManualRetryPolicy() {
    }

    /**
     * A zero or negative accepted time means nothing was accepted, and a current time earlier than
     * the accepted time fails. For example, accepted 1000 and current 31000 pass, while current
     * 31001 fails.
     */
    static boolean within(long acceptedElapsedMs, long currentElapsedMs) {
        return acceptedElapsedMs > 0L
                && currentElapsedMs >= acceptedElapsedMs
                && currentElapsedMs - acceptedElapsedMs <= REQUEST_WINDOW_MS;
    }

    /** Returns "" on every unstable/error state; otherwise the stable snapshot hash. */
    static String snapshot(Context context, int bootId) {
        if (bootId < 0 || CameraFaultFiles.boot(context) != bootId) return "";
        try {
            String first = once(context, bootId);
            // A marker that changes between the two passes gives different hashes, so the method
            // returns "".
            if (!first.isEmpty() && first.equals(once(context, bootId))) return first;
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String once(Context context, int bootId) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        boolean pendingFault = false;
        for (String marker : MARKERS) {
            File file = new File(context.getFilesDir(), marker);
            Path path = file.toPath();
            // Every marker's name goes into the hash, followed by a 0 for an absent file or a 1
            // plus its details, so the same files in different slots give different digests.
            digest.update(marker.getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) 0);
            final BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(path, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
            } catch (NoSuchFileException ignored) {
                digest.update((byte) 0);
                continue;
            }
            int maximum = marker.equals("camera-reacquire.proof") ? 256 : 32;
            // With NOFOLLOW_LINKS a symbolic link is not a regular file, so a link fails here, as
            // does an empty or oversized file. The proof may hold up to 256 bytes and the other
            // markers up to 32.
            if (!attributes.isRegularFile() || attributes.fileKey() == null
                    || attributes.size() < 1L || attributes.size() > maximum) return "";
            byte[] bytes = Files.readAllBytes(path);
            // Checking the file again after reading catches a file that was replaced or rewritten
            // during the read.
            BasicFileAttributes second = Files.readAttributes(path,
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!second.isRegularFile() || !attributes.fileKey().equals(second.fileKey())
                    || attributes.size() != second.size() || attributes.size() != bytes.length
                    || !attributes.lastModifiedTime().equals(second.lastModifiedTime())) {
                return "";
            }
            if (!marker.equals("camera-reacquire.proof")) {
                String text = new String(bytes, StandardCharsets.US_ASCII);
                // Markers other than the proof must hold the decimal boot id, with an optional
                // trailing newline. For example, "42\n" passes only when bootId is 42.
                if (!text.matches("[0-9]{1,10}\\n?")
                        || Long.parseLong(text.trim()) != bootId) return "";
            }
            if (marker.equals("camera-fault.pending")) pendingFault = true;
            digest.update((byte) 1);
            digest.update(attributes.fileKey().toString().getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(Long.toString(attributes.size()).getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) 0);
            digest.update(attributes.lastModifiedTime().toString()
                    .getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) 0);
            digest.update(bytes);
            digest.update((byte) 0);
        }
        // Without camera-fault.pending there is nothing to retry, so other markers alone never
        // produce a hash.
        if (!pendingFault) return "";
        StringBuilder out = new StringBuilder(64);
        // Encodes the 32-byte SHA-256 digest as 64 lowercase hex characters, high nibble first.
        for (byte b : digest.digest()) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }
}
