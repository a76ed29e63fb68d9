/*
 * Stand-in licence server that always refuses. It binds 127.0.0.1 on a free port, reads each
 * request and answers 403 naming the device the request asked for (400 when the request names no
 * device hash), and never hands out an activation token.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RefusingLicenseServer implements AutoCloseable {
    private final HttpServer server;

    public RefusingLicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    /** The address to put in the license_url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/activation";
    }

    private void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String query = exchange.getRequestURI().getQuery();
        String device = query != null && query.startsWith("device=") ? query.substring(7) : "";
        boolean named = device.matches("[A-F0-9]{64}");
        byte[] body = (named ? "Device " + device + " is not activated."
                : "The request names no device.").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(named ? 403 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override public void close() {
        server.stop(0);
    }
}
