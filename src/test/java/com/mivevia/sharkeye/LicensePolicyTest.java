package com.mivevia.sharkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.Test;

public class LicensePolicyTest {
    @Test public void refusesTokenWhoseSignatureDoesNotVerify() throws Exception {
        String device = "AB".repeat(32);
        long now = System.currentTimeMillis() / 1000;
        String payload = "SS2|" + device + "|sharksight|" + now + "|" + (now + 3600) + "|"
                + "0123456789abcdef0123456789abcdef0123|" + (now + 3600);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String token = url.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(new byte[256]);
        try {
            LicensePolicy.verifyEntitlement(token, device, now, LicenseConfig.PUBLIC_KEY);
            fail("an unsigned token was accepted");
        } catch (SecurityException e) {
            assertEquals("Invalid signature", e.getMessage());
        }
    }
}
