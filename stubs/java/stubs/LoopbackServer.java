/*
 * Shared part of the HTTP stand-ins (licence, diagnostics, vehicle cloud): an HttpServer bound to
 * 127.0.0.1 at a free port that hands every request to handle, and the reply that sends a body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

abstract class LoopbackServer implements AutoCloseable {
    private final HttpServer server;

    LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    /** http://127.0.0.1:<port> followed by path. */
    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    @Override public void close() { server.stop(0); }
}
