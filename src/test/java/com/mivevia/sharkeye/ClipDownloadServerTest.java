/*
 * Serves a temporary 100,000-byte file through ClipDownloadServer on the loopback address and uses
 * HttpURLConnection to check the HTML page that names the file, the whole clip, an inclusive byte
 * range with its 206 and Content-Range, and a 404 for a URL with the wrong token.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClipDownloadServerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only prepares the request; it is sent when the response code or body is first read.
     */
    private static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    @Test public void servesPageClipRangeAndRefusesWrongToken() throws Exception {
        byte[] clip = new byte[100_000];
        // The (byte)(i * 31) cast wraps, so the content varies and an offset error in the range
        // shows up in the comparison.
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 31);
        File file = folder.newFile("camera-8-1-flat.mp4");
        Files.write(file.toPath(), clip);
        try (ClipDownloadServer server = new ClipDownloadServer(file, 60_000)) {
            String page = server.url("127.0.0.1");

            HttpURLConnection html = get(page, null);
            assertEquals(200, html.getResponseCode());
            assertTrue(new String(body(html), "UTF-8").contains("camera-8-1-flat.mp4"));

            HttpURLConnection whole = get(page + "/clip", null);
            assertEquals(200, whole.getResponseCode());
            assertArrayEquals(clip, body(whole));

            HttpURLConnection part = get(page + "/clip", "bytes=1000-1999");
            assertEquals(206, part.getResponseCode());
            // The range 1000-1999 is inclusive, so 1000 bytes come back; copyOfRange's end of 2000
            // is exclusive and matches.
            assertEquals("bytes 1000-1999/100000", part.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(clip, 1000, 2000), body(part));

            // Keeps the URL up to its last slash and puts 48 zero characters in place of the final
            // segment, then appends /clip.
            String wrong = page.substring(0, page.lastIndexOf('/') + 1) + "0".repeat(48) + "/clip";
            assertEquals(404, get(wrong, null).getResponseCode());
        }
    }
}
