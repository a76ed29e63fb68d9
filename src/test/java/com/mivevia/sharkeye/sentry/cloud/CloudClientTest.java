/*
 * Signs in to a local vehicle cloud through CloudClient and lists the account's vehicles. It
 * checks one well-formed entry and that a reply with a malformed VIN is refused with IOException.
 * The same TABLES bytes are given to both the cloud and the client.
 */
package com.mivevia.sharkeye.sentry.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.VehicleCloud;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    private static final byte[] TABLES = "sign-in tables".getBytes(StandardCharsets.UTF_8);
    private final VehicleCloud cloud;

    public CloudClientTest() throws IOException { cloud = new VehicleCloud(TABLES); }

    @After public void stop() { cloud.close(); }

    /**
     * Registers an account with the given rows of three strings, signs in and lists vehicles. The
     * client and the credentials are closed whether listing succeeds or throws.
     */
    private List<CloudClient.Vehicle> vehicles(String[]... stored) throws Exception {
        cloud.account("owner@example.nz", "s3cret", "NZ", stored);
        CloudClient.Credentials credentials =
                new CloudClient.Credentials("owner@example.nz", "s3cret".toCharArray(), "NZ");
        CloudClient client = new CloudClient(credentials, new ByteArrayInputStream(TABLES), cloud.url());
        try {
            client.login();
            return client.listVehicles();
        } finally {
            client.close();
            credentials.close();
        }
    }

    @Test public void signsInAndListsTheAccountsVehicles() throws Exception {
        List<CloudClient.Vehicle> vehicles = vehicles(new String[]{"Shark", "LGXCE4CB0R0123456", "PHEV"});
        assertEquals(1, vehicles.size());
        assertEquals("PHEV", vehicles.get(0).energyType);
        // maskedVin keeps the last four of the 17 characters after an ellipsis: LGXCE4CB0R0123456
        // gives …3456.
        assertEquals("…3456", vehicles.get(0).maskedVin());
    }

    @Test public void refusesAVehicleReplyWithAMalformedVin() {
        // The second VIN has 15 characters against the first's 17, and this one bad row fails the
        // whole listing even though the first row is well formed.
        assertThrows(IOException.class, () -> vehicles(
                new String[]{"Shark", "LGXCE4CB0R0123456", "PHEV"}, new String[]{"Old", "LGXCE4CB0R01234", "EV"}));
    }
}
