/*
 * Shares one finished recording over the local network. It collects private IPv4 addresses from
 * active Wi-Fi or hotspot interfaces and starts a ClipDownloadServer for the clip. It then shows a
 * dialog with a network picker, a QR code and the URL for the chosen address. The static field
 * holds at most one server, and show stops any earlier one first. The server closes when the
 * dialog is dismissed, when the ten-minute handler fires, or when stop is called; any setup
 * failure stops it and appears in an error dialog.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.nayuki.qrcodegen.QrCode;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** Displays the private Wi-Fi/hotspot addresses and a QR code for short-lived clip downloads. */
public final class ClipDownload {
    /**
     * The server currently sharing a clip, or null. The dismiss listener clears it only if it
     * still points at that dialog's server, so an older dialog cannot clear a newer session.
     */
    private static ClipDownloadServer active;
    private ClipDownload() {}

    /**
     * wlan0 ranks 0 and is labelled Wi-Fi connection. wlan1 and names starting with ap or swlan
     * rank 1 and are labelled Vehicle hotspot. Everything else ranks 3, which show skips because
     * it accepts ranks up to 2.
     */
    private static int rank(String name) {
        return name.equals("wlan0") ? 0 : (name.equals("wlan1") || name.startsWith("ap") || name.startsWith("swlan")) ? 1 : 3;
    }

    /**
     * Draws a 4-module quiet zone at 8 pixels per module, so a symbol of size 25 gives (25 + 8) ×
     * 8 = 264 pixels square.
     */
    private static Bitmap qr(String value) {
        QrCode qr = QrCode.encodeText(value, QrCode.Ecc.MEDIUM);
        int border = 4, scale = 8, size = (qr.size + border * 2) * scale;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        // Each pixel maps back to a module, e.g. pixel 40 → 40 / 8 − 4 = 1. Border pixels give
        // negative or too-large indexes, for which getModule returns false, so they are white.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++)
            bitmap.setPixel(x, y, qr.getModule(x / scale - border, y / scale - border) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    /**
     * Does nothing when no server is active.
     */
    public static void stop() { if (active != null) { active.close(); active = null; } }

    public static void show(Activity activity, File clip) {
        try {
            // Any IOException thrown here becomes the message of the error dialog in the catch
            // block.
            if (clip == null || !InternalClipStore.finished(clip)) throw new IOException("Select a finished recording first.");
            List<String> addresses = new ArrayList<>(), labels = new ArrayList<>();
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces, which is treated
            // as an empty list.
            List<NetworkInterface> interfaces = enumeration == null ? new ArrayList<>() : Collections.list(enumeration);
            // The sort is stable and puts wlan0 first, so its address becomes the spinner's
            // default entry.
            Collections.sort(interfaces, (first, second) -> Integer.compare(rank(first.getName()), rank(second.getName())));
            for (NetworkInterface network : interfaces) {
                if (!network.isUp() || network.isLoopback() || rank(network.getName()) > 2) continue;
                Enumeration<InetAddress> hostAddresses = network.getInetAddresses();
                while (hostAddresses.hasMoreElements()) {
                    InetAddress address = hostAddresses.nextElement();
                    // Only site-local IPv4 addresses are kept. Both lists grow in lockstep, so one
                    // spinner position indexes both.
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        addresses.add(address.getHostAddress());
                        labels.add((rank(network.getName()) == 0 ? "Wi-Fi connection" : "Vehicle hotspot") + " — " + address.getHostAddress());
                    }
                }
            }
            if (addresses.isEmpty()) throw new IOException("Connect the head unit and your phone or computer to the same Wi-Fi or personal hotspot, then try again.");

            // Stopping first releases the previous session's port and file. The ten-minute
            // lifetime matches the handler delay below.
            stop(); ClipDownloadServer server = active = new ClipDownloadServer(clip, 10 * 60_000L);
            // p is 20 density-independent pixels in real pixels; the spinner height (3p) and QR
            // size (10p) scale from it.
            LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); int p = (int) (20 * activity.getResources().getDisplayMetrics().density); panel.setPadding(p,p,p,p);
            TextView instructions = new TextView(activity); instructions.setText("Connect both devices to the same Wi-Fi or hotspot. Choose that connection below, scan the QR code or open the address, then tap Save video. Keep this window open until finished."); instructions.setTextSize(18); panel.addView(instructions);
            Spinner picker = new Spinner(activity); picker.setContentDescription("Download network"); ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); picker.setAdapter(adapter); panel.addView(picker, new LinearLayout.LayoutParams(-1, p * 3));
            LinearLayout content = new LinearLayout(activity); content.setGravity(android.view.Gravity.CENTER_VERTICAL); content.setOrientation(LinearLayout.HORIZONTAL); panel.addView(content);
            ImageView qr = new ImageView(activity); qr.setContentDescription("Scan to download selected clip"); content.addView(qr, new LinearLayout.LayoutParams(p * 10, p * 10));
            TextView urls = new TextView(activity); urls.setTextSize(17); urls.setTextIsSelectable(true); urls.setPadding(p,0,0,0); content.addView(urls, new LinearLayout.LayoutParams(0, -2, 1));
            // Changing the network only changes the host in the URL; the port and token stay the
            // same, and the QR and text are rebuilt.
            picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> parent, View v, int position, long id){ String url = server.url(addresses.get(position)); qr.setImageBitmap(qr(url)); urls.setText(url + "\n\nUse a trusted private network. Only this clip is shared; anyone with this temporary link can download it. Recording continues normally.");}public void onNothingSelected(AdapterView<?> parent) {}});
            TextView note = new TextView(activity); note.setText("Link expires in 10 minutes. Stop sharing closes it immediately."); note.setPadding(0,p,0,0); panel.addView(note);
            ScrollView scroll = new ScrollView(activity); scroll.addView(panel);
            // A button with a null listener dismisses the dialog, so Stop sharing triggers the
            // dismiss listener.
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Download to phone or computer").setView(scroll).setNegativeButton("Stop sharing", null).setNeutralButton("Copy link", null).create();
            Handler handler = new Handler(Looper.getMainLooper());
            // Expiry closes the server but leaves the dialog open and disables Copy link; the UI
            // is left alone if the activity is finishing.
            Runnable expire = () -> { server.close(); if (!activity.isFinishing()) { note.setText("Link expired. Close this window and export again for a new link."); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false); }};
            // Cancels the pending expiry so it cannot touch a dismissed dialog.
            dialog.setOnDismissListener(d -> { handler.removeCallbacks(expire); server.close(); if (active == server) active = null; });
            // getButton works only after show. Setting Copy link's listener here stops that button
            // from dismissing the dialog.
            dialog.show(); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("SharkSight clip", server.url(addresses.get(picker.getSelectedItemPosition())))); Toast.makeText(activity, "Link copied", Toast.LENGTH_SHORT).show(); });
            handler.postDelayed(expire, 10 * 60_000L);
        } catch (Exception e) {
            // Releases any server already created before the failure.
            stop(); new AlertDialog.Builder(activity).setTitle("Download unavailable").setMessage(e.getMessage() == null ? "Could not start clip sharing. Please try again." : e.getMessage()).setPositiveButton("OK", null).show();
        }
    }
}
