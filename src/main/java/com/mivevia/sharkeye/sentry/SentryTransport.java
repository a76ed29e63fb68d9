/*
 * Builds and checks the startup handshake with a worker process started through app_process.
 * command builds the shell line that launches it. frame encodes a JSON envelope carrying a nonce
 * and a config behind a length prefix, and read decodes and strictly checks that envelope.
 * readyLine builds the marker that hasReady looks for in captured output, and confirmed later
 * checks a status object for the same nonce and reservation. Every malformed input ends as the one
 * generic IOException from failure, so callers cannot tell which check failed.
 */
package com.mivevia.sharkeye.sentry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

final class SentryTransport {
    static final String WORKER = "com.mivevia.sharkeye.sentry.SentryWorker";
    static final String MODE = "--stdio-sentry-v1";
    static final String PREFIX = "SHARKEYE_SENTRY_V1:";
    static final int VERSION = 1;
    /**
     * Upper bound on the JSON body in bytes. Both frame and read enforce it, so a valid length
     * prefix is always between 1 and 16384.
     */
    static final int MAX_PAYLOAD = 16 * 1024;

    private SentryTransport() {}

    /**
     * Accepts exactly 32 characters drawn from letters, digits, '_' and '-'. Null or any other
     * length is rejected.
     */
    static boolean validNonce(String nonce) {
        return nonce != null && nonce.matches("[A-Za-z0-9_-]{32}");
    }

    static String readyLine(String nonce) throws IOException {
        if (!validNonce(nonce)) {
            throw failure();
        }
        return PREFIX + nonce + ":READY";
    }

    /**
     * Both arguments go through quote, so both apkPath and nativeDir must start with /data/app/ or
     * this throws. The APK path appears twice: once as CLASSPATH so app_process can load WORKER,
     * and once as an argument after MODE.
     */
    static String command(String apkPath, String nativeDir) throws IOException {
        return "CLASSPATH=" + quote(apkPath)
            + " /system/bin/nohup /system/bin/app_process /system/bin "
            + WORKER + ' ' + MODE + ' ' + quote(apkPath)
            + ' ' + quote(nativeDir);
    }

    /**
     * Wraps the value in single quotes for the shell and turns each embedded ' into '\'' (close
     * quote, escaped quote, reopen). For example, /data/app/a'b becomes '/data/app/a'\''b'. NUL,
     * CR and LF are refused outright because quoting cannot keep them from splitting the command
     * line.
     */
    private static String quote(String value) throws IOException {
        if (value == null || !value.startsWith("/data/app/")
            || value.indexOf('\0') >= 0
            || value.indexOf('\n') >= 0
            || value.indexOf('\r') >= 0) {
            throw failure();
        }
        return '\'' + value.replace("'", "'\\''") + '\'';
    }

    /**
     * The output is a big-endian int length followed by that many UTF-8 JSON bytes, which is the
     * layout read expects. Any exception, including a JSON error from put, becomes the generic
     * failure.
     */
    static byte[] frame(String nonce, JSONObject config) throws IOException {
        if (!validNonce(nonce) || config == null) {
            throw failure();
        }
        byte[] json = null;
        try {
            json = new JSONObject()
                .put("version", VERSION)
                .put("nonce", nonce)
                .put("config", config)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            if (json.length < 1 || json.length > MAX_PAYLOAD) {
                throw failure();
            }
            byte[] frame = new byte[4 + json.length];
            ByteBuffer.wrap(frame).putInt(json.length).put(json);
            return frame;
        } catch (Exception exception) {
            throw failure();
        } finally {
            if (json != null) {
                // The intermediate JSON bytes are zeroed once they have been copied into the
                // frame. The returned frame still holds the plain payload and belongs to the
                // caller.
                Arrays.fill(json, (byte) 0);
            }
        }
    }

    /**
     * Reads exactly one frame. readInt is big-endian, matching putInt in frame, and readFully
     * throws on a short stream, which the catch turns into failure.
     */
    static Received read(InputStream raw) throws IOException {
        byte[] payload = null;
        try {
            DataInputStream input = new DataInputStream(raw);
            int length = input.readInt();
            // A zero, negative or oversize length is refused before any allocation, so a corrupt
            // prefix cannot force a large buffer.
            if (length < 1 || length > MAX_PAYLOAD) {
                throw failure();
            }
            payload = new byte[length];
            input.readFully(payload);
            // A strict decoder is used because new String would silently replace invalid UTF-8.
            // Here bad bytes throw and become failure.
            String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString();
            JSONTokener tokener = new JSONTokener(text);
            Object parsed = tokener.nextValue();
            // nextClean returns 0 only when nothing but whitespace follows the object, so trailing
            // text such as a second object is rejected.
            if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) {
                throw failure();
            }
            JSONObject envelope = (JSONObject) parsed;
            Object version = envelope.get("version");
            // The envelope must have exactly the three keys that frame writes. version must be an
            // integral JSON number equal to VERSION, so 1.0, parsed as a Double, fails. The nonce
            // is only checked for format; read does not compare it with any expected value.
            if (envelope.length() != 3
                || !(version instanceof Integer) && !(version instanceof Long)
                || ((Number) version).longValue() != VERSION
                || !validNonce(envelope.getString("nonce"))) {
                throw failure();
            }
            // getJSONObject throws if config is missing or is not an object, and the catch turns
            // that into failure.
            JSONObject config = envelope.getJSONObject("config");
            return new Received(envelope.getString("nonce"), config);
        } catch (Exception exception) {
            throw failure();
        } finally {
            if (payload != null) {
                Arrays.fill(payload, (byte) 0);
            }
        }
    }

    /**
     * Scans at most 8192 characters line by line and strips a trailing CR from each line. Lines
     * without PREFIX are ignored, but any PREFIX line other than the exact READY line returns
     * false at once. The marker must also occur exactly once: two READY lines give matches 2 and
     * false.
     */
    static boolean hasReady(String output, String nonce) {
        if (output == null || !validNonce(nonce) || output.length() > 8192) {
            return false;
        }
        String expected = PREFIX + nonce + ":READY";
        int matches = 0;
        for (String line : output.split("\n")) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (!line.startsWith(PREFIX)) {
                continue;
            }
            if (!expected.equals(line)) {
                return false;
            }
            matches++;
        }
        return matches == 1;
    }

    /**
     * Every condition must hold. ended must be explicitly false, since a missing key counts as
     * ended, and detached must be true. The timestamps must order as 0 < started <= detached <=
     * updated. updated must be at least 200 ms after bindingMs (for example, bindingMs 1000 needs
     * updated >= 1200) and no older than 2500 ms before now.
     */
    static boolean confirmed(
        JSONObject status,
        String nonce,
        String reservation,
        long bindingMs,
        long now) {
        // The upper bound keeps bindingMs + 200 from overflowing long in the comparison below.
        if (status == null || bindingMs <= 0 || bindingMs > Long.MAX_VALUE - 200) {
            return false;
        }
        // Missing timestamps default to 0, which then fails the started > 0 check or the freshness
        // check.
        long updated = status.optLong("updated_ms", 0L);
        long started = status.optLong("started_ms", 0L);
        long detached = status.optLong("detached_ms", 0L);
        return validNonce(nonce)
            && reservation != null
            && nonce.equals(status.optString("startup_nonce"))
            && reservation.equals(status.optString("reservation"))
            && !status.optBoolean("ended", true)
            && status.optBoolean("detached", false)
            && started > 0
            && detached >= started
            && detached <= updated
            && bindingMs > 0
            && updated >= bindingMs + 200
            && SessionPolicy.fresh(updated, now, 2_500);
    }

    private static IOException failure() {
        return new IOException("Invalid Sentry startup envelope");
    }

    /**
     * Result of read: the envelope's nonce and its config object, holding the parsed objects
     * themselves.
     */
    static final class Received {
        final String nonce;
        final JSONObject config;

        Received(String nonce, JSONObject config) {
            this.nonce = nonce;
            this.config = config;
        }
    }
}
