/*
 * Stand-in licence server that always refuses. It binds 127.0.0.1 on a free port, reads each
 * request and answers 403 naming the device the request asked for (400 when the request names no
 * device hash), and never hands out an activation token.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

public final class RefusingLicenseServer extends LoopbackServer {
    public RefusingLicenseServer() throws IOException {}

    /** The address to put in the license_url setting. */
    public String url() { return url("/activation"); }

    @Override void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String query = exchange.getRequestURI().getQuery();
        String device = query != null && query.startsWith("device=") ? query.substring(7) : "";
        boolean named = device.matches("[A-F0-9]{64}");
        reply(exchange, named ? 403 : 400, named ? "Device " + device + " is not activated."
                : "The request names no device.");
    }
}
