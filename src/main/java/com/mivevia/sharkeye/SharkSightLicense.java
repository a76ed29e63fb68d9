/*
 * The licence gate. An activation token stored in preferences "sharksight", checked by
 * LicensePolicy against LicenseConfig.PUBLIC_KEY and this device's hash, allows the live preview;
 * its recording limit allows recording. The token comes from the licence server at the
 * license_url setting, asked off the main thread no more often than LicenseRefreshPolicy allows,
 * and is stored only when it verifies; a refusal or failure is kept for the not-activated message.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SharkSightLicense {
    private static final String TOKEN = "license_token", REFUSAL = "license_refusal",
            ATTEMPT = "license_attempt_at";
    private static final AtomicBoolean asking = new AtomicBoolean();

    static boolean licensed(Context context) {
        return entitlement(context) != null;
    }

    public static boolean active(Context context) {
        LicensePolicy.Entitlement entitlement = entitlement(context);
        return entitlement != null && entitlement.recording(System.currentTimeMillis() / 1000);
    }

    static String recordingStatus(Context context) {
        return licensed(context) ? "RECORDING NOT LICENSED" : "NOT ACTIVATED";
    }

    /** Shows why the app is not activated and the device id to activate with, then asks again. */
    static boolean gate(Activity activity) {
        if (licensed(activity)) return true;
        String reason = prefs(activity).getString(REFUSAL, null);
        if (reason == null) reason = fault(activity);
        TextView content = new TextView(activity);
        content.setText((reason == null ? "No activation yet." : reason)
                + "\n\nDevice ID:\n" + deviceHash(activity));
        content.setTextIsSelectable(true);
        int pad = Math.round(18 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(activity)
                .setTitle("SharkEye is not activated").setView(content)
                .setPositiveButton("CLOSE", null).show();
        refresh(activity.getApplicationContext());
        return false;
    }

    static void refreshIfDue(Context context) {
        long now = System.currentTimeMillis();
        LicensePolicy.Entitlement entitlement = entitlement(context);
        long delay = LicenseRefreshPolicy.delayMillis(active(context), now / 1000,
                entitlement == null ? 0 : entitlement.expires);
        long last = prefs(context).getLong(ATTEMPT, 0);
        // A clock set back before the last attempt does not hold the refresh off.
        if (now >= last && now - last < delay) return;
        refresh(context.getApplicationContext());
    }

    static String deviceHash(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sharksight", Context.MODE_PRIVATE);
    }

    private static LicensePolicy.Entitlement entitlement(Context context) {
        try {
            return verify(context, prefs(context).getString(TOKEN, null));
        } catch (Exception e) {
            return null;
        }
    }

    /** The stored token's fault, or null when there is no token or it verifies. */
    private static String fault(Context context) {
        String token = prefs(context).getString(TOKEN, null);
        if (token == null) return null;
        try {
            verify(context, token);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static LicensePolicy.Entitlement verify(Context context, String token) throws Exception {
        return LicensePolicy.verifyEntitlement(token, deviceHash(context),
                System.currentTimeMillis() / 1000, LicenseConfig.PUBLIC_KEY);
    }

    private static void refresh(Context app) {
        prefs(app).edit().putLong(ATTEMPT, System.currentTimeMillis()).apply();
        if (!asking.compareAndSet(false, true)) return;
        new Thread(() -> {
            String refusal;
            try {
                refusal = ask(app);
            } catch (Exception e) {
                refusal = "Licence server unreachable: " + e;
            }
            if (refusal != null) prefs(app).edit().putString(REFUSAL, refusal).apply();
            asking.set(false);
        }, "Eye-license").start();
    }

    /** Stores a verified token and returns null, or returns why no token was stored. */
    private static String ask(Context app) throws Exception {
        String server = prefs(app).getString("license_url", "");
        if (server.isEmpty()) return "No licence server is set.";
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "?device="
                + deviceHash(app)).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        try {
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            String text = body.toString("UTF-8").trim();
            if (code != 200) return text.isEmpty() ? "Licence server answered " + code : text;
            try {
                verify(app, text);
            } catch (Exception e) {
                return "Licence server sent an activation that does not verify: " + e.getMessage();
            }
            prefs(app).edit().putString(TOKEN, text).remove(REFUSAL).apply();
            return null;
        } finally {
            connection.disconnect();
        }
    }
}
