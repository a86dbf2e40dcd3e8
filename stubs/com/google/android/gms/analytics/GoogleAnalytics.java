package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Analytics (its GoogleAnalytics class): it
 * makes trackers that record and log their hits; dispatch logs and clears them. Nothing is sent.
 */
public class GoogleAnalytics {
    static final String TAG = "Analytics";
    private static GoogleAnalytics instance;
    private final Context context;
    private final List<Tracker> trackers = new ArrayList<Tracker>();
    private final Logger logger = new Logger();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /** The logger, whose level the app sets. */
    public Logger getLogger() {
        return logger;
    }

    /** A tracker for a tracking id. */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /** A tracker whose settings (ga_trackingId) are read from an xml resource. */
    public Tracker newTracker(int xmlResource) {
        String trackingId = "";
        try (XmlResourceParser parser = context.getResources().getXml(xmlResource)) {
            for (int ev = parser.getEventType(); ev != XmlResourceParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlResourceParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "tracker settings unreadable: " + ex);
        }
        return newTracker(trackingId);
    }

    /** Dispatches the recorded hits: they are logged and cleared. */
    public synchronized void dispatchLocalHits() {
        for (Tracker tracker : trackers) {
            Log.i(TAG, "dispatch " + tracker.hits.size() + " hits of " + tracker.trackingId);
            tracker.hits.clear();
        }
    }

    /** The logger. */
    public static class Logger {
        public void setLogLevel(int level) {
            Log.d(TAG, "log level " + level);
        }
    }
}
