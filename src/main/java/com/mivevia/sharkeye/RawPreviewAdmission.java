/*
 * Decides whether a small ASCII marker file named guard-v2 in a given directory admits a uid at
 * this moment. The File overload reads the file without following links and passes its text to the
 * String overload. That overload checks the exact line format, that the uid matches, and that the
 * stamped time is under two seconds old. Any failure, including an I/O error, yields false.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RawPreviewAdmission {
    private static final Pattern CLEAR = Pattern.compile(
            "^SHARK_ADMISSION_V2 (0|[1-9][0-9]{0,9}) ([13]) ([1-9][0-9]{0,18})\\n$");

    private RawPreviewAdmission() {}

    static boolean clear(File root, int uid, long nowMs) {
        if (root == null) return false;
        File f = new File(root, "guard-v2");
        try { if (!Files.isRegularFile(f.toPath(), LinkOption.NOFOLLOW_LINKS)) return false;
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                // The file must be 1 to 95 bytes, so its whole text fits the length limit of the
                // text check. Reading the length again after the read rejects a file that grew or
                // shrank while it was being read.
                long n = raf.length(); if (n < 1 || n >= 96) return false; byte[] b = new byte[(int)n]; raf.readFully(b);
                if (raf.length() != n) return false; return clear(new String(b, StandardCharsets.US_ASCII), uid, nowMs); } }
        catch (Exception e) { return false; }
    }

    static boolean clear(String text, int uid, long nowMs) {
        if (text == null || text.length() >= 96 || uid < 0 || nowMs <= 0) return false;
        Matcher m = CLEAR.matcher(text); if (!m.matches()) return false;
        try { long stampedUid=Long.parseLong(m.group(1)), stampedAt=Long.parseLong(m.group(3));
            // The stamp must not be in the future and must be younger than 2000 ms. For example, a
            // stamp of 10000 passes at now 11999 and fails at now 12000.
            return stampedUid==uid && stampedAt<=nowMs && nowMs-stampedAt<2000L; } catch (NumberFormatException e) { return false; }
    }
}
