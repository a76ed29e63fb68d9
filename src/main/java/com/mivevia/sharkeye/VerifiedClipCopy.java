/*
 * Copies a source file to any destination that can be opened for writing and then reading again.
 * The copy is hashed while it is written and checked for length changes. The destination is then
 * reopened through Target and hashed independently.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/** Stream-copies a recorder-owned clip and succeeds only after an independent
 * destination read-back matches the original length and SHA-256. */
final class VerifiedClipCopy {
    /**
     * Both calls must open a fresh stream to the same destination; write must replace its
     * contents, and read must return what was written.
     */
    interface Target {
        OutputStream write() throws Exception;
        InputStream read() throws Exception;
    }

    static void transfer(File source, Target target) throws Exception {
        long sourceBytes = source.length();
        if (sourceBytes == 0) throw new IOException("Empty clip.");
        MessageDigest sourceDigest = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = target.write()) {
            if (out == null) throw new IOException("USB is not writable.");
            byte[] buffer = new byte[256 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                sourceDigest.update(buffer, 0, count);
                copied += count;
            }
            out.flush();
        }
        // The length is compared with the value read before copying, so a file still growing or
        // truncated during the copy fails.
        if (copied != sourceBytes || source.length() != sourceBytes)
            throw new IOException("Clip changed while saving.");
        long verified = 0;
        MessageDigest copyDigest = MessageDigest.getInstance("SHA-256");
        // Verification reads through a new stream rather than reusing the write path, so the check
        // covers what the destination actually stored.
        try (InputStream verifyIn = target.read()) {
            if (verifyIn == null) throw new IOException("USB copy cannot be read back.");
            byte[] buffer = new byte[256 * 1024];
            int count;
            while ((count = verifyIn.read(buffer)) != -1) {
                copyDigest.update(buffer, 0, count);
                verified += count;
            }
        }
        if (verified != copied || !Arrays.equals(sourceDigest.digest(), copyDigest.digest()))
            throw new IOException("USB copy verification failed.");
    }
}
