/*
 * Stand-in for the vehicle cloud (the outside sign-in service CloudClient talks to): a plain HTTP
 * service on 127.0.0.1 with a free port, holding the accounts and vehicles a test gives it. It
 * decrypts each request with the key from the same sign-in tables, checks its checkcode and
 * signature, signs in an account whose country and login key match (handing out a new token and
 * session key), and lists the vehicles of the account a token belongs to, exactly as stored.
 * Point the "vehicle_cloud_url" setting at url().
 */
package stubs;

import com.mivevia.sharkeye.sentry.cloud.crypto.CloudCrypto;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VehicleCloud extends LoopbackServer {
    private final String tablesKey;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();

    private static final class Account {
        final String password, country, userId = CloudCrypto.random();
        final JSONArray vehicles = new JSONArray();
        String key;
        Account(String password, String country) { this.password = password; this.country = country; }
    }

    public VehicleCloud(byte[] tables) throws IOException {
        tablesKey = CloudCrypto.md5(CloudCrypto.hex(tables));
    }

    public String url() { return url(""); }

    /** Adds an account; each vehicle is a {displayName, vin, energyType} triple kept as given. */
    public void account(String username, String password, String country, String[]... vehicles) throws Exception {
        Account account = new Account(password, country);
        for (String[] v : vehicles) {
            account.vehicles.put(new JSONObject().put("displayName", v[0]).put("vin", v[1]).put("energyType", v[2]));
        }
        accounts.put(username, account);
    }

    @Override void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try (InputStream input = exchange.getRequestBody()) {
            JSONObject envelope = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject payload = new JSONObject(CloudCrypto.decrypt(envelope.getString("request"), tablesKey));
            if (!CloudCrypto.checkcode(payload).equals(envelope.getString("checkcode"))) throw new IOException("checkcode");
            String sign = (String) payload.remove("sign");
            Account account;
            String key;
            JSONObject data;
            if ("/login".equals(exchange.getRequestURI().getPath())) {
                account = accounts.get(payload.getString("username"));
                if (account == null || !account.country.equals(payload.getString("country"))
                        || !CloudCrypto.loginKey(account.password).equals(payload.getString("password"))) {
                    throw new IOException("account");
                }
                key = CloudCrypto.md5(account.password);
                verify(payload, key, sign);
                String token = CloudCrypto.random();
                account.key = CloudCrypto.random();
                sessions.put(token, account);
                data = new JSONObject().put("userId", account.userId).put("token", token).put("key", account.key);
            } else {
                account = sessions.get(payload.getString("token"));
                if (account == null || !account.userId.equals(payload.getString("userId"))) throw new IOException("session");
                key = account.key;
                verify(payload, key, sign);
                data = new JSONObject().put("vehicles", account.vehicles);
            }
            reply = new JSONObject().put("code", "0").put("data", CloudCrypto.encrypt(data.toString(), key));
        } catch (Exception refused) {
            reply = new JSONObject();
            try { reply.put("code", "1001").put("message", "Request refused: " + refused.getMessage()); }
            catch (Exception ignored) { }
        }
        reply(exchange, 200, reply.toString());
    }

    private static void verify(JSONObject payload, String key, String sign) throws IOException {
        if (!CloudCrypto.sha1Mixed(CloudCrypto.signString(payload, key)).equals(sign)) throw new IOException("sign");
    }
}
