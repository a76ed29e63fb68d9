/*
 * Deletes every video file in the library's four folders under internal and external app storage,
 * but only after checking that no drive recording, capture or sentry arming is active and after
 * taking the capture locks. files() builds the candidate list through VideoDeletionFiles.list.
 * delete() removes each candidate and tallies counts and bytes, then clears the stored last clip
 * and refreshes the internal clip usage.
 */
package com.mivevia.sharkeye;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class DeleteAllVideos {
    /** The video files the library may delete. */
    static List<File> files(Context context) throws IOException {
        // getExternalFilesDir returns null when shared storage is unavailable, and the whole
        // listing is then refused rather than skipping the external folders.
        File external = context.getExternalFilesDir(null);
        if (external == null) throw new IOException("Recording storage unavailable");
        return VideoDeletionFiles.list(
                new File(context.getFilesDir(), "clips"),
                new File(external, "capture"),
                new File(external, "parked-sentry"),
                new File(external, "recordings"));
    }

    /**
     * Totals from one delete() call: files removed, files still present after a failed delete, and
     * bytes freed.
     */
    static final class Result {
        int removed;
        int failed;
        long bytes;
    }

    /** Deletes every video, refusing while any recording is active. */
    static Result delete(Context context) throws IOException {
        if (DriveLoopService.shouldOwnCamera(context) || DriveLoopService.captureBusy()
                || SentryService.isArmed(context))
            throw new IOException("Stop recording before deleting videos");
        // Hold the capture locks until the delete operation has finished with
        // the inventory.
        try (CaptureLocks locks = CaptureLocks.acquire(context)) {
            // A null resource is allowed in try-with-resources (close is simply skipped), so the
            // null check must happen inside the block.
            if (locks == null) throw new IOException("Cameras are still saving; try again shortly");
            Result result = new Result();
            for (File file : files(context)) {
                // The length is read before deleting because a removed file reports 0.
                long bytes = file.length();
                if (file.delete()) {
                    result.removed++;
                    result.bytes += bytes;
                } else if (file.exists()) {
                    result.failed++;
                }
            }
            // Forget the last clip kept in the MainActivity preferences, then recompute usage so
            // storage figures reflect the deletions.
            context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                    .remove("last_clip").apply();
            InternalClipStore.refreshUsage(context);
            return result;
        }
    }
}
