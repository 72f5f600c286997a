/*
 * Stand-in for the sign-in service: the Facebook SDK 3 Settings, written for this app from its
 * calls only.
 */
package com.facebook;

import android.util.Log;

/**
 * SDK settings; the stand-in only notes what it is asked.
 */
public final class Settings {

    private static final String TAG = "[stub] Settings";

    private Settings() {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.d(TAG, "logging behavior " + behavior);
    }
}
