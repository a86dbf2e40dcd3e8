/*
 * Checks the bridge's answers against the sample ad and the local endpoint from
 * KyoKusanagiExample. A fresh endpoint is started before each test and stopped after it, and the
 * posted list it fills lets the second test read the tracking request. getUrl answers are JSON
 * with a status and a value. The first test covers a file, an HTTP page, text that is no address,
 * a file that is missing or outside the cache folder, and a server that never answers.
 */
package io.presage.byte_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import io.presage.ads.NewAd;

public class KyoKusanagiTest {
    /**
     * JUnit makes a new instance for each test, so posted, ad and bridge start fresh every time.
     */
    private final List<String> posted = new ArrayList<String>();
    private HttpServer server;
    private final NewAd ad = KyoKusanagiExample.ad();
    private final KyoKusanagi bridge = new KyoKusanagi(ad);

    @Before
    public void setUp() throws Exception {
        // Also sets presage.api to this run's port.
        server = KyoKusanagiExample.startEndpoint(posted);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test(timeout = 20000)
    public void getUrlReadsFilesAndHttpAddresses() throws Exception {
        File page = File.createTempFile("page", ".xml");
        Files.writeString(page.toPath(), "<page>\nfrom a file</page>\n");
        // The file text comes back whole, with its newlines escaped as \n in the JSON value.
        assertEquals("{\"status\":\"ok\",\"value\":\"<page>\\nfrom a file</page>\\n\"}", bridge.getUrl(page.toURI().toString(), 2000));
        // The endpoint sends no newline, yet the value ends in one, so each line read comes back
        // followed by \n.
        assertEquals("{\"status\":\"ok\",\"value\":\"<page>from http</page>\\n\"}",
                bridge.getUrl(System.getProperty("presage.api") + "/page.xml", 2000));
        // Text that is no address is not an error: the status is ok and the value is null.
        assertEquals("{\"status\":\"ok\",\"value\":null}", bridge.getUrl("no address", 2000));
        // A file that cannot be read, or lies outside the cache folder (here one of the test's own), is an error
        assertTrue(bridge.getUrl(page.toURI() + ".missing", 2000).startsWith("{\"status\":\"error\""));
        String cache = System.getProperty("java.io.tmpdir");
        // Pointing java.io.tmpdir at a new, empty folder puts the page outside it, so reading the
        // page fails; restoring the old value in finally keeps later tests unaffected.
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("cache").toString());
        try {
            assertTrue(bridge.getUrl(page.toURI().toString(), 2000).startsWith("{\"status\":\"error\""));
        } finally {
            System.setProperty("java.io.tmpdir", cache);
        }
        // An address that never answers gives an error once the timeout has passed
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections (backlog 1) but never replies, so the 300 timeout has
            // to run out.
            String answer = bridge.getUrl("http://localhost:" + silent.getLocalPort() + "/page.xml", 300);
            assertTrue(answer, answer.contains("TimeoutException"));
        }
    }

    @Test
    public void adValuesEventsAndVideoTracking() throws Exception {
        assertEquals("{\"name\":\"color\",\"value\":\"red\"}", bridge.get("color"));
        assertEquals("adv-11", bridge.getAdvertiserId());
        assertEquals("Example Shoes", bridge.getAdvertiserName());
        assertEquals("campaign-3", bridge.getCampaignId());
        assertEquals("advert-7", bridge.getId());
        bridge.execute("close");
        bridge.onFormatEvent("video_started");
        bridge.onFormatError("video", "timeout");
        // Events are recorded in call order, in the text forms shown.
        assertEquals(List.of("action close", "format event video_started", "format error video timeout"), ad.getEvents());

        // A successful track answers ok with an empty value.
        assertEquals("{\"status\":\"ok\",\"value\":\"\"}", bridge.sendVideoTrack("complete"));
        // The first POST the endpoint received is the tracking request; its content object carries
        // the event and the ad's ids.
        JSONObject content = new JSONObject(posted.get(0)).getJSONObject("content");
        assertEquals("complete", content.getString("event"));
        assertEquals("campaign-3", content.getString("campaign_id"));
        assertEquals("advert-7", content.getString("advert_id"));
        assertEquals("adv-11", content.getString("advertiser_id"));
    }
}
