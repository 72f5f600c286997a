/*
 * Stand-in for the sign-in service: the Facebook SDK 3 Session, written for this app from its
 * calls only. It never contacts anything. Opening a session makes it OPENED at once with the fixed
 * local token "stand-in-token" and tells its callbacks on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in session: its state, its token and the callbacks told of each state change.
 */
public class Session {

    private static final String TAG = "[stub] Session";
    private static final String TOKEN = "stand-in-token";
    private static final String STATE_KEY = "com.facebook.Session.state";
    private static final String TOKEN_KEY = "com.facebook.Session.token";

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    /**
     * The context is ignored and no cached token is loaded, so a new session is always CREATED,
     * never CREATED_TOKEN_LOADED as in the SDK.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Gives back the session saved in the bundle by saveSession, or null when it holds none. The
     * stand-in caches no token, so tokenCachingStrategy is not used.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        if (bundle == null || bundle.getString(STATE_KEY) == null) {
            return null;
        }
        Session session = new Session(context);
        session.state = SessionState.valueOf(bundle.getString(STATE_KEY));
        session.accessToken = bundle.getString(TOKEN_KEY);
        session.addCallback(callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null) {
            bundle.putString(STATE_KEY, session.state.name());
            bundle.putString(TOKEN_KEY, session.accessToken);
        }
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        return openActiveSession(activity, null, allowLoginUI, callback);
    }

    /**
     * Makes a new active session and, when a login may be shown, opens it.
     */
    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
        // With no login allowed, this stub still makes an unopened session active and returns it;
        // the SDK opens a cached token or else returns null.
        Session session = new Session(context);
        setActiveSession(session);
        if (allowLoginUI) {
            session.open(callback);
        }
        return session;
    }

    public void openForPublish(OpenRequest openRequest) {
        open(openRequest.callback);
    }

    private void open(StatusCallback callback) {
        addCallback(callback);
        accessToken = TOKEN;
        setState(SessionState.OPENED);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED);
    }

    private void setState(final SessionState newState) {
        Log.i(TAG, "state " + state + " -> " + newState);
        state = newState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
                    callback.call(Session.this, newState, null);
                }
            }
        });
    }

    /**
     * No login activity is ever started, so no result belongs to the session.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * What to open a session with; the stand-in grants any permissions asked.
     */
    public static class OpenRequest {

        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            return this;
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
