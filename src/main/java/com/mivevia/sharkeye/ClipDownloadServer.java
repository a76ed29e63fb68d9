/*
 * Serves one clip file over plain HTTP on a free port until it is closed or its lifetime ends. The
 * constructor opens the file, binds the listener, makes a random token and starts two daemon
 * threads. serve handles one connection at a time through handle, while the expiry thread polls
 * the deadline and then calls close. handle answers /token with an HTML page linking to
 * /token/clip, which streams the file, whole or as one byte range. The volatile closed flag and
 * the client field let close, from any thread, stop both the accept loop and a running transfer.
 */
package com.mivevia.sharkeye;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Local HTTP file sender with an unguessable URL token. It serves only the selected clip,
 * supports video range requests, and has no browsing, listing, upload, delete, or
 * path-variable surface.
 */
public final class ClipDownloadServer implements Closeable {
    private final ServerSocket listener;
    private final RandomAccessFile clip;
    /**
     * size is fixed at construction and later compared with the file's current length; deadline is
     * in System.nanoTime units.
     */
    private final long size, deadline;
    private final String token, name;
    private volatile boolean closed;
    /**
     * The socket being served, kept so close can break a blocked read or write.
     */
    private volatile Socket client;

    public ClipDownloadServer(File file, long lifetimeMillis) throws IOException {
        clip = new RandomAccessFile(file, "r"); size = clip.length();
        // An empty file is rejected, and the file is closed before throwing.
        if (size <= 0) { clip.close(); throw new IOException("The selected clip is empty."); }
        // Port 0 picks a free port. The one-second accept timeout lets the serve loop recheck
        // closed.
        try { listener = new ServerSocket(0, 4); listener.setSoTimeout(1000); } catch (IOException e) { clip.close(); throw e; }
        // 24 random bytes become 48 lowercase hex characters. b & 0xff keeps negative bytes at two
        // digits, e.g. −1 → ff.
        byte[] random = new byte[24]; new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder(); for (byte b : random) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        token = hex.toString();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // e.g. "my clip.mp4" → "my_clip.mp4". The result goes into the HTML page and the
        // Content-Disposition header.
        name = file.getName().replaceAll("[^a-zA-Z0-9._-]", "_");
        // The lifetime is clamped to between 1 ms and 10 minutes, then converted to nanoseconds,
        // e.g. 600000 ms → 6×10^11 ns.
        deadline = System.nanoTime() + Math.min(10 * 60_000L, Math.max(1, lifetimeMillis)) * 1_000_000L;
        Thread worker = new Thread(this::serve, "SharkSight-clip-download");
        worker.setDaemon(true); worker.start();
        // Polls every 200 ms, so expiry happens within about 200 ms of the deadline; an interrupt
        // also ends in close.
        Thread timeout = new Thread(() -> { while (!closed && System.nanoTime() < deadline) { try { Thread.sleep(200); } catch (InterruptedException e) { break; } } close(); }, "SharkSight-download-expiry");
        timeout.setDaemon(true); timeout.start();
    }

    public String url(String address) { return "http://" + address + ":" + listener.getLocalPort() + "/" + token; }
    public boolean isClosed() { return closed; }

    /**
     * The finally ensures the server is closed whenever the worker exits.
     */
    private void serve() {
        try {
            while (!closed) {
                try (Socket socket = listener.accept()) {
                    // Set before closed is rechecked, so a close racing with accept either sees
                    // this socket or is seen here.
                    client = socket;
                    if (closed) break;
                    // A silent client times out after 5 s. The resulting SocketTimeoutException is
                    // swallowed and the loop goes back to accept.
                    socket.setSoTimeout(5000);
                    handle(socket);
                } catch (SocketTimeoutException ignored) {
                } catch (IOException ignored) {
                    if (closed) break;
                } finally { client = null; }
            }
        } finally {
            close();
        }
    }

    /**
     * Reads bytes up to a newline, at most 8192. trim drops the trailing CR, and end of stream
     * before a newline throws EOFException.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 8192; i++) {
            int value = input.read();
            if (value < 0) throw new EOFException();
            if (value == '\n') return new String(out.toByteArray(), StandardCharsets.US_ASCII).trim();
            out.write(value);
        }
        throw new IOException("Header too long");
    }

    private void handle(Socket socket) throws IOException {
        InputStream rawInput = new BufferedInputStream(socket.getInputStream());
        OutputStream output = new BufferedOutputStream(socket.getOutputStream());
        // The request line must split into exactly three parts: method, path and version.
        String[] request = line(rawInput).split(" ");
        if (request.length != 3) { respond(output, 400, "Bad request"); return; }
        String rangeText = null; boolean complete = false;
        // Reads up to 40 header lines until the blank line and keeps only Range, the last one
        // winning. With more than 40 lines, complete stays false.
        for (int i = 0; i < 40; i++) { String header = line(rawInput); if (header.isEmpty()) { complete = true; break; } if (header.toLowerCase(Locale.ROOT).startsWith("range:")) rangeText = header.substring(6).trim(); }
        if (!complete) { respond(output, 400, "Bad request"); return; }
        // The path is checked before the method, so wrong paths get 404 whatever the method; a
        // query string makes the path not match.
        if (!request[1].equals("/" + token) && !request[1].equals("/" + token + "/clip")) { respond(output, 404, "Not found"); return; }
        boolean headOnly = request[0].equals("HEAD");
        if (!headOnly && !request[0].equals("GET")) { respond(output, 405, "Method not allowed"); return; }
        if (request[1].equals("/" + token)) {
            String page = "<!doctype html><html lang=\"en\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>SharkSight clip download</title><style>body{background:#07121a;color:#eff8ff;font:18px system-ui;max-width:660px;margin:60px auto;padding:24px}a{display:block;background:#087dc1;color:white;padding:20px;border-radius:12px;text-align:center;text-decoration:none}p{line-height:1.6;overflow-wrap:anywhere}</style><h1>SharkSight</h1><h2>Download your clip</h2><p>" + name + "</p><p>" + (size/1_000_000) + " MB · Original MP4 video</p><a download href=\"/" + token + "/clip\">Save video</a><p>Keep SharkSight’s download window open until the download finishes. This private link expires after 10 minutes. No cloud upload is used.</p></html>";
            // HEAD gets the same headers, including Content-Length, but no body.
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8); headers(output, 200, "text/html; charset=utf-8", bytes.length, ""); if (!headOnly) output.write(bytes); output.flush(); return;
        }
        long start = 0, end = size - 1; boolean ranged = false;
        if (rangeText != null) {
            ranged = true;
            try {
                // Only one "bytes=start-" or "bytes=start-end" range is accepted; suffix or
                // multiple ranges get 416. Too-large numbers throw NumberFormatException, also
                // 416. End is clamped, e.g. size 1000 and bytes=900-2000 → 900-999, 100 bytes.
                if (!rangeText.matches("bytes=[0-9]+-[0-9]*")) throw new IllegalArgumentException();
                String[] parts = rangeText.substring(6).split("-", -1); start = Long.parseLong(parts[0]); if (!parts[1].isEmpty()) end = Math.min(end, Long.parseLong(parts[1]));
                if (start >= size || end < start) throw new IllegalArgumentException();
            } catch (IllegalArgumentException e) { headers(output, 416, "text/plain", 0, "Content-Range: bytes */" + size + "\r\n"); output.flush(); return; }
        }
        // A length different from the one at construction gets 409 instead of sending mismatched
        // bytes.
        if (clip.length() != size) { respond(output, 409, "Clip changed. Please select it again."); return; }
        // Both ends are inclusive, e.g. start 0 and end 999 give 1000 bytes.
        long remaining = end - start + 1;
        String extra = "Content-Disposition: attachment; filename=\"" + name + "\"\r\nAccept-Ranges: bytes\r\n" + (ranged ? "Content-Range: bytes " + start + "-" + end + "/" + size + "\r\n" : "");
        headers(output, ranged ? 206 : 200, "video/mp4", remaining, extra);
        if (!headOnly) {
            clip.seek(start); byte[] buffer = new byte[65536];
            // Stops early once closed. A read past the file's end throws EOFException, leaving the
            // response short of its Content-Length.
            while (remaining > 0 && !closed) { int n = clip.read(buffer, 0, (int)Math.min(buffer.length, remaining)); if (n < 0) throw new EOFException(); output.write(buffer, 0, n); remaining -= n; }
        }
        output.flush();
    }

    private static void headers(OutputStream output, int code, String type, long length, String extra) throws IOException {
        // Only 200, 206 and 416 get their own reason text; other codes say "Error".
        String reason = code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 416 ? "Range Not Satisfiable" : "Error";
        // Every response says Connection: close, and serve closes the socket after handle, so each
        // connection carries one request.
        output.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length + "\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nX-Content-Type-Options: nosniff\r\nContent-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'\r\nConnection: close\r\n" + extra + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }
    private static void respond(OutputStream output, int code, String text) throws IOException { byte[] bytes = text.getBytes(StandardCharsets.UTF_8); headers(output, code, "text/plain; charset=utf-8", bytes.length, ""); output.write(bytes); output.flush(); }

    /**
     * Can be called more than once, from the dismiss listener, the expiry thread or serve. Closing
     * the listener ends accept, and closing the client and the file stops any running transfer.
     */
    @Override public void close() {
        closed = true;
        try { listener.close(); } catch (IOException ignored) {}
        Socket active = client; if (active != null) try { active.close(); } catch (IOException ignored) {}
        try { clip.close(); } catch (IOException ignored) {}
    }
}
