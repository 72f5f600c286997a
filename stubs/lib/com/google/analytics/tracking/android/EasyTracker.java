/*
 * Stand-in for the analytics service: the Google Analytics v3 EasyTracker, written for this app
 * from its calls only. It sends nothing; every hit is only logged.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * The one tracker of the application.
 */
public class EasyTracker extends Tracker {

    private static EasyTracker instance;

    private EasyTracker() {
    }

    /**
     * The context is ignored here; the library's EasyTracker reads its settings, the tracking id
     * among them, from the app's resources.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }
}
