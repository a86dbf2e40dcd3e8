package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's remote server (RemoteRecordset.aspx), which cannot be had here. It serves
 * on loopback as the JVM's HTTP proxy (http.proxyHost, http.proxyPort), so the addresses in the
 * code stay: cmd=conn answers OK; cmd=adv_pub&sql=app;country;network answers adv_pub=1 or =0 from
 * the table of which app, country and network have ads.
 */
public class RemoteServer {
    private final HttpServer server;
    private final Map<String, Boolean> ads;

    private RemoteServer(Map<String, Boolean> ads) throws IOException {
        this.ads = ads;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts the server and points the JVM's HTTP proxy at it. Keys: "app;country;network". */
    public static RemoteServer start(Map<String, Boolean> ads) throws IOException {
        RemoteServer remote = new RemoteServer(ads);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(remote.server.getAddress().getPort()));
        return remote;
    }

    /** Stops the server: the app's requests then fail as with no server. */
    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String cmd = query.getOrDefault("cmd", "");
        int status = 200;
        String body;
        if (cmd.equals("conn")) {
            body = "OK";
        } else if (cmd.equals("adv_pub")) {
            body = "adv_pub=" + (Boolean.TRUE.equals(ads.get(query.get("sql"))) ? "1" : "0");
        } else {
            status = 400;
            body = "400 unknown command";
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
