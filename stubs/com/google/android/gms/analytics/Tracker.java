package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Analytics Tracker: records each hit and logs it. */
public class Tracker {
    final String trackingId;
    final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;
    private String appName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the screen name of the next hits. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit: it is recorded with the screen and app name, and logged. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("&cd", screenName);
        sent.put("&an", appName);
        hits.add(sent);
        Log.i(GoogleAnalytics.TAG, trackingId + " " + sent);
    }

    /** Sets the app name. */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /** Enables exception reporting. */
    public void enableExceptionReporting(boolean enabled) {
        Log.d(GoogleAnalytics.TAG, "exception reporting " + enabled);
    }
}
