/*
 * Copies a finished recording into MediaStore, either the Downloads collection on primary storage
 * or the video collection of a mounted removable volume, and publishes it only after the bytes
 * read back hash the same as the source. choose offers three destinations, and the two file-based
 * ones lead to copy, which claims the shared busy flag, shows a progress dialog and runs export on
 * a worker thread. export inserts a pending row, streams and hashes the file, re-reads the row to
 * hash it again, and then clears the pending flag. Any failure deletes the row, and the Progress
 * callback is also where a cancel request aborts the work by throwing.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Exports a finished clip to a removable USB volume or the head unit's Downloads, verified by SHA-256. */
public final class ClipExport {
    /**
     * Runs on the exporting thread after each buffer is written and after each buffer is read
     * back; an IOException thrown here aborts export, which then deletes the partial row.
     */
    public interface Progress { void changed(long copied, long total) throws IOException; }

    /**
     * Shared by every caller in the process. Only copy's compareAndSet sets it and its worker's
     * finally clears it, so at most one export thread runs at a time.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    private ClipExport() {}

    /**
     * Keeps volumes that are removable, mounted, and whose MediaStore volume name is also in
     * MediaStore's external volume set, so that name can be passed to getContentUri. Returns an
     * empty list when StorageManager is unavailable.
     */
    public static List<StorageVolume> usbVolumes(Context context) {
        ArrayList<StorageVolume> out = new ArrayList<>();
        StorageManager sm = context.getSystemService(StorageManager.class);
        if (sm == null) return out;
        Set<String> mediaVolumes = MediaStore.getExternalVolumeNames(context);
        for (StorageVolume v : sm.getStorageVolumes()) {
            String name = v.getMediaStoreVolumeName();
            if (v.isRemovable() && Environment.MEDIA_MOUNTED.equals(v.getState())
                    && name != null && mediaVolumes.contains(name)) out.add(v);
        }
        return out;
    }

    public static void choose(Activity activity, File source) {
        // Early warning only; copy repeats the test atomically, so two quick taps still start a
        // single export.
        if (busy.get()) { Toast.makeText(activity, "An export is already running", Toast.LENGTH_SHORT).show(); return; }
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Export clip")
                .setItems(new String[]{"Download to phone or computer (Wi-Fi)", "USB drive", "Save to head unit"}, (d, which) -> {
                    // Indexes follow the item array: 0 goes to ClipDownload, 1 to drive selection,
                    // and 2 copies with a null volume, which export maps to Downloads.
                    if (which == 0) ClipDownload.show(activity, source);
                    else if (which == 1) chooseUsb(activity, source);
                    else copy(activity, source, null, "Head unit / Download / SharkSight");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void chooseUsb(Activity activity, File source) {
        List<StorageVolume> volumes;
        // Any failure while querying storage shows a dialog here instead of escaping from the
        // click handler.
        try { volumes = usbVolumes(activity); }
        catch (Exception e) {
            new android.app.AlertDialog.Builder(activity).setTitle("USB unavailable")
                    .setMessage("The head unit could not read its USB storage. Reconnect the drive and try again.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        if (volumes.isEmpty()) {
            new android.app.AlertDialog.Builder(activity).setTitle("No USB drive detected")
                    .setMessage("Insert a USB storage drive into the vehicle’s data USB port. Once the head unit mounts it, tap Refresh.")
                    .setPositiveButton("Refresh", (d, w) -> chooseUsb(activity, source))
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        String[] labels = new String[volumes.size()];
        for (int i = 0; i < labels.length; i++) {
            StorageVolume v = volumes.get(i);
            // The UUID suffix appears only when more than one drive is listed, so two drives with
            // the same description can be told apart; a single drive shows only its description.
            labels[i] = v.getDescription(activity) + (volumes.size() > 1 ? " (" + v.getUuid() + ")" : "");
        }
        // Only the volume's MediaStore name is captured; export checks again that the volume is
        // still mounted before it writes.
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Choose USB drive")
                .setItems(labels, (d, which) -> copy(activity, source,
                        volumes.get(which).getMediaStoreVolumeName(), labels[which] + " / Movies / SharkSight"))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Blocking; returns the published content Uri. Its IOException messages are written for users
     * and copy shows them unchanged.
     */
    public static Uri export(Context context, File source, String mediaVolume, Progress progress) throws Exception {
        if (source == null || !source.isFile() || !InternalClipStore.finished(source))
            throw new IOException("Select a finished recording first.");
        long total = source.length();
        if (total <= 0) throw new IOException("The recording is empty.");
        if (mediaVolume != null) {
            boolean stillPresent = false;
            // Rescans instead of trusting the earlier choice, because the drive can be pulled
            // while the dialogs are open.
            for (StorageVolume v : usbVolumes(context)) stillPresent |= mediaVolume.equals(v.getMediaStoreVolumeName());
            if (!stillPresent) throw new IOException("The USB drive is no longer connected.");
        }
        // A null volume selects Downloads on primary storage under Download/SharkSight; otherwise
        // the video collection on that volume under Movies/SharkSight.
        Uri collection = mediaVolume == null ? MediaStore.Downloads.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.getContentUri(mediaVolume);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, source.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, mediaVolume == null ? "Download/SharkSight" : "Movies/SharkSight");
        // A pending row stays hidden from other apps until the final update clears the flag after
        // verification.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri destination = context.getContentResolver().insert(collection, values);
        if (destination == null) throw new IOException("The destination could not create the export.");
        long copied = 0;
        try {
            // One digest is fed from the source bytes as they are written, the other from the
            // destination as it is read back.
            MessageDigest sourceDigest = MessageDigest.getInstance("SHA-256"), exportDigest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1024 * 1024];
            try (FileInputStream input = new FileInputStream(source); OutputStream output = context.getContentResolver().openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("The destination is not writable.");
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    sourceDigest.update(buffer, 0, read);
                    copied += read;
                    // The write phase ends with copied equal to total. The read-back reports the
                    // same values, which holds the bar at 100 while still letting the callback
                    // cancel.
                    if (progress != null) progress.changed(copied, total);
                }
                // Pushes every written byte out before the stream closes and the row is reopened
                // for reading.
                output.flush();
            }
            // Catches a source whose length changed after total was measured.
            if (copied != total) throw new IOException("The export size does not match the recording.");
            // Read the export back and compare digests so a drive that does not
            // keep identical bytes is rejected before the clip is published.
            try (InputStream verify = context.getContentResolver().openInputStream(destination)) {
                if (verify == null) throw new IOException("Cannot verify the exported clip.");
                for (int read; (read = verify.read(buffer)) != -1; ) {
                    exportDigest.update(buffer, 0, read);
                    if (progress != null) progress.changed(copied, total);
                }
            }
            // digest() completes and resets each hash, and the two arrays are compared byte by
            // byte.
            if (!Arrays.equals(sourceDigest.digest(), exportDigest.digest()))
                throw new IOException("Export verification failed. Please try another drive.");
            ContentValues finish = new ContentValues();
            finish.put(MediaStore.Video.Media.IS_PENDING, 0);
            // Zero rows updated means the row was never made visible, so it counts as a failure
            // and the row is deleted.
            if (context.getContentResolver().update(destination, finish, null, null) < 1)
                throw new IOException("Could not finish the export.");
            return destination;
        } catch (Throwable t) {
            // Catches everything, including a cancel thrown from Progress. A failed delete is
            // ignored so the original error is rethrown.
            try { context.getContentResolver().delete(destination, null, null); } catch (Exception ignored) {}
            throw t;
        }
    }

    /**
     * Returns silently when another export holds busy. The dialog cannot be dismissed by back or
     * an outside tap, and Cancel only sets a flag that the next progress callback checks.
     */
    private static void copy(Activity activity, File source, String mediaVolume, String label) {
        if (!busy.compareAndSet(false, true)) return;
        AtomicBoolean cancelled = new AtomicBoolean();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("Exporting clip");
        progress.setMessage(label);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", (d, w) -> cancelled.set(true));
        progress.show();
        new Thread(() -> {
            try {
                // A one-element array lets the lambda store the last update time; only the worker
                // thread touches it.
                final long[] lastUpdate = {0};
                export(activity, source, mediaVolume, (copied, total) -> {
                    if (cancelled.get()) throw new IOException("Export cancelled.");
                    long now = SystemClock.elapsedRealtime();
                    // The cancel test runs before this throttle, so cancelling stays responsive
                    // while UI updates are limited to one per 200 ms.
                    if (now - lastUpdate[0] <= 200) return;
                    lastUpdate[0] = now;
                    // export rejects an empty file before any callback, so total is above zero.
                    // For example, 50 MB copied of 200 MB gives 25, and min caps the value at 100.
                    int percent = (int) Math.min(100, copied * 100 / total);
                    activity.runOnUiThread(() -> {
                        if (!activity.isFinishing()) {
                            progress.setProgress(percent);
                            // 100 percent means writing has finished and only the read-back
                            // remains.
                            if (percent == 100) progress.setMessage("Verifying saved clip…");
                        }
                    });
                });
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing()) new android.app.AlertDialog.Builder(activity)
                            .setTitle("Clip exported")
                            .setMessage("Saved and verified in:\n" + label + "\n\n" + source.getName())
                            .setPositiveButton("OK", null)
                            .show();
                });
            } catch (Exception e) {
                // Falls back to generic text when the exception carries no message.
                String message = e.getMessage() == null ? "The destination is unavailable. Reconnect the drive and try again." : e.getMessage();
                activity.runOnUiThread(() -> { if (!activity.isFinishing()) new android.app.AlertDialog.Builder(activity)
                        .setTitle("Export not completed").setMessage(message).setPositiveButton("OK", null).show(); });
            } finally {
                // Cleared whatever the outcome, before the dialog dismissal is posted to the UI
                // thread.
                busy.set(false);
                activity.runOnUiThread(() -> { if (!activity.isFinishing()) progress.dismiss(); });
            }
        }, "SharkSight-export").start();
    }
}
