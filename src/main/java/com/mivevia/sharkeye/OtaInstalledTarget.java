/*
 * Confirms an installed version code equals the expected one and that the APK's SHA-256 matches
 * the expected lowercase hex digest. Any mismatch, missing file or read error returns false.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class OtaInstalledTarget {
    static boolean matches(long installedCode, File apk, long expectedCode, String expectedSha256) {
        try {
            if (installedCode != expectedCode || apk == null || !apk.isFile()
                    || expectedSha256 == null || !expectedSha256.matches("[a-f0-9]{64}"))
                return false;
            // The file is hashed in 64 KiB chunks, so the APK is never loaded whole.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(apk)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte match the format enforced by the regex above.
            for (byte b : digest.digest())
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return expectedSha256.equals(hex.toString());
        } catch (Exception changed) {
            return false;
        }
    }

    private OtaInstalledTarget() {
    }
}
