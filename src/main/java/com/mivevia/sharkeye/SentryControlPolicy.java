/*
 * Supplies constant label and description strings for the Sentry control, the same for every
 * argument.
 */
package com.mivevia.sharkeye;

final class SentryControlPolicy {
    private SentryControlPolicy() {}

    static String label(boolean capabilityEnabled) {
        return "Sentry · Coming soon";
    }

    static String description(boolean capabilityEnabled) {
        return "Sentry is not supported in this private build; tap for information";
    }
}
