/*
 * Turns an update-check JSON response into an immutable decision, with strict type checks on every
 * field. from validates all required fields and delegates the newer-release judgement to
 * UpdatePolicy.newerRelease. evidence then renders the decision merged over caller-supplied
 * metadata.
 */
package com.mivevia.sharkeye;

import java.io.IOException;

import org.json.JSONObject;

final class OtaCheckDecision {
    final long currentCode;
    final long serverCode;
    /**
     * This holds UpdatePolicy's verdict, while serviceAvailable holds the raw "available" flag
     * from the response.
     */
    final boolean newerRelease;
    final boolean serviceAvailable;

    /**
     * The parameter order puts serviceAvailable before newerRelease, which differs from the field
     * order, so callers must pass them in this order.
     */
    private OtaCheckDecision(long currentCode, long serverCode, boolean serviceAvailable,
                             boolean newerRelease) {
        this.currentCode = currentCode;
        this.serverCode = serverCode;
        this.serviceAvailable = serviceAvailable;
        this.newerRelease = newerRelease;
    }

    /**
     * get throws on a missing key. Fractional or non-finite numbers fail the double/long
     * comparison; for example, 12.5 becomes longValue 12, so it is rejected.
     */
    private static long integer(JSONObject response, String key) throws Exception {
        Object value = response.get(key);
        if (!(value instanceof Number)) throw new IOException("Update " + key + " was not numeric");
        Number number = (Number) value;
        double finite = number.doubleValue();
        long integer = number.longValue();
        if (!Double.isFinite(finite) || finite != integer) {
            throw new IOException("Update " + key + " was not an integer");
        }
        return integer;
    }

    /**
     * Null, non-string or empty values all raise IOException.
     */
    private static String string(JSONObject response, String key) throws Exception {
        Object value = response.get(key);
        if (!(value instanceof String) || ((String) value).length() == 0) {
            throw new IOException("Update " + key + " was missing");
        }
        return (String) value;
    }

    static OtaCheckDecision from(JSONObject response, long currentCode) throws Exception {
        // Only a JSON boolean counts, so a string "true" is rejected.
        Object availableValue = response.get("available");
        if (!(availableValue instanceof Boolean)) {
            throw new IOException("Update availability could not be verified");
        }
        boolean available = (Boolean) availableValue;
        String packageName = string(response, "packageName");
        long serverCode = integer(response, "versionCode");
        long size = integer(response, "size");
        String sha256 = string(response, "sha256");
        String apkUrl = string(response, "apkUrl");
        // Display fields must be present and non-empty as well.
        string(response, "versionName");
        string(response, "notes");
        return new OtaCheckDecision(currentCode, serverCode,
                available,
                UpdatePolicy.newerRelease(available, packageName, currentCode, serverCode, size, sha256,
                        apkUrl));
    }

    /**
     * The metadata is rebuilt from its string form, so these puts never alter the caller's object.
     * Note that "available" here reports newerRelease, while raw availability appears under
     * serviceAvailable and availability.
     */
    JSONObject evidence(JSONObject safeMetadata) throws Exception {
        return (safeMetadata == null ? new JSONObject() : new JSONObject(safeMetadata.toString()))
                .put("currentCode", currentCode).put("serverCode", serverCode)
                .put("available", newerRelease).put("serviceAvailable", serviceAvailable)
                .put("availability", !serviceAvailable
                        ? "unavailable" : "available")
                .put("computedResult", newerRelease ? "newer" : "current");
    }
}
