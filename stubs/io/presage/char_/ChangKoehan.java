package io.presage.char_;

import b.Http;
import b.m;
import b.z;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Stand-in for the Presage SDK's core (shrunk name): k() is its API client, which sends through
 * the JDK; the tracking address comes from the setting presage.api (this machine by default).
 */
public class ChangKoehan {
    private static final ChangKoehan instance = new ChangKoehan();
    private final Api api = new Api();

    public static ChangKoehan a() {
        return instance;
    }

    public Api k() {
        return api;
    }

    /** The user agent that the API client sends. */
    public String n() {
        return "Presage/" + System.getProperty("java.version");
    }

    public static class Api {
        private String userAgent = "";
        private final Defaults defaults = new Defaults();

        /** Sends a request and gives the response. */
        public m a(String address, z request, int method, String body) throws IOException {
            return Http.send(address, request, method, body, userAgent);
        }

        /** The defaults of every call: its payload and headers. */
        public Defaults b() {
            return defaults;
        }

        /** Sets the user agent. */
        public void a(String userAgent) {
            this.userAgent = userAgent;
        }

        /** The address of an API call. */
        public String d(String call) {
            return System.getProperty("presage.api", "http://localhost:8089") + "/" + call;
        }

        /** Sends a request whose answer nobody waits for; a failure is printed. */
        public void a(String address, z header, int method, String body, Object onSuccess, Object onError) {
            try {
                a(address, header, method, body).f().c().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public class Defaults {
            /** A new payload. */
            public JSONObject a() {
                return new JSONObject();
            }

            /** The default headers. */
            public z b() {
                return new z.a().a("Content-Type", "application/json").a();
            }
        }
    }
}
