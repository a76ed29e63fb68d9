/*
 * Runs SentryActivity's recorder tests. A start takes the camera lease (CameraCoordinator.prepare),
 * checks the gates (the licence, Sentry storage and its parked budget; SentryActivity starts the
 * cloud test only with a saved vehicle), starts SentryWorker through local debugging with one
 * startup frame, waits for its ready line, drops the connection and then confirms from the
 * worker's status that it outlived it. stop turns the guard off, asks the session to stop and
 * releases the lease; it may run while a start is in progress, which then fails. Every failure
 * becomes the message status shows, and a failed start leaves no lease behind.
 */
package com.mivevia.sharkeye.sentry;

import android.content.Context;

import com.mivevia.sharkeye.SharkSightLicense;
import com.mivevia.sharkeye.sentry.cloud.crypto.CloudCrypto;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class SentryController {
    private final Context context;
    private final AtomicInteger generation = new AtomicInteger();
    private volatile String message = "No recorder test running.";
    private volatile String lease;

    SentryController(Context context) { this.context = context; }

    /** The last outcome, plus the worker's state and how old its status is when one can be read. */
    String status() {
        String line = message;
        try {
            JSONObject worker = new JSONObject(FilesIO.read(SentryWorker.STATUS, 8192));
            line += " · Recorder " + (worker.optBoolean("ended", true) ? "ended" : worker.optString("state"))
                    + ", status " + (System.currentTimeMillis() - worker.optLong("updated_ms")) / 1000 + " s old";
        } catch (Exception ignored) { }
        return line;
    }

    void start(int cameraId, int width, int fps) throws Exception {
        start(cameraId, width, fps, false);
    }

    void start(int cameraId, int width, int fps, boolean camping) throws Exception {
        int run = generation.incrementAndGet();
        String token = null;
        boolean launched = false;
        try {
            message = "Starting the recorder test…";
            token = CameraCoordinator.prepare(context);
            lease = token;
            if (!SharkSightLicense.active(context)) throw new IOException("SharkEye is not activated for recording");
            FilesIO.ensureReady();
            if (RecordingQuota.parkedBudget(RecordingQuota.snapshot(FilesIO.ROOT).bytes) <= 0) {
                throw new IOException("Sentry storage is full or could not be measured");
            }
            if (SentryWorker.STOP.exists() && !SentryWorker.STOP.delete()) {
                throw new IOException("The previous session stop could not be cleared");
            }
            String nonce = CloudCrypto.random();
            byte[] frame = SentryTransport.frame(nonce, new JSONObject().put("reservation", token)
                    .put("camera", cameraId).put("width", width).put("fps", fps).put("camping", camping));
            try (LocalAdb adb = new LocalAdb()) {
                adb.connect(LocalAdb.crypto(context));
                current(run);
                launched = true;
                String output = adb.execStart(SentryTransport.command(context.getApplicationInfo().sourceDir,
                        context.getApplicationInfo().nativeLibraryDir), frame, SentryTransport.readyLine(nonce));
                if (!SentryTransport.hasReady(output, nonce)) throw new IOException("The recorder did not start");
            } finally {
                Arrays.fill(frame, (byte) 0);
            }
            long binding = System.currentTimeMillis();
            for (long end = System.nanoTime() + 6_500_000_000L; System.nanoTime() < end; Thread.sleep(100)) {
                current(run);
                JSONObject status;
                try { status = new JSONObject(FilesIO.read(SentryWorker.STATUS, 8192)); }
                catch (Exception unreadable) { continue; }
                if (SentryTransport.confirmed(status, nonce, token, binding, System.currentTimeMillis())
                        && CameraCoordinator.owns(token)) {
                    message = "Recorder test running for up to 10 minutes.";
                    return;
                }
            }
            throw new IOException("The recorder did not confirm it outlived the debugging connection");
        } catch (Exception e) {
            if (launched) try { end(); } catch (IOException ignored) { }
            CameraCoordinator.release(token);
            if (lease == token) lease = null;
            if (run == generation.get()) message = e.getMessage() != null ? e.getMessage() : "The recorder test could not start";
            throw e;
        }
    }

    /** Asks a running test's recorder for a test clip. */
    void trigger() throws Exception {
        String token = lease;
        if (!CameraCoordinator.owns(token)) {
            message = "No recorder test is running.";
            throw new IOException(message);
        }
        FilesIO.write(SentryWorker.TRIGGER, token + " " + System.currentTimeMillis() + "\n");
        message = "Test clip requested.";
    }

    void stop() throws Exception {
        generation.incrementAndGet();
        String token = lease;
        lease = null;
        try {
            // Without the Sentry folder no session can be running.
            if (FilesIO.ROOT.isDirectory()) end();
            message = "Recorder test stopped.";
        } catch (Exception e) {
            message = "The recorder stop could not be written";
            throw e;
        } finally {
            CameraCoordinator.release(token);
        }
    }

    private static void end() throws IOException {
        FilesIO.guard(false);
        FilesIO.write(SentryWorker.STOP, "stop\n");
    }

    private void current(int run) throws IOException {
        if (run != generation.get()) throw new IOException("Recorder test stopped");
    }
}
