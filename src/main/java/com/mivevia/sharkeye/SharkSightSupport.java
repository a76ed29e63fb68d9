/*
 * Builds the support contact text with the installed version, reading the version from the package
 * manager once and caching it in a static field. If the lookup fails, a fallback string is
 * returned and nothing is cached, so the next call tries again.
 */
package com.mivevia.sharkeye;

import android.content.Context;
import android.content.pm.PackageInfo;

/** User-facing support contact text with the installed app version. */
final class SharkSightSupport {
    private static volatile String identity;

    static String version(Context context) {
        String cached = identity;
        // Two threads can both miss the cache and each compute the same string; the volatile field
        // makes a completed value visible to later readers.
        if (cached != null) return cached;
        try {
            PackageInfo info =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The cached form is the version name followed by the long version code, for example
            // "2.1 (build 42)".
            identity =
                info.versionName + " (build " + info.getLongVersionCode() + ")";
            return identity;
        } catch (Exception ignored) {
            return "Version unavailable — see About";
        }
    }

    static String contact(Context context) {
        return "Email help@support.example\n" + version(context);
    }

    private SharkSightSupport() {}
}
