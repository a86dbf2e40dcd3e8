package b;

import java.io.InputStream;

/** Stand-in for the HTTP client's response (shrunk name): f() is the body, whose c() is its stream. */
public class m {
    private final Body body;

    m(InputStream stream) {
        this.body = new Body(stream);
    }

    public Body f() {
        return body;
    }

    public static class Body {
        private final InputStream stream;

        Body(InputStream stream) {
            this.stream = stream;
        }

        public InputStream c() {
            return stream;
        }
    }
}
