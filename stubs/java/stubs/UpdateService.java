/*
 * Stand-in for the app's update service, https://updates.example/functions/v1/sharksight-updates.
 * It listens on 127.0.0.1 at a free port as the HTTPS proxy a run names (https.proxyHost and
 * https.proxyPort), accepts the CONNECT tunnel and speaks TLS itself with the key and certificate
 * for updates.example in the store the JVM starts with as its trust store (javax.net.ssl.trustStore:
 * the build makes target/update-service.p12 with keytool and surefire names it), so the JVM's
 * default HTTPS trusts it whichever class opens HTTPS first. A check (action=check&code=N) gets
 * the release JSON computed from the release file it was given, available while that release's
 * version code exceeds N; a download (action=download&code=C&sha=S) naming that release gets the
 * file's bytes as they are now.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public final class UpdateService implements Closeable {
    private static final String PASSWORD = "update-stand-in";
    private static final String PATH = "/functions/v1/sharksight-updates";
    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final File release;
    private final String packageName, versionName, notes, sha256;
    private final long versionCode, size;

    public UpdateService(File release, String packageName, long versionCode, String versionName,
                         String notes) throws Exception {
        this.release = release;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.notes = notes;
        size = release.length();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(release.toPath())))
            hex.append(String.format("%02x", b & 0xff));
        sha256 = hex.toString();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "update-service");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() { return server.getLocalPort(); }

    @Override public void close() throws IOException { server.close(); }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket proxy = server.accept()) {
                String[] connect = line(proxy.getInputStream()).split(" ");
                while (!line(proxy.getInputStream()).isEmpty()) {}
                OutputStream reply = proxy.getOutputStream();
                if (!"CONNECT".equals(connect[0]) || connect.length < 2) {
                    reply.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    continue;
                }
                reply.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                reply.flush();
                String host = connect[1].replaceFirst(":443$", "");
                try (SSLSocket socket = (SSLSocket) tls.createSocket(proxy, host, 443, true)) {
                    socket.setUseClientMode(false);
                    answer(socket, host);
                }
            } catch (Exception ignored) {
                // One failed exchange ends that connection only.
            }
        }
    }

    private void answer(Socket socket, String host) throws Exception {
        InputStream in = socket.getInputStream();
        String[] request = line(in).split(" ");
        while (!line(in).isEmpty()) {}
        String target = request.length > 1 ? request[1] : "";
        Map<String, String> query = new HashMap<>();
        int mark = target.indexOf('?');
        if (mark >= 0) for (String pair : target.substring(mark + 1).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        byte[] body = null;
        String path = mark >= 0 ? target.substring(0, mark) : target;
        if (PATH.equals(path) && "check".equals(query.get("action"))) {
            body = new JSONObject().put("available", versionCode > Long.parseLong(query.get("code")))
                    .put("packageName", packageName).put("versionCode", versionCode)
                    .put("size", size).put("sha256", sha256).put("versionName", versionName)
                    .put("notes", notes).put("apkUrl", "https://" + host + PATH
                            + "?action=download&code=" + versionCode + "&sha=" + sha256)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } else if (PATH.equals(path) && "download".equals(query.get("action"))
                && String.valueOf(versionCode).equals(query.get("code"))
                && sha256.equals(query.get("sha"))) {
            body = Files.readAllBytes(release.toPath());
        }
        OutputStream out = socket.getOutputStream();
        out.write(((body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0"
                : "HTTP/1.1 200 OK\r\nContent-Length: " + body.length)
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (body != null) out.write(body);
        out.flush();
    }

    /** One CRLF-ended line, read a byte at a time so nothing past it is consumed. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("Connection closed");
            if (b != '\r') text.write(b);
        }
        return text.toString(StandardCharsets.US_ASCII);
    }
}
