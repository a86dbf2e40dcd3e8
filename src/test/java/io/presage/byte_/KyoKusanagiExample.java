/*
 * Drives a KyoKusanagi bridge once against a sample ad and prints what each of its methods gives
 * back. KyoKusanagiTest reuses startEndpoint and ad from here. The endpoint publishes its base
 * address in the presage.api system property; the HTTP page read goes to that address, and the
 * tracking bodies the endpoint receives are collected in the posted list and printed at the end.
 */
package io.presage.byte_;

import com.sun.net.httpserver.HttpServer;

import io.presage.ads.NewAd;
import io.presage.model.Parameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The ad page's part, once (mvn -q test -Dtest=KyoKusanagiExample): makes an ad, a file and a
 * local HTTP endpoint (which also takes the video tracking), calls each bridge method and prints
 * the answers.
 */
public class KyoKusanagiExample {

    /** A local endpoint: GET /page.xml answers a page; POSTs are added to posted. */
    static HttpServer startEndpoint(List<String> posted) throws IOException {
        // Port 0 picks any free port on the loopback interface, so runs never compete for a fixed
        // port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path and method is handled here: a GET answers the same page, and a POST records
        // its body.
        server.createContext("/", exchange -> {
            byte[] body = "<page>from http</page>".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) {
                posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = new byte[0];
            }
            // -1 tells the server that no body follows; for the page, the exact byte length is
            // given.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("presage.api", "http://localhost:" + server.getAddress().getPort());
        return server;
    }

    static NewAd ad() {
        // The sample ad: id advert-7, campaign campaign-3, advertiser adv-11 and one parameter,
        // color=red. The test's expected values are these.
        return new NewAd("advert-7", "campaign-3", new NewAd.Advertiser("adv-11", "Example Shoes"),
                "http://localhost/shop", "https://track.invalid/{id}", Map.of("color", new Parameter("color", "red")));
    }

    @Test
    public void run() throws Exception {
        List<String> posted = new java.util.ArrayList<String>();
        HttpServer server = startEndpoint(posted);
        File page = File.createTempFile("page", ".xml");
        Files.writeString(page.toPath(), "<page>\nfrom a file</page>\n");
        NewAd ad = ad();
        // The bridge wraps the ad; the events it records go into the ad's event list.
        KyoKusanagi bridge = new KyoKusanagi(ad);

        // Each of these three calls adds one event to the ad, printed next.
        bridge.execute("close");
        bridge.onFormatEvent("video_started");
        bridge.onFormatError("video", "timeout");
        System.out.println("ad events: " + ad.getEvents());
        System.out.println("get(color): " + bridge.get("color"));
        System.out.println("getAdvertiserId: " + bridge.getAdvertiserId());
        System.out.println("getAdvertiserName: " + bridge.getAdvertiserName());
        System.out.println("getCampaignId: " + bridge.getCampaignId());
        System.out.println("getClientTrackerPattern: " + bridge.getClientTrackerPattern());
        System.out.println("getId: " + bridge.getId());
        System.out.println("getLinkUrl: " + bridge.getLinkUrl());
        // 2000 is the timeout handed to getUrl; the test shows a value of 300 running out against
        // a server that never answers.
        System.out.println("getUrl(file): " + bridge.getUrl(page.toURI().toString(), 2000));
        System.out.println("getUrl(http): " + bridge.getUrl(System.getProperty("presage.api") + "/page.xml", 2000));
        // Posts to the local endpoint, so posted holds the tracking body afterwards.
        System.out.println("sendVideoTrack: " + bridge.sendVideoTrack("complete"));
        System.out.println("tracking received: " + posted);
        // Stops the server at once, with a delay of 0.
        server.stop(0);
    }
}
