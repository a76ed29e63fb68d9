/*
 * Lists .mp4 files under several roots for deletion. It resolves each root canonically, walks a
 * bounded depth, skips linked entries, and removes duplicates across roots.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Recursively enumerates only canonical .mp4 regular files inside the given
 * recording roots, descending at most four folder levels. */
final class VideoDeletionFiles {
    static List<File> list(File... roots) throws IOException {
        ArrayList<File> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (File root : roots) {
            if (root != null && root.exists()) {
                scan(root.getCanonicalFile(), result, seen, 0);
            }
        }
        return result;
    }

    private static void scan(File directory, List<File> result, Set<String> seen,
                             int depth) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Cannot read recording folder");
        for (File child : children) {
            // For a child of a canonical directory, the canonical and absolute paths differ only
            // when the child resolves elsewhere, so such links are skipped.
            if (!child.getCanonicalFile().equals(child.getAbsoluteFile())) continue;
            if (child.isDirectory()) {
                // The root is scanned at depth 0, so with root/a/b/c/d, folder d is scanned at
                // depth 4 and its own subfolders are not entered.
                if (depth < 4) scan(child, result, seen, depth + 1);
            } else if (child.isFile() && child.getName()
                    .toLowerCase(Locale.US).endsWith(".mp4")
                    && seen.add(child.getAbsolutePath())) {
                result.add(child);
            }
        }
    }
}
