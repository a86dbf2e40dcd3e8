package b;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Stand-in for the HTTP client: the JDK's HttpURLConnection does the request. */
public class Http {
    /** Sends a GET (method 0) or a POST of body (method 1) with the headers and user agent; the response. */
    public static m send(String address, z headers, int method, String body, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        for (Map.Entry<String, String> header : headers.headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (method == 1) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new m(connection.getInputStream());
    }
}
