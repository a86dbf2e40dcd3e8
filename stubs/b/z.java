package b;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the HTTP client's request headers (shrunk name), built with z.a. */
public class z {
    final Map<String, String> headers;

    z(Map<String, String> headers) {
        this.headers = headers;
    }

    public static class a {
        private final Map<String, String> headers = new LinkedHashMap<String, String>();

        /** Adds a header. */
        public a a(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public z a() {
            return new z(new LinkedHashMap<String, String>(headers));
        }
    }
}
