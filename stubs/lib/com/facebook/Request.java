/*
 * Stand-in for the sign-in service: the Facebook SDK 3 Request, written for this app from its
 * calls only. It never contacts anything: on an opened session every request succeeds, and "me"
 * answers the fixed user "user" (user@example.org).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

/**
 * A graph request answered locally on the main thread.
 */
public class Request {

    private static final String TAG = "[stub] Request";

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET);
        request.setCallback(new Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphUser user = null;
                if (response.getError() == null) {
                    final Map<String, Object> map = new HashMap<String, Object>();
                    map.put("username", "user");
                    map.put("email", "user@example.org");
                    user = new GraphUser() {
                        @Override
                        public Map<String, Object> asMap() {
                            return map;
                        }
                    };
                }
                callback.onCompleted(user, response);
            }
        });
        return request;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns nothing, where the SDK's executeAsync returns the RequestAsyncTask that runs the
     * request.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The error is a plain message string here, where the SDK's Response.getError
                // gives a FacebookRequestError.
                Response response = new Response(session != null && session.isOpened() ? null : "session is not open");
                Log.i(TAG, httpMethod + " " + graphPath + " " + parameters + ": error " + response.getError());
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
