/*
 * Runs a native inventory executable from the app's native library directory on a background
 * thread. Its combined output goes to a file, and the resulting text is delivered to the listener
 * on the main thread. A static flag allows only one run at a time. A second call is answered
 * immediately on the caller's thread with a busy message.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class NativeProbe {
    private static final AtomicBoolean running = new AtomicBoolean();

    interface Listener {
        void complete(String evidence);
    }

    static void start(Context context, Listener listener) {
        Context app = context.getApplicationContext();
        // running is cleared only after the result file is written, so overlapping calls never
        // share the output file.
        if (!running.compareAndSet(false, true)) {
            listener.complete("A native camera check is already running.");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                File output = new File(app.getFilesDir(), "native-probe.txt");
                Process process = null;
                try {
                    File executable = new File(app.getApplicationInfo().nativeLibraryDir,
                            "libsharkeye_inventory.so");
                    // stderr is merged into stdout, and both go straight to native-probe.txt.
                    process = new ProcessBuilder(executable.getAbsolutePath())
                            .redirectErrorStream(true)
                            .redirectOutput(output)
                            .start();
                    // The process gets 12 seconds. On timeout it receives a normal destroy, a 1
                    // second grace period, and then a forced kill.
                    if (process.waitFor(12, TimeUnit.SECONDS)) {
                        result = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8)
                                + "\nexit_code=" + process.exitValue();
                    } else {
                        process.destroy();
                        if (!process.waitFor(1, TimeUnit.SECONDS)) process.destroyForcibly();
                        result = "Native camera check timed out. No camera was opened.";
                    }
                } catch (Exception e) {
                    result = "Native camera check unavailable: " + e.toString();
                } finally {
                    // This also covers interruption or an exception thrown while waiting, so no
                    // child process outlives the thread.
                    if (process != null && process.isAlive()) process.destroyForcibly();
                }
                try {
                    // Overwrites the raw output with the final text, which includes the appended
                    // exit_code line or the error message. A failed write is ignored.
                    Files.write(output.toPath(), result.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
                running.set(false);
                // The inner Runnable needs an effectively final copy of result.
                String response = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.complete(response);
                    }
                });
            }
        }, "SharkEyeNativeProbe").start();
    }
}
