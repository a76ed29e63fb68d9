/*
 * Checks a signed activation token of the form base64url(payload).base64url(signature) against an
 * RSA public key and a device hash, then parses the pipe-separated payload into an Entitlement.
 * verify returns only the expiry; verifyEntitlement also returns the recording limit, which is
 * never later than the expiry.
 */
package com.mivevia.sharkeye;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class LicensePolicy {
    public static final class Entitlement {
        public final long expires;
        public final long recordingUntil;
        Entitlement(long none, long stop) { expires = none; recordingUntil = stop; }
        /**
         * Recording is allowed only while now is before both limits; for an SS1 token the two
         * limits are equal.
         */
        public boolean recording(long now) { return now < expires && now < recordingUntil; }
    }

    public static long verify(String activation, String deviceHash, long nowSeconds, String publicKey) throws Exception {
        return verifyEntitlement(activation, deviceHash, nowSeconds, publicKey).expires;
    }

    public static Entitlement verifyEntitlement(String activation, String deviceHash, long nowSeconds,
                                                String publicKey) throws Exception {
        if (activation == null || activation.length() > 4096 || !deviceHash.matches("[A-F0-9]{64}"))
            throw new SecurityException("Invalid activation");
        // The -1 limit keeps empty trailing parts, so "abc." gives two parts with an empty
        // signature rather than one part.
        String[] dot = activation.split("\\.", -1);
        if (dot.length != 2) throw new SecurityException("Invalid token");
        byte[] payload = Base64.getUrlDecoder().decode(dot[0]);
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        verify.update(payload);
        // The signature covers the decoded payload bytes, so no field is parsed until it checks
        // out.
        if (!verify.verify(Base64.getUrlDecoder().decode(dot[1])))
            throw new SecurityException("Invalid signature");
        // SS1 payloads have six fields and no separate recording limit; SS2 adds it as a seventh field
        String[] f = new String(payload, StandardCharsets.UTF_8).split("\\|", -1);
        boolean legacy = f.length == 6 && "SS1".equals(f[0]);
        // Field 1 must equal deviceHash exactly, and field 5 must be 36 characters of lowercase
        // hex digits and hyphens.
        if ((!legacy && (f.length != 7 || !"SS2".equals(f[0])))
                || !deviceHash.equals(f[1]) || !"sharksight".equals(f[2])
                || !f[5].matches("[0-9a-f-]{36}"))
            throw new SecurityException("Wrong licence identity");
        long start = Long.parseLong(f[3]);
        long expires = Long.parseLong(f[4]);
        // start may lie up to 300 seconds after nowSeconds, and the window may span at most 604800
        // seconds: with start 1000 and now 1000, expires 605800 passes but 605801 fails.
        if (start < 1 || start > nowSeconds + 300
                || expires <= nowSeconds || expires <= start
                || expires - start > 604800)
            throw new SecurityException("Activation expired or clock incorrect");
        long recordingUntil = legacy ? expires : Long.parseLong(f[6]);
        // A recordingUntil of 0 passes, which makes recording(now) false for any positive now.
        if (recordingUntil < 0 || recordingUntil > expires)
            throw new SecurityException("Invalid recording period");
        return new Entitlement(expires, recordingUntil);
    }
}
