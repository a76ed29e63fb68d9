/*
 * Runs a recorder readiness check split across two processes. On the app side, check verifies the
 * clip-store total on a background thread, makes a random nonce and connects to the device's own
 * debugging bridge. It then starts this same class through app_process and sends the nonce on
 * standard input as a length-prefixed frame. The child side, main, reads the nonce, inspects
 * package paths, storage and the native executable, prints a nonce-tagged code, detaches its
 * streams and later writes a completion marker. The parent drops the connection and polls for that
 * marker; watchdog timers bound both sides.
 */
package com.mivevia.sharkeye.sentry;

import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.provider.MediaStore;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;

import com.tananaev.adblib.AdbCrypto;
import com.mivevia.sharkeye.InternalClipStore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class Preflight {
    private static final String CLASS = "com.mivevia.sharkeye.sentry.Preflight";
    private static final String PREFIX = "SHARKEYE_RAW_PREFLIGHT_V1:";
    /**
     * printedCode accepts only these suffixes, so any other code printed by the child makes the
     * whole output count as invalid.
     */
    private static final String[] CODES = {"READY", "PASS", "SHELL_IDENTITY", "INPUT", "APK_PATH",
            "APK_READ", "NATIVE_PATH", "NATIVE_FILE", "ROOT_DIRECTORY", "STORAGE_WRITE",
            "NATIVE_EXEC", "NATIVE_TIMEOUT", "NATIVE_EXIT", "UNEXPECTED", "DEADLINE"};
    /**
     * With at most one thread and a SynchronousQueue, a submit made while an earlier quota probe
     * is still running is rejected with RejectedExecutionException. check reports that as a stop
     * at the quota phase. Idle threads are daemons and end after 30 seconds.
     */
    private static final ExecutorService QUOTA_CHECK = new ThreadPoolExecutor(0, 1, 30L,
            TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
                Thread t = new Thread(r, "sharkeye-quota-preflight");
                t.setDaemon(true);
                return t;
            });

    private Preflight() {}

    public static String check(Context ctx) throws IOException {
        // The 30-second overall budget starts here, and every later wait is capped by remaining().
        ProbeResources resources = new ProbeResources();
        String phase = "preparing recorder check";
        File marker = null;
        byte[] frame = null;
        try {
            FilesIO.ensureReady();
            phase = "checking SharkEye storage quota";
            // The store query runs off the calling thread so a hung query can be abandoned. A
            // total of Long.MAX_VALUE is treated as a failed count, and mediaStoreFailure is asked
            // for the reason.
            Future<String> quotaProbe = QUOTA_CHECK.submit(() -> {
                long usage = InternalClipStore.totalUsage(ctx);
                if (usage == Long.MAX_VALUE) return mediaStoreFailure(ctx);
                if (usage < 0) return "invalid storage total";
                return null;
            });
            String quotaFailure;
            try {
                // Waits 8 seconds or the rest of the budget, whichever is less; for example, with
                // 5000 ms left the wait is 5000 ms. A timeout throws TimeoutException, which ends
                // up as a stop at the quota phase.
                quotaFailure = quotaProbe.get(Math.min(8000L, resources.remaining()), TimeUnit.MILLISECONDS);
            } finally {
                // On timeout or interruption the probe task is cancelled with interruption, so its
                // pool thread is not left waiting for a result nobody will read.
                if (!quotaProbe.isDone()) quotaProbe.cancel(true);
            }
            if (quotaFailure != null) throw new IOException("Recorder check failed: " + quotaFailure);
            // 24 random bytes encode to exactly 32 unpadded URL-safe Base64 characters, the only
            // length validToken and readNonce accept.
            byte[] nonceSeed = new byte[24];
            new SecureRandom().nextBytes(nonceSeed);
            String nonce = Base64.encodeToString(nonceSeed, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            Arrays.fill(nonceSeed, (byte) 0);
            frame = nonceFrame(nonce);
            marker = completionFile(nonce);
            // A marker that already exists would let the survival poll pass without the child ever
            // running, so the check refuses to go on.
            if (marker.exists()) throw new IOException("Recorder check nonce was already used");
            LocalAdb adb = new LocalAdb();
            // The connection is registered before connecting so the 30-second watchdog can close
            // it to abort a hung connect. If the watchdog has already fired, setAdb closes it and
            // throws.
            resources.setAdb(adb);
            phase = "creating SharkEye debugging key";
            AdbCrypto crypto = LocalAdb.crypto(ctx);
            try {
                adb.connect(crypto);
            } catch (Exception error) {
                // The connection's own phase text replaces the generic one, so the message names
                // the connection step that failed.
                phase = adb.phase;
                throw error;
            }
            phase = "checking raw recorder input";
            // The command runs main in a separate app_process. The frame is the child's input, and
            // the READY line for this nonce is handed to execStart along with it.
            String output = adb.execStart(command(ctx.getApplicationInfo().sourceDir,
                    ctx.getApplicationInfo().nativeLibraryDir), frame, PREFIX + nonce + ":READY");
            // Wiped once it has been sent; setting it to null tells the finally block there is
            // nothing left to clear.
            Arrays.fill(frame, (byte) 0);
            frame = null;
            // A missing tagged line, two tagged lines or an unknown code all give null and are
            // reported as an invalid result.
            String code = printedCode(output, nonce);
            if (!"READY".equals(code)) {
                throw new IOException("Recorder check failed: " + (code == null
                        ? "raw child did not return a valid result" : label(code)));
            }
            // Closing the connection before polling is the point of this phase: the child, started
            // under nohup, must outlive the session that launched it.
            adb.close();
            phase = "checking recorder survival after disconnect";
            // Polls for up to 6.5 seconds, capped by the budget. The child waits 3 seconds after
            // printing READY before it writes the marker, so the window leaves room for that
            // delay.
            long durable = System.nanoTime() + Math.min(6500L, resources.remaining()) * 1_000_000L;
            while (System.nanoTime() < durable) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Recorder check cancelled");
                // The marker must contain exactly the nonce, a newline, READY and a newline; at
                // most 128 bytes are read.
                if (marker.isFile() && (nonce + "\nREADY\n").equals(FilesIO.read(marker, 128))) {
                    // Deleting the marker also ends the child's wait loop, which checks
                    // marker.exists every 100 ms.
                    if (!marker.delete()) throw new IOException("Recorder check could not remove its completion marker");
                    return "Recorder setup passed: SharkSight public daemon storage, raw startup input, storage quota, native loader and worker survival after disconnect. "
                            + "Shark camera profile 8,9,5,4 is selected. Cameras and vehicle-off recording have not been tested.";
                }
                Thread.sleep(100);
            }
            throw new IOException("Recorder check failed: worker survival after disconnect was not confirmed");
        } catch (Exception error) {
            // InterruptedException from sleep or Future.get is turned into an IOException here, so
            // the interrupt flag is restored for the caller.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            // Messages that start with "Recorder check" are already user-facing and are kept. Any
            // other error, including "Check expired" from remaining(), becomes the phase reached,
            // for example "Recorder check stopped at checking raw recorder input".
            String message = error instanceof IOException && error.getMessage() != null
                    && error.getMessage().startsWith("Recorder check") ? error.getMessage()
                    : "Recorder check stopped at " + phase;
            throw new IOException(message);
        } finally {
            // Closing cancels the watchdog and closes a connection that is still open. The lines
            // after it wipe an unsent frame and remove any marker left after a failure.
            resources.close();
            if (frame != null) Arrays.fill(frame, (byte) 0);
            if (marker != null && marker.exists()) marker.delete();
        }
    }

    // Explains why the clip store total could not be computed.
    private static String mediaStoreFailure(Context ctx) {
        // Column order matters: the loop reads the size at index 0 and the pending flag at index
        // 1.
        String[] projection = {MediaStore.Video.Media.SIZE, MediaStore.MediaColumns.IS_PENDING};
        CancellationSignal signal = new CancellationSignal();
        // The daemon timer cancels the query after 3 seconds, which surfaces as
        // OperationCanceledException.
        Timer watchdog = new Timer("sharkeye-media-preflight-limit", true);
        watchdog.schedule(new TimerTask() {
            @Override public void run() { signal.cancel(); }
        }, 3000);
        try (Cursor rows = ctx.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Video.Media.OWNER_PACKAGE_NAME + " = ? AND ("
                        + MediaStore.MediaColumns.RELATIVE_PATH + " = ? OR "
                        + MediaStore.MediaColumns.RELATIVE_PATH + " = ?)",
                new String[]{ctx.getPackageName(), "Movies/SharkEye/", "Movies/SharkEye"},
                null, signal)) {
            if (rows == null) return "SharkEye MediaStore query returned no cursor";
            // A row with a null size or a nonzero pending flag explains the failure. If every row
            // is complete, the cause stays unknown and the generic message is returned.
            while (rows.moveToNext()) {
                if (rows.isNull(0) || rows.getInt(1) != 0) {
                    return "SharkEye MediaStore has an unfinished recording or missing size";
                }
            }
            return "SharkEye recording folders could not be counted";
        } catch (IllegalArgumentException unsupported) {
            return "SharkEye MediaStore query or columns unsupported";
        } catch (SecurityException denied) {
            return "SharkEye MediaStore query permission denied";
        } catch (OperationCanceledException timedOut) {
            return "SharkEye MediaStore query timed out";
        } catch (Exception failed) {
            return "SharkEye MediaStore query failed";
        } finally {
            watchdog.cancel();
        }
    }

    /**
     * Shared by check's thread and the watchdog thread. The lock guards closed and adb, so a late
     * setAdb racing a firing watchdog cannot leave a connection open.
     */
    private static final class ProbeResources implements AutoCloseable {
        private final long deadline = System.nanoTime() + 30_000_000_000L;
        private final Timer watchdog = new Timer("sharkeye-raw-preflight-parent-limit", true);
        private LocalAdb adb;
        private boolean closed;

        ProbeResources() {
            watchdog.schedule(new TimerTask() {
                @Override public void run() { close(); }
            }, 30_000);
        }

        synchronized void setAdb(LocalAdb value) throws IOException {
            if (closed) {
                value.close();
                throw new IOException("Check cancelled");
            }
            adb = value;
        }

        long remaining() throws IOException {
            // Converts nanoseconds to whole milliseconds; for example, 12,345,678,901 ns left
            // gives 12345.
            long left = (deadline - System.nanoTime()) / 1_000_000L;
            // A closed holder counts as expired, so any wait requested after the watchdog has
            // fired fails at once.
            if (closed || left <= 0) throw new IOException("Check expired");
            return left;
        }

        @Override
        public void close() {
            // Only the first call does any work. The connection is closed outside the lock so a
            // slow close does not hold up setAdb.
            LocalAdb value;
            synchronized (this) {
                if (closed) return;
                closed = true;
                value = adb;
            }
            watchdog.cancel();
            if (value != null) try { value.close(); } catch (Exception closeError) {}
        }
    }

    /**
     * CLASSPATH points at the package so app_process can load this class, nohup keeps it running
     * after the session ends, and the child's input is the shell's standard input, which carries
     * the nonce frame read by main.
     */
    static String command(String apk, String nativeDir) throws IOException {
        return "CLASSPATH=" + quote(apk) + " /system/bin/nohup /system/bin/app_process /system/bin " + CLASS
                + " --raw-preflight " + quote(apk) + " " + quote(nativeDir) + " <&0";
    }

    /**
     * Uses single-quote shell quoting, where each quote becomes '\'' (close, escaped quote,
     * reopen); for example, a'b becomes 'a'\''b'. NUL, CR and LF are refused because they would
     * break the command line.
     */
    private static String quote(String value) throws IOException {
        if (value == null || value.indexOf(0) >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            throw new IOException("Invalid recorder path");
        }
        return '\'' + value.replace("'", "'\\''") + '\'';
    }

    /**
     * Exactly 32 characters from the URL-safe Base64 alphabet, with no '/' or '.', so a valid
     * nonce is also safe inside a file name.
     */
    static boolean validToken(String value) { return value != null && value.matches("[A-Za-z0-9_-]{32}"); }

    /**
     * Builds a 4-byte big-endian length followed by the ASCII bytes; a 32-character nonce gives 36
     * bytes beginning 00 00 00 20.
     */
    static byte[] nonceFrame(String nonce) throws IOException {
        if (!validToken(nonce)) throw new IOException("Invalid probe nonce");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        byte[] encoded = nonce.getBytes("US-ASCII");
        data.writeInt(encoded.length);
        data.write(encoded);
        data.flush();
        Arrays.fill(encoded, (byte) 0);
        return output.toByteArray();
    }

    /**
     * Mirrors nonceFrame. Any length other than 32 is rejected before a buffer is allocated, so a
     * bad prefix cannot force a large allocation.
     */
    static String readNonce(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        int length = data.readInt();
        if (length != 32) throw new IOException("Invalid probe length");
        byte[] encoded = new byte[length];
        try {
            data.readFully(encoded);
            String nonce = new String(encoded, "US-ASCII");
            if (!validToken(nonce)) throw new IOException("Invalid probe nonce");
            return nonce;
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
    }

    private static File completionFile(String nonce) throws IOException {
        if (!validToken(nonce)) throw new IOException("Invalid probe nonce");
        return new File(FilesIO.ROOT, ".raw-preflight-" + nonce + ".complete");
    }

    static boolean validCode(String value) {
        for (String code : CODES) if (code.equals(value)) return true;
        return false;
    }

    /**
     * Only lines tagged with this run's nonce count, and exactly one must appear. For example,
     * output "noise\r\n" + PREFIX + nonce + ":READY\r\n" yields READY once the trailing CR is
     * stripped.
     */
    static String printedCode(String output, String nonce) {
        if (output == null || !validToken(nonce)) return null;
        String marker = PREFIX + nonce + ":";
        String code = null;
        for (String line : output.split("\n")) {
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (!line.startsWith(marker)) continue;
            String value = line.substring(marker.length());
            if (!validCode(value) || code != null) return null;
            code = value;
        }
        return code;
    }

    /**
     * Groups related child codes under a single user-facing label; the native codes keep the raw
     * code for detail, and any other valid code falls to the default.
     */
    private static String label(String code) {
        switch (code) {
            case "SHELL_IDENTITY": return "recorder shell identity";
            case "INPUT": return "raw recorder input";
            case "APK_PATH": case "APK_READ": return "installed SharkEye package access";
            case "NATIVE_PATH": case "NATIVE_FILE": return "packaged native recorder access";
            case "ROOT_DIRECTORY": case "STORAGE_WRITE": return "SharkSight public daemon/Sentry storage";
            case "NATIVE_EXEC": case "NATIVE_TIMEOUT": case "NATIVE_EXIT":
                return "native recorder loader (" + code + ")";
            case "DEADLINE": return "recorder check time limit";
            default: return "recorder startup (" + code + ")";
        }
    }

    /**
     * Child entry point; it returns silently unless given exactly the three arguments that command
     * builds.
     */
    public static void main(String[] args) {
        if (args.length != 3 || !"--raw-preflight".equals(args[0])) return;
        AtomicReference<Process> child = new AtomicReference<>();
        // Hard 10-second limit that kills the native child, if any, and then this process,
        // whatever state it is in.
        Timer watchdog = new Timer("sharkeye-raw-preflight-limit", true);
        watchdog.schedule(new TimerTask() {
            @Override public void run() {
                Process active = child.get();
                if (active != null) active.destroyForcibly();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 10_000);
        // Holds the code to print if an exception escapes before the streams are detached. Nothing
        // is printed when no nonce was read, since an untagged line could not be matched anyway.
        String result = "INPUT";
        String nonce = null;
        File marker = null;
        boolean handled = false;
        try {
            // Only runs as the shell user.
            if (android.os.Process.myUid() != 2000) return;
            nonce = readNonce(new FileInputStream(FileDescriptor.in));
            result = inspect(new File(args[1]), new File(args[2]), nonce, child);
            if (!"PASS".equals(result)) {
                printResult(nonce, result);
                return;
            }
            marker = completionFile(nonce);
            printResult(nonce, "READY");
            // After READY, the standard streams are pointed at /dev/null so the process no longer
            // writes to the parent's session; handled stops the catch block from printing to them.
            detachStandardStreams();
            handled = true;
            // The 3-second pause lets the parent close its connection first, so a marker that
            // appears proves the child survived the disconnect.
            Thread.sleep(3000);
            FilesIO.write(marker, nonce + "\nREADY\n");
            // Waits up to 2.5 seconds for the parent to delete the marker; otherwise the finally
            // block removes it.
            for (int i = 0; i < 25 && marker.exists(); i++) Thread.sleep(100);
        } catch (Throwable failed) {
            if (!handled && nonce != null) {
                try { printResult(nonce, result); } catch (Throwable printError) {}
            }
        } finally {
            Process active = child.get();
            if (active != null && active.isAlive()) active.destroyForcibly();
            if (marker != null && marker.exists()) marker.delete();
            watchdog.cancel();
        }
        System.exit(0);
    }

    /**
     * Writes one line of prefix, nonce and code straight to descriptor 1, in the form printedCode
     * parses.
     */
    private static void printResult(String nonce, String code) throws IOException {
        FileOutputStream output = new FileOutputStream(FileDescriptor.out);
        output.write((PREFIX + nonce + ":" + code + "\n").getBytes("UTF-8"));
        output.flush();
    }

    static void detachStandardStreams() throws Exception {
        // dup2 replaces descriptors 0, 1 and 2 with /dev/null; the temporary descriptor can be
        // closed afterwards because the copies stay open.
        FileDescriptor sink = Os.open("/dev/null", OsConstants.O_RDWR, 0);
        try {
            Os.dup2(sink, 0);
            Os.dup2(sink, 1);
            Os.dup2(sink, 2);
        } finally {
            Os.close(sink);
        }
    }

    /**
     * Runs the checks in order while phase tracks the current step, so a thrown error returns that
     * step's code. For example, an IOException from the first getCanonicalPath returns APK_PATH.
     */
    private static String inspect(File apk, File nativeDir, String nonce, AtomicReference<Process> child) {
        String phase = "APK_PATH";
        File probe = new File(FilesIO.ROOT, ".preflight-" + nonce + ".tmp");
        try {
            // getCanonicalPath resolves symlinks and dot segments before the prefix test.
            if (!apk.getCanonicalPath().startsWith("/data/app/")) return "APK_PATH";
            phase = "APK_READ";
            if (!apk.isFile() || !apk.canRead()) return "APK_READ";
            phase = "NATIVE_PATH";
            if (!nativeDir.getCanonicalPath().startsWith("/data/app/")) return "NATIVE_PATH";
            File executable = new File(nativeDir, "libsharkeye_parked_capture.so");
            phase = "NATIVE_FILE";
            if (!executable.isFile() || !executable.canExecute()) return "NATIVE_FILE";
            phase = "ROOT_DIRECTORY";
            if (!FilesIO.ROOT.isDirectory()) return "ROOT_DIRECTORY";
            phase = "STORAGE_WRITE";
            String payload = "SharkEye recorder preflight\n";
            FilesIO.write(probe, payload);
            // A write, read and delete round trip must all succeed for storage to count as
            // writable.
            if (!payload.equals(FilesIO.read(probe, 128)) || !probe.delete()) return "STORAGE_WRITE";
            phase = "NATIVE_EXEC";
            ProcessBuilder builder = new ProcessBuilder(executable.getAbsolutePath());
            // The executable can find sibling libraries in the native directory, and its output is
            // discarded.
            builder.environment().put("LD_LIBRARY_PATH", nativeDir.getAbsolutePath());
            builder.redirectOutput(new File("/dev/null")).redirectError(new File("/dev/null"));
            Process active = builder.start();
            // Published so main's watchdog and finally block can kill the child.
            child.set(active);
            // Allows 3 seconds. On timeout the child is killed and given half a second to exit
            // before NATIVE_TIMEOUT is returned.
            if (!active.waitFor(3000, TimeUnit.MILLISECONDS)) {
                active.destroyForcibly();
                active.waitFor(500, TimeUnit.MILLISECONDS);
                return "NATIVE_TIMEOUT";
            }
            // Only exit status 2 counts as PASS; every other status is NATIVE_EXIT.
            return active.exitValue() == 2 ? "PASS" : "NATIVE_EXIT";
        } catch (Throwable error) {
            return phase;
        } finally {
            // Removes the probe file on every path, including early returns and errors.
            if (probe.exists()) probe.delete();
        }
    }
}
