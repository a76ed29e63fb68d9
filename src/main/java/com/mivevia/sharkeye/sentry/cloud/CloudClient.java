/*
 * Signs in to the vehicle cloud and lists the account's vehicles. The cloud's address is the
 * "vehicle_cloud_url" setting, which SentryActivity reads where it makes the client. Every request
 * is a JSON payload stamped with CloudCrypto.random and the time, signed with
 * CloudCrypto.sha1Mixed(signString(payload, key)), encrypted under the key taken from the sign-in
 * tables and posted with its CloudCrypto.checkcode. Every reply carries its data encrypted under
 * the same key as the request's signature: the password's MD5 at sign-in, then the session key the
 * sign-in returned. The password itself goes out only as CloudCrypto.loginKey. close cuts off a
 * request in progress and refuses any later one.
 */
package com.mivevia.sharkeye.sentry.cloud;

import com.mivevia.sharkeye.sentry.cloud.crypto.CloudCrypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudClient {
    private final Credentials credentials;
    private final String address;
    private final String tablesKey;
    private String userId, token, sessionKey;
    private boolean closed;
    private HttpURLConnection active;

    /** Takes ownership of the tables stream and closes it. */
    public CloudClient(Credentials credentials, InputStream tables, String address) throws IOException {
        try (InputStream input = tables) {
            byte[] bytes = input.readAllBytes();
            if (bytes.length == 0) throw new IOException("Vehicle cloud tables unavailable");
            tablesKey = CloudCrypto.md5(CloudCrypto.hex(bytes));
        }
        if (address == null || address.isEmpty()) throw new IOException("Vehicle cloud address not set");
        this.credentials = credentials;
        this.address = address;
    }

    public void login() throws Exception {
        String password = new String(credentials.password);
        JSONObject reply = call("/login", new JSONObject().put("username", credentials.username)
                .put("country", credentials.country).put("password", CloudCrypto.loginKey(password)),
                CloudCrypto.md5(password));
        userId = reply.getString("userId");
        token = reply.getString("token");
        sessionKey = reply.getString("key");
    }

    /** Refuses the whole reply when any vehicle lacks a 17-character VIN or an energy type. */
    public List<Vehicle> listVehicles() throws Exception {
        if (token == null) throw new IOException("Not signed in to the vehicle cloud");
        JSONArray list = call("/vehicles", new JSONObject().put("userId", userId).put("token", token),
                sessionKey).getJSONArray("vehicles");
        List<Vehicle> vehicles = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Vehicle vehicle = new Vehicle(item.getString("displayName"), item.getString("vin"),
                    item.getString("energyType"));
            if (!vehicle.vin.matches("[A-Za-z0-9]{17}") || vehicle.energyType.isEmpty()) {
                throw new IOException("Vehicle cloud reply invalid");
            }
            vehicles.add(vehicle);
        }
        return vehicles;
    }

    private JSONObject call(String path, JSONObject payload, String key) throws Exception {
        payload.put("random", CloudCrypto.random()).put("timestamp", System.currentTimeMillis());
        payload.put("sign", CloudCrypto.sha1Mixed(CloudCrypto.signString(payload, key)));
        byte[] body = new JSONObject().put("request", CloudCrypto.encrypt(payload.toString(), tablesKey))
                .put("checkcode", CloudCrypto.checkcode(payload)).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection http;
        synchronized (this) {
            if (closed) throw new IOException("Vehicle cloud request cancelled");
            http = active = (HttpURLConnection) new URL(address + path).openConnection();
        }
        try {
            http.setConnectTimeout(15_000);
            http.setReadTimeout(15_000);
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = http.getOutputStream()) { output.write(body); }
            if (http.getResponseCode() != 200) throw new IOException("Vehicle cloud unavailable");
            JSONObject reply;
            try (InputStream input = http.getInputStream()) {
                reply = new JSONObject(new String(input.readNBytes(256 * 1024), StandardCharsets.UTF_8));
            }
            if (!"0".equals(reply.optString("code"))) throw new IOException("Vehicle cloud refused the request");
            return new JSONObject(CloudCrypto.decrypt(reply.getString("data"), key));
        } finally {
            synchronized (this) { if (active == http) active = null; }
            http.disconnect();
        }
    }

    public void close() {
        HttpURLConnection http;
        synchronized (this) { closed = true; http = active; active = null; }
        if (http != null) http.disconnect();
    }

    public static final class Credentials {
        final String username;
        final char[] password;
        final String country;

        public Credentials(String username, char[] password, String country) {
            this.username = username;
            this.password = password.clone();
            this.country = country;
        }

        /** Wipes this copy of the password; the caller's array is its own to wipe. */
        public void close() { Arrays.fill(password, '\0'); }
    }

    public static final class Vehicle {
        public final String displayName, vin, energyType;

        Vehicle(String displayName, String vin, String energyType) {
            this.displayName = displayName;
            this.vin = vin;
            this.energyType = energyType;
        }

        /** The last four characters of the VIN behind an ellipsis. */
        public String maskedVin() { return "…" + vin.substring(vin.length() - 4); }
    }
}
