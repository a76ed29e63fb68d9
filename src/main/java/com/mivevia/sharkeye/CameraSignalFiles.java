/*
 * Publishes small marker files by writing a temporary sibling and renaming it over the target
 * name; it keeps no state between calls.
 */
package com.mivevia.sharkeye;

import android.system.Os;

import java.io.File;

// Writes the marker to a temporary file in the destination directory and
// renames it into place, so the public name never shows a partially written
// file.
final class CameraSignalFiles {
    static void writeAtomic(File directory, String name, String marker) throws Exception {
        // Creating the temporary file in the target directory keeps the rename on one filesystem.
        File temporary = File.createTempFile(name + ".", ".sharksight-tmp", directory);
        try {
            try (java.io.FileWriter writer = new java.io.FileWriter(temporary, false)) {
                writer.write(marker);
            }
            Os.rename(temporary.getPath(), new File(directory, name).getPath());
        } finally {
            // After a successful rename the temporary path no longer exists, so this delete only
            // removes a leftover when writing or renaming threw. The exception still propagates.
            temporary.delete();
        }
    }

    private CameraSignalFiles() {
    }
}
