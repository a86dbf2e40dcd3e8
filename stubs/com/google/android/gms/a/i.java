package com.google.android.gms.a;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Analytics Tracker (shrunk name): records each hit and logs it. */
public class i {
    final String trackingId;
    final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;
    private String appName;

    i(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the screen name of the next hits. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit: it is recorded with the screen and app name, and logged. */
    public synchronized void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("&cd", screenName);
        sent.put("&an", appName);
        hits.add(sent);
        Log.i(e.TAG, trackingId + " " + sent);
    }

    /** Sets the app name. */
    public void b(String appName) {
        this.appName = appName;
    }

    /** Enables exception reporting. */
    public void c(boolean enabled) {
        Log.d(e.TAG, "exception reporting " + enabled);
    }
}
