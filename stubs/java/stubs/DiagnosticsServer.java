/*
 * Stand-in diagnostics server: accepts the diagnostic events the app POSTs (one JSON event a
 * request) on 127.0.0.1 at a free port. An event needs an eventKey, an eventType and
 * diagnostic.evidence; each accepted event is written to <dir>/<eventKey>.json, where a run reads
 * it, and answered 200 with the number of events held. Anything else is answered 400 (405 for
 * other methods). Put url() in the "diagnostics_url" setting of preferences "sharksight".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class DiagnosticsServer extends LoopbackServer {
    private final File dir;

    public DiagnosticsServer(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
    }

    public String url() { return url("/events"); }

    /** The events accepted so far, read back from the directory. */
    public synchronized List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                events.add(new JSONObject(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8)));
            }
        }
        return events;
    }

    @Override synchronized void handle(HttpExchange exchange) throws IOException {
        int code;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                reply = "{\"error\":\"POST only\"}";
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8);
                JSONObject event = new JSONObject(body);
                String key = event.getString("eventKey");
                if (!key.matches("[A-Za-z0-9-]{1,64}") || event.getString("eventType").isEmpty()) {
                    throw new IllegalArgumentException("bad eventKey or eventType");
                }
                event.getJSONObject("diagnostic").getJSONObject("evidence");
                Files.write(new File(dir, key + ".json").toPath(),
                        body.getBytes(StandardCharsets.UTF_8));
                code = 200;
                reply = new JSONObject().put("accepted", key)
                        .put("held", dir.list().length).toString();
            }
        } catch (Exception malformed) {
            code = 400;
            reply = "{\"error\":\"malformed event\"}";
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, code, reply);
    }
}
