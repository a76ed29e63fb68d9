package com.mivevia.sharkeye.sentry;

import android.content.Context;
import android.util.Base64;

import com.tananaev.adblib.AdbCrypto;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

final class LocalAdb implements AutoCloseable {
    static final int CNXN = 0x4e584e43;
    static final int OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f;
    static final int CLSE = 0x45534c43;
    static final int WRTE = 0x45545257;
    static final int AUTH = 0x48545541;

    private static final long TOTAL_TIMEOUT_MS = 25_000L;

    private final Socket socket;
    private final Timer watchdog;
    private final long deadline;
    private volatile boolean closed;
    private volatile boolean expired;
    // Current connection step, kept as a fixed label rather than an error message.
    volatile String phase = "connecting to local debugging";
    private DataInputStream in;
    private OutputStream out;

    LocalAdb(Socket socket, long timeoutMs) {
        if (socket == null || timeoutMs < 1 || timeoutMs > TOTAL_TIMEOUT_MS)
            throw new IllegalArgumentException("Invalid local timeout");
        this.socket = socket;
        deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        watchdog = new Timer("sentry-local-start-limit", true);
        watchdog.schedule(new TimerTask() {
            @Override public void run() {
                expired = true;
                try { socket.close(); } catch (IOException ignored) { }
            }
        }, timeoutMs);
    }

    LocalAdb() { this(new Socket(), TOTAL_TIMEOUT_MS); }

    static synchronized AdbCrypto crypto(Context context) throws Exception {
        File privateKey = new File(context.getNoBackupFilesDir(), "sentry-adb.key");
        File publicKey = new File(context.getNoBackupFilesDir(), "sentry-adb.pub");
        if (privateKey.exists() && publicKey.exists()) {
            return AdbCrypto.loadAdbKeyPair(
                bytes -> Base64.encodeToString(bytes, Base64.NO_WRAP), privateKey, publicKey);
        }
        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(
            bytes -> Base64.encodeToString(bytes, Base64.NO_WRAP));
        crypto.saveAdbKeyPair(privateKey, publicKey);
        return crypto;
    }

    void connect(AdbCrypto crypto) throws Exception {
        socket.connect(new InetSocketAddress("127.0.0.1", 5555), remaining(3_000));
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        phase = "debugging handshake";
        send(CNXN, 0x01000000, 4096, "host::\u0000".getBytes(StandardCharsets.UTF_8));
        boolean signed = false;
        boolean offeredKey = false;
        for (int i = 0; i < 5; i++) {
            Packet p = receive();
            if (p.cmd == CNXN) {
                phase = "debugging connected";
                return;
            }
            if (p.cmd != AUTH || p.arg0 != 1 || p.data.length != 20)
                throw new IOException("Local debugging handshake failed");
            if (!signed) {
                phase = "signing debugging challenge";
                send(AUTH, 2, 0, crypto.signAdbTokenPayload(p.data));
                signed = true;
            } else if (!offeredKey) {
                phase = "waiting for Android debugging approval";
                send(AUTH, 3, 0, crypto.getAdbPublicKeyPayload());
                offeredKey = true;
            } else {
                throw new IOException("Accept the SharkEye debugging key on the head unit, then retry");
            }
        }
        throw new IOException("Local debugging unavailable");
    }

    String shell(String command) throws IOException {
        if (command == null || command.length() > 8192 || command.indexOf('\u0000') >= 0)
            throw new IOException("Local command invalid");
        send(OPEN, 1, 0, ("shell:" + command + "\u0000").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int remote = 0;
        for (int packets = 0; packets < 128; packets++) {
            Packet p = receive();
            if (p.arg1 != 1) throw new IOException("Local stream mismatch");
            if (p.cmd == OKAY) {
                remote = p.arg0;
            } else if (p.cmd == CLSE) {
                send(CLSE, 1, p.arg0, new byte[0]);
                return output.toString("UTF-8");
            } else if (p.cmd == WRTE && p.arg0 == remote
                    && output.size() + p.data.length <= 65536) {
                output.write(p.data);
                send(OKAY, 1, remote, new byte[0]);
            } else {
                throw new IOException("Local command output invalid");
            }
        }
        throw new IOException("Local command exceeded bound");
    }

    /**
     * Runs a shell-v2 raw command and feeds it the data as one stdin frame.
     * Raw data and framing bytes are duplicated only for the live socket write
     * and never enter a String or throwable.
     * Malformed, oversized, or post-exit shell-v2 frames fail the startup.
     */
    String execStart(String command, byte[] data, String readyLine) throws IOException {
        if (command == null || command.length() > 8192 || command.indexOf('\u0000') >= 0
                || data == null || data.length == 0 || data.length > 16_388
                || readyLine == null || readyLine.length() > 256
                || readyLine.indexOf('\n') >= 0 || readyLine.indexOf('\r') >= 0
                || readyLine.indexOf('\u0000') >= 0)
            throw new IOException("Invalid raw startup request");
        byte[] framed = ByteBuffer.allocate(5 + data.length)
            .order(ByteOrder.LITTLE_ENDIAN).put((byte) 0)
            .putInt(data.length).put(data).array();
        ShellV2Output output = new ShellV2Output();
        int local = 0;
        int nextOffset = 0;
        int acknowledged = 0;
        boolean awaitingAck = false;
        try {
            send(OPEN, 1, 0, ("shell,v2,raw:" + command + "\u0000")
                .getBytes(StandardCharsets.UTF_8));
            for (int packets = 0; packets < 256; packets++) {
                Packet p = receive();
                try {
                    if (p.arg1 != 1)
                        throw new IOException("Raw startup stream mismatch");
                    if (p.cmd == OKAY) {
                        if (p.data.length != 0 || p.arg0 <= 0)
                            throw new IOException("Invalid raw startup acknowledgment");
                        if (local == 0) local = p.arg0;
                        else if (p.arg0 != local || !awaitingAck)
                            throw new IOException("Unexpected raw startup acknowledgment");
                        else {
                            acknowledged = nextOffset;
                            awaitingAck = false;
                        }
                        if (nextOffset < framed.length) {
                            int end = Math.min(framed.length, nextOffset + 4096);
                            byte[] chunk = Arrays.copyOfRange(framed, nextOffset, end);
                            try { send(WRTE, 1, local, chunk); }
                            finally { Arrays.fill(chunk, (byte) 0); }
                            nextOffset = end;
                            awaitingAck = true;
                        }
                    } else if (p.cmd == WRTE) {
                        if (local == 0 || p.arg0 != local)
                            throw new IOException("Invalid raw startup output stream");
                        output.accept(p.data);
                        send(OKAY, 1, local, new byte[0]);
                    } else if (p.cmd == CLSE) {
                        if (local == 0)
                            throw p.arg0 == 0
                                ? new IOException("Shell-v2 raw startup service unavailable")
                                : new IOException("Invalid raw startup rejection");
                        if (p.arg0 != local || p.data.length != 0)
                            throw new IOException("Raw startup close mismatch");
                        send(CLSE, 1, local, new byte[0]);
                        output.finish();
                        String out = output.stdout();
                        int ready = readyCount(out, readyLine);
                        if (ready > 1)
                            throw new IOException("Duplicate raw startup ready result");
                        if (ready > 0 && (acknowledged != framed.length || output.exited))
                            throw new IOException("Raw recorder closed during startup");
                        return out;
                    } else throw new IOException("Unexpected raw startup packet");
                    String out = output.stdout();
                    int ready = readyCount(out, readyLine);
                    if (ready > 1)
                        throw new IOException("Duplicate raw startup ready result");
                    if (output.exited) {
                        // A ready line from a command that already exited is a failure.
                        if (ready > 0)
                            throw new IOException("Raw recorder exited during startup");
                        send(CLSE, 1, local, new byte[0]);
                        return out;
                    }
                    if (ready == 1 && acknowledged == framed.length && !output.partial()) {
                        send(CLSE, 1, local, new byte[0]);
                        return out;
                    }
                } finally {
                    Arrays.fill(p.data, (byte) 0);
                }
            }
            throw new IOException("Raw startup exceeded packet bound");
        } finally {
            Arrays.fill(framed, (byte) 0);
            output.close();
        }
    }

    private static int readyCount(String output, String readyLine) {
        int count = 0;
        int start = 0;
        for (int i = 0; i < output.length(); i++) {
            if (output.charAt(i) != '\n') continue;
            int end = i > start && output.charAt(i - 1) == '\r' ? i - 1 : i;
            if (readyLine.equals(output.substring(start, end))) count++;
            start = i + 1;
        }
        return count;
    }

    private int remaining(int stepLimitMs) throws IOException {
        if (closed || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Local startup cancelled");
        long leftMs = (deadline - System.nanoTime() + 999_999L) / 1_000_000L;
        if (expired || leftMs <= 0)
            throw new SocketTimeoutException("Local startup time limit reached");
        return (int) Math.min(stepLimitMs, leftMs);
    }

    private Packet receive() throws IOException {
        socket.setSoTimeout(remaining(15_000));
        Packet p = read(in);
        remaining(15_000); // fail if the deadline passed while reading
        return p;
    }

    private void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
        remaining(15_000);
        if (out == null) throw new IOException("Local debugging is not connected");
        byte[] packet = packet(cmd, arg0, arg1, data);
        try { out.write(packet); out.flush(); remaining(15_000); }
        finally { Arrays.fill(packet, (byte) 0); }
    }

    static byte[] packet(int cmd, int arg0, int arg1, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length)
            .order(ByteOrder.LITTLE_ENDIAN);
        int checksum = 0;
        for (byte candidate : data) checksum += candidate & 0xff;
        return b.putInt(cmd).putInt(arg0).putInt(arg1)
            .putInt(data.length).putInt(checksum).putInt(~cmd)
            .put(data).array();
    }

    static Packet read(DataInputStream input) throws IOException {
        byte[] header = new byte[24];
        input.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt();
        int length = b.getInt(), checksum = b.getInt(), magic = b.getInt();
        if (magic != ~cmd || length < 0 || length > 4096)
            throw new IOException("Invalid local protocol header");
        byte[] data = new byte[length];
        input.readFully(data);
        int actual = 0;
        for (byte candidate : data) actual += candidate & 0xff;
        if (checksum != actual) throw new IOException("Invalid local protocol checksum");
        return new Packet(cmd, arg0, arg1, data);
    }

    @Override public void close() throws IOException {
        closed = true;
        watchdog.cancel();
        socket.close();
    }

    static final class Packet {
        final int cmd, arg0, arg1; final byte[] data;
        Packet(int c, int a0, int a1, byte[] d) { cmd=c; arg0=a0; arg1=a1; data=d; }
    }

    /**
     * A bounded shell-v2 frame parser that keeps stdout and the exit code.
     */
    static final class ShellV2Output implements AutoCloseable {
        private final byte[] header = new byte[5];
        private final byte[] stdout = new byte[8192];
        private int headerBytes;
        private int remaining;
        private int channel;
        private int size;
        private int total;
        private int frames;
        int exitCode = -1;
        boolean exited;

        void accept(byte[] data) throws IOException {
            int position = 0;
            while (position < data.length) {
                if (exited) throw new IOException("Shell-v2 output after exit");
                if (headerBytes < header.length) {
                    int count = Math.min(header.length - headerBytes, data.length - position);
                    System.arraycopy(data, position, header, headerBytes, count);
                    headerBytes += count;
                    position += count;
                    if (headerBytes < header.length) continue;
                    channel = header[0] & 0xff;
                    remaining = ByteBuffer.wrap(header, 1, 4)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (++frames > 256 || remaining < 0 || remaining > 8192
                            || channel < 1 || channel > 3
                            || (channel == 3 && remaining != 1))
                        throw new IOException("Invalid shell-v2 frame");
                    if (remaining > 8192 - total)
                        throw new IOException("Shell-v2 output limit");
                    total += remaining;
                    if (remaining == 0) {
                        headerBytes = 0;
                        Arrays.fill(header, (byte) 0);
                        continue;
                    }
                }
                int count = Math.min(remaining, data.length - position);
                if (count == 0) break;
                if (channel == 1) {
                    System.arraycopy(data, position, stdout, size, count);
                    size += count;
                } else if (channel == 3) {
                    exitCode = data[position] & 0xff;
                }
                remaining -= count;
                position += count;
                if (remaining == 0) {
                    if (channel == 3) exited = true;
                    headerBytes = 0;
                    Arrays.fill(header, (byte) 0);
                }
            }
        }

        boolean partial() { return headerBytes != 0; }

        void finish() throws IOException { if (partial())
            throw new IOException("Truncated shell-v2 frame"); }

        String stdout() {
            return new String(stdout, 0, size, StandardCharsets.UTF_8);
        }

        @Override public void close() {
            Arrays.fill(header, (byte) 0);
            Arrays.fill(stdout, (byte) 0);
            headerBytes = remaining = size = total = frames = 0;
        }
    }
}
