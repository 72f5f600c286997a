/*
 * Stand-in for the analytics service: Google Analytics v3 GoogleAnalytics, written for this app
 * from its calls only. It sends nothing; every hit is only logged.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Gives trackers for tracking ids.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A tracker whose hits carry the tracking id.
     */
    public Tracker getTracker(String trackingId) {
        // A new tracker on every call here; the library gives back the same tracker for the same
        // tracking id.
        Tracker tracker = new Tracker();
        tracker.set("&tid", trackingId);
        return tracker;
    }
}
