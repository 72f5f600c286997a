/*
 * Stand-in for the sign-in service: the Facebook SDK 3 WebDialog, written for this app from its
 * calls only. It never contacts anything: the feed dialog shows nothing and only logs what would
 * be posted.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;

/**
 * A feed dialog that logs its parameters when shown.
 */
public class WebDialog {

    private static final String TAG = "[stub] WebDialog";

    private final Bundle parameters;

    private WebDialog(Bundle parameters) {
        this.parameters = parameters;
    }

    public void show() {
        Log.i(TAG, "feed post " + parameters);
    }

    public static class FeedDialogBuilder {

        private final Bundle parameters;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.parameters = parameters;
        }

        public WebDialog build() {
            return new WebDialog(parameters);
        }
    }
}
