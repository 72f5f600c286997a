/*
 * Stand-in for the analytics service: the Google Analytics v3 Tracker, written for this app from
 * its calls only. It sends nothing; every hit is only logged.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the fields set on it and logs each hit together with them.
 */
public class Tracker {

    private static final String TAG = "[stub] Analytics";

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker() {
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        Log.i(TAG, "hit " + hit);
    }
}
