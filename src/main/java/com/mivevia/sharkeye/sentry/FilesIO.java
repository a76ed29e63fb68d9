/*
 * Manages a fixed shared-storage tree made of a root with sentry and daemon folders, and provides
 * size-capped UTF-8 reads and atomically replacing writes. ensureReady creates each folder, opens
 * its permissions to every user, and proves the daemon folder works with a write, a read-back and
 * a delete. write stages content in a synced temporary file in the target's folder, then moves it
 * over the target in one atomic step, so a reader sees either the old content or the new. guard
 * records an allow or stop decision with a timestamp in the sentry folder.
 */
package com.mivevia.sharkeye.sentry;

import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class FilesIO {

    static final File SHARKSIGHT_ROOT = new File(
            "/storage/emulated/0/SharkSight");
    static final File ROOT = new File(SHARKSIGHT_ROOT, "sentry");
    static final File DAEMON = new File(SHARKSIGHT_ROOT, "daemon");

    static void ensureReady() throws IOException {
        ensureDir(SHARKSIGHT_ROOT,
                "SharkSight public storage unavailable");
        ensureDir(ROOT,
                "SharkSight Sentry storage unavailable");
        ensureDir(DAEMON,
                "SharkSight daemon storage unavailable");

        // Prove the daemon folder can actually be written, read back and cleaned.
        File probe = new File(DAEMON, ".write-test");
        String value = "ok " + System.currentTimeMillis() + "\n";
        write(probe, value);
        // A read-back mismatch, or a probe longer than 128 bytes, fails readiness.
        if (!value.equals(read(probe, 128))) {
            throw new IOException("SharkSight daemon storage readback failed");
        }
        if (!probe.delete()) {
            throw new IOException("SharkSight daemon storage cleanup failed");
        }
    }

    private static void ensureDir(File dir, String unavailableMessage) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(unavailableMessage);
        }
        openAccess(dir);
        // Permission failures from both the File setters and chmod are ignored, so only a missing
        // directory makes this throw.
        try { Os.chmod(dir.getAbsolutePath(), 0777); } catch (Throwable ignored) {}
    }

    private static void openAccess(File file) {
        // Make the file readable, writable and executable for every user.
        try {
            file.setReadable(true, false);
            file.setWritable(true, false);
            file.setExecutable(true, false);
        } catch (Throwable ignored) {}
    }

    static String storageSummary() {
        return ROOT.getAbsolutePath() + " · Shark camera profile 8,9,5,4";
    }

    static String read(File file, int maximum) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return read(input, maximum);
        }
    }

    /**
     * Throws once a chunk would push the total past maximum: with maximum 2048, a 2049-byte file
     * fails and a 2048-byte file is returned. Decoding happens once at the end, so a multibyte
     * character split across chunks stays intact.
     */
    static String read(InputStream input, int maximum) throws IOException {
        if (maximum < 0) throw new IOException("Invalid output limit");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        int remaining;
        while ((read = input.read(chunk)) != -1) {
            remaining = maximum - buffer.size();
            if (read > remaining) {
                throw new IOException("Output limit");
            }
            buffer.write(chunk, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    static void write(File file, String value) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        // The parent must already exist, because this method creates no folders; prepare and
        // ensureReady create them beforehand.
        if (parent == null || !parent.isDirectory()) {
            throw new IOException("Recording folder unavailable");
        }
        openAccess(parent);
        try { Os.chmod(parent.getAbsolutePath(), 0777); }
        catch (Throwable ignored) {}
        // The temporary file sits in the target's own folder, so the move stays on one file system
        // and can be atomic.
        File temporary = File.createTempFile(
                "." + file.getName() + "-", ".tmp", parent);
        try {
            openAccess(temporary);
            try {
                Os.chmod(temporary.getAbsolutePath(), 0666);
            } catch (Throwable ignored) {}
            try (FileOutputStream output = new FileOutputStream(
                    temporary)) {
                output.write(value.getBytes(StandardCharsets.UTF_8));
                // Syncing before the move puts the bytes on storage before the new name points at
                // them.
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            openAccess(file);
        } finally {
            // After a successful move the temporary path is gone, so this deletes only the
            // leftover from a failed write.
            Files.deleteIfExists(temporary.toPath());
        }
        try { Os.chmod(file.getAbsolutePath(), 0666); } catch (Throwable ignored) {}
    }

    static void guard(boolean allowed) throws IOException {
        // The guard file holds "allow" or "stop", a space, the wall-clock milliseconds and a
        // newline, replacing the previous guard atomically.
        write(new File(ROOT, "sentry-guard"), (allowed ? "allow" : "stop")
                + " " + System.currentTimeMillis() + "\n");
    }
}
