/*
 * Holds one USB destination in private preferences and copies finished clips to it on a background
 * thread. There are two destination modes: a removable app-specific folder reached as a File, and
 * a folder tree picked through the document framework. Selecting either mode clears the other, and
 * localFolder is checked first everywhere. exportPending checks availability, lists matching clips
 * oldest first, and skips clips that already have a receipt. It copies each remaining clip through
 * VerifiedClipCopy and records the receipt under a prefix from CaptureOptions plus the clip name.
 * The exporting flag blocks folder changes while a copy runs.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

/** Persists a USB Storage Access Framework folder and exports clips only after
 * a write, read-back, and byte-for-byte digest check succeeds. */
final class UsbClipStore {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Written by the export thread and read by callers on other threads, hence volatile; true from
     * the start of exportPending until its worker finishes.
     */
    private volatile boolean exporting;
    private volatile String status = "Head-unit storage; choose USB for automatic export.";
    /**
     * Wall-clock time of the last export start; setting it to 0 lets the next exportPending run
     * immediately instead of waiting out the 10-second throttle.
     */
    private long lastAttempt;

    UsbClipStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("usb_clips", Context.MODE_PRIVATE);
    }

    Uri tree() {
        String value = prefs.getString("tree", "");
        return value.isEmpty() ? null : Uri.parse(value);
    }
    String status() { return status; }
    boolean exporting() { return exporting; }
    /**
     * A receipt is written only after a verified copy, so a clip counts as saved only when its
     * receipt key exists.
     */
    boolean verified(String name) {
        return prefs.contains(CaptureOptions.receiptPrefix(prefs) + name);
    }

    File localFolder() {
        String value = prefs.getString("removable_folder", "");
        return value.isEmpty() ? null : new File(value);
    }

    /**
     * Looks at the app's own recordings folder on every volume, skips null entries for volumes
     * that are not available, and keeps only removable, mounted ones.
     */
    File[] removableFolders() {
        ArrayList<File> result = new ArrayList<>();
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (File app : context.getExternalFilesDirs("recordings")) {
            if (app == null) continue;
            StorageVolume volume = storage.getStorageVolume(app);
            if (volume != null && volume.isRemovable()
                    && Environment.MEDIA_MOUNTED.equals(volume.getState())) result.add(app);
        }
        return result.toArray(new File[0]);
    }

    void selectFolder(File folder) throws Exception {
        requireIdleForSelection();
        boolean removable = false;
        // Canonical paths are compared so that a differently spelled path to the same directory is
        // still accepted.
        for (File candidate : removableFolders()) {
            if (candidate.getCanonicalFile().equals(folder.getCanonicalFile())) removable = true;
        }
        if (!removable) throw new IOException("Removable USB storage is not mounted.");
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Could not create the USB recording folder.");
        // Writing one byte to a temporary file proves the folder is writable; the file is deleted
        // in finally whether or not the write succeeded.
        File canary = File.createTempFile(".sharkeye-check-", ".tmp", folder);
        try (FileOutputStream out = new FileOutputStream(canary)) { out.write(0); }
        finally { canary.delete(); }
        // Storing the canonical path and removing the tree switches the store to folder mode;
        // clearing lastAttempt lets the next export start at once.
        prefs.edit().putString("removable_folder", folder.getCanonicalPath())
                .remove("tree").apply();
        status = "USB recording folder ready";
        lastAttempt = 0;
    }

    void select(Uri uri, int flags) throws Exception {
        requireIdleForSelection();
        if (!isRemovable(uri)) throw new IOException("Choose a folder on a removable USB drive.");
        // Keeps only the read and write grant bits, and both must be present to take a persistable
        // permission.
        int access = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (access != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            throw new IOException("Read and write access are required.");
        context.getContentResolver().takePersistableUriPermission(uri, access);
        // A throwaway document, created and written in the tree root, proves write access; finally
        // deletes it even if the write fails.
        Uri probe = null;
        try {
            probe = DocumentsContract.createDocument(context.getContentResolver(),
                    root(uri), "application/octet-stream",
                    ".sharkeye-write-check-" + System.currentTimeMillis());
            if (probe == null) throw new IOException("USB folder is not writable.");
            try (OutputStream out = context.getContentResolver().openOutputStream(probe, "w")){
                if (out == null) throw new IOException("USB folder is not writable."); out.write(0);
            }
        } finally {
            if (probe != null) DocumentsContract.deleteDocument(context.getContentResolver(), probe);
        }
        prefs.edit().putString("tree", uri.toString())
                .remove("removable_folder").apply();
        status = "USB folder ready"; lastAttempt = 0;
    }

    private Uri root(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
    }

    private boolean isRemovable(Uri tree) {
        // Only external-storage provider trees qualify; the part of the tree document id before
        // the first colon is taken as the volume id.
        if (!"com.android.externalstorage.documents".equals(tree.getAuthority())) return false;
        String volumeId = DocumentsContract.getTreeDocumentId(tree).split(":", 2)[0];
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : manager.getStorageVolumes()) {
            // Volumes without a UUID never match, and the comparison ignores case.
            if (volume.isRemovable() && volume.getUuid() != null &&
                    volume.getUuid().equalsIgnoreCase(volumeId)) return true;
        }
        return false;
    }

    void requireAvailable() throws IOException {
        File folder = localFolder();
        // Folder mode takes precedence: the folder must still be one of the mounted removable
        // folders, must be a directory and must be writable.
        if (folder != null) {
            boolean removable = false;
            for (File candidate : removableFolders()) {
                if (candidate.getCanonicalFile().equals(folder.getCanonicalFile()))
                    removable = true;
            }
            if (!removable || !folder.isDirectory() || !folder.canWrite()) {
                throw new IOException("USB drive unavailable. Reconnect it before recording.");
            }
            return;
        }
        Uri tree = tree();
        // With no destination chosen this returns normally, because recording to head-unit storage
        // alone is allowed.
        if (tree == null) {
            status = "Recording to head-unit storage; USB export is optional.";
            return;
        }
        if (!isRemovable(tree)) {
            throw new IOException("USB drive unavailable. Reconnect it before recording.");
        }
        // Queries the flags of the tree root; a missing row or a root without create support
        // counts as unavailable.
        try (Cursor cursor = context.getContentResolver().query(root(tree),
                new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() ||
                    (cursor.getInt(0) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0)
                throw new IOException("USB folder unavailable or read-only.");
        } catch (SecurityException expired) {
            // A security exception from the query means the stored grant no longer works, so the
            // user is asked to pick the folder again.
            throw new IOException("USB permission expired. Choose the folder again.");
        }
    }

    void retry() { lastAttempt = 0; }

    void exportPending(File completedClips) {
        // Returns without work when an export is running, when no destination is set, or when less
        // than 10,000 ms have passed since the last start.
        if (exporting || (tree() == null && localFolder() == null) ||
                System.currentTimeMillis() - lastAttempt < 10_000) return;
        lastAttempt = System.currentTimeMillis();
        exporting = true;
        new Thread(() -> {
            try {
                requireAvailable();
                // Only clips whose names fit the recorder's camera or sentry patterns are
                // exported; a null listing means the folder is missing or unreadable.
                File[] clips = completedClips.listFiles((folder, name) -> name.matches(
                        "(camera-(0|4|5|8|9)-[0-9]+-(flat|raw)|sentry-[0-9]+)\\.mp4"));
                if (clips == null) return;
                // Oldest clips are copied first, so if a failure stops the loop, the newest ones
                // are the ones left for a later attempt.
                Arrays.sort(clips, Comparator.comparingLong(File::lastModified));
                for (File clip : clips) {
                    if (!verified(clip.getName()) && isFinishedVideo(clip)) {
                        status = "Saving clip to USB…";
                        copyVerified(clip);
                        status = "Saved to USB";
                    }
                }
            } catch (Exception e) {
                // Any failure ends the whole pass with this status; the local clips stay in place
                // and are tried again on a later call.
                status = "USB save failed — local clip kept. " + e.getMessage();
            } finally { exporting = false; }
        }, "SharkEye-USB").start();
    }

    private boolean isFinishedVideo(File clip) {
        // A clip counts as finished only if its metadata can be read and shows a duration above
        // zero; any parse error counts as not finished.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(clip.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null && Long.parseLong(duration) > 0L;
        } catch (Exception ignored) { return false; }
        finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    private void copyVerified(File clip) throws Exception {
        File localFolder = localFolder();
        String prefix = CaptureOptions.receiptPrefix(prefs);
        if (localFolder != null) {
            // A random UUID in the name keeps repeated exports of the same clip from colliding,
            // and createNewFile fails if the name already exists.
            File destination = new File(localFolder, "SharkEye-" +
                    UUID.randomUUID() + "-" + clip.getName());
            if (!destination.createNewFile())
                throw new IOException("Could not create USB clip.");
            try {
                VerifiedClipCopy.transfer(clip, new VerifiedClipCopy.Target() {
                    public OutputStream write() throws Exception {
                        return new FileOutputStream(destination);
                    }
                    public InputStream read() throws Exception {
                        return new FileInputStream(destination);
                    }
                });
                // commit writes synchronously and reports failure, so the receipt is on disk
                // before the clip counts as saved.
                if (!prefs.edit()
                        .putString(prefix + clip.getName(),
                                destination.toURI().toString())
                        .commit()) throw new IOException("Could not store USB receipt.");
            } catch (Exception failure) {
                // Removes the USB copy on any failure, including a failed receipt write, so no
                // copy is left without a receipt.
                destination.delete();
                throw failure;
            }
            return;
        }
        Uri uri = null;
        try {
            Uri tree = tree();
            uri = DocumentsContract.createDocument(context.getContentResolver(), root(tree),
                    "video/mp4", "SharkEye-" + clip.getName());
            if (uri == null) throw new IOException("USB could not create a file.");
            // An effectively final copy of uri, which the anonymous Target needs because uri is
            // reassigned.
            Uri output = uri;
            VerifiedClipCopy.transfer(clip, new VerifiedClipCopy.Target() {
                public OutputStream write() throws Exception {
                    return context.getContentResolver().openOutputStream(output, "w");
                }
                public InputStream read() throws Exception {
                    return context.getContentResolver().openInputStream(output);
                }
            });
            if (!prefs.edit().putString(prefix + clip.getName(), uri.toString())
                    .putString("last_usb", uri.toString()).commit()) {
                throw new IOException("Could not store the save receipt.");
            }
        } catch (Exception failure) {
            // On failure the created document is deleted, and any error from that delete is
            // ignored so the original failure is the one rethrown.
            if (uri != null) {
                try { DocumentsContract.deleteDocument(context.getContentResolver(), uri); }
                catch (Exception ignored) {}
            }
            throw failure;
        }
    }

    /**
     * Throws a checked IOException that this method does not declare; the selection callers
     * declare Exception, so the message reaches their callers unchanged.
     */
    private void requireIdleForSelection() {
        try {
            if (exporting) throw new IOException("Wait until the USB save finishes, then choose the folder again.");
        } catch (Throwable unchecked) { throw rethrow(unchecked); }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
