/*
 * Sliding-menu activity that manages a Facebook session for sharing and repeats the
 * visible-activity and ad-timer bookkeeping of AbstractActivity. While resumed, it listens for
 * local SHARE_VIA_FACEBOOK broadcasts. Each broadcast stores the share parameters, flags a pending
 * post and opens the session; when the session callback reports an opened state, the flag is
 * cleared and a feed dialog is shown with those parameters. The session is restored or created in
 * onCreate, has its callback attached between onStart and onStop, and is saved in
 * onSaveInstanceState.
 */
package ru.vellevan.bfm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;

public class FBSessionActivity extends SlidingFragmentActivity {

    public static final String SHARE_VIA_FACEBOOK = "SHARE_VIA_FACEBOOK";
    public static final String SHARE_PARAMS = "SHARE_PARAMS";
    private static final String TAG = "[BFM] FBSessionActivity";

    /**
     * Static and rebuilt on every onCreate. Both the receiver and onCreate pass it when opening
     * the session for publishing.
     */
    private static List<String> permissions;
    private Session session;
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    private Bundle shareParams;
    /**
     * Set by the receiver and cleared by the state callback, so a session change without an
     * earlier share request shows no dialog.
     */
    private volatile boolean needSendNewPost;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The parameters are stored before the session is opened because the callback, which
            // may fire later, reads them to build the feed dialog.
            needSendNewPost = true;
            session = Session.getActiveSession();
            shareParams = intent.getParcelableExtra(SHARE_PARAMS);
            // A session that is neither opened nor closed, for example a new one, can still be
            // opened for publishing with the requested permissions. A closed or opened session is
            // handed to openActiveSession instead.
            if (!(session.isOpened() || session.isClosed())) {
                Log.d(TAG, "Try to open...");
                session.openForPublish(new Session.OpenRequest(
                                FBSessionActivity.this)
                                .setCallback(callback)
                                .setPermissions(permissions)
                );
            } else {
                Session.openActiveSession(FBSessionActivity.this, true, callback);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needSendNewPost = false;

        permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("email");
        permissions.add("publish_actions");

        session = Session.getActiveSession();

        // Runs only when no session is active: it restores one from the saved bundle or else
        // creates a new one, then makes it active. An already active session is reused untouched.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, callback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            session.addCallback(callback);
            // A session with a cached token is reopened for publishing straight away, without
            // waiting for a share request.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForPublish(new Session.OpenRequest(this)
                                .setCallback(callback)
                                .setPermissions(permissions)
                );
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session != null) {
            session.removeCallback(callback);
            session = null;
        }
    }

    @Override
    protected void onStart() {
        openActivity();
        super.onStart();
        // Relies on onCreate having made a session active. The callback is attached only while the
        // activity is started and is detached in onStop.
        Session.getActiveSession().addCallback(callback);
    }

    @Override
    protected void onStop() {
        closedActivity();
        super.onStop();
        Session.getActiveSession().removeCallback(callback);
    }

    @Override
    protected void onPause() {
        // The receiver is registered in onResume and removed here, so share broadcasts sent while
        // the activity is paused are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter(SHARE_VIA_FACEBOOK);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        super.onResume();
    }

    /**
     * Same counter and TIME_AD logic as AbstractActivity, but the preferences come from the
     * application context because this class does not extend it.
     */
    public void closedActivity() {
        BfmApplication.activityCounter--;
        if (BfmApplication.activityCounter == 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BfmApplication.getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("TIME_AD", System.currentTimeMillis());
            editor.commit();
        }
    }

    public void openActivity() {
        if (BfmApplication.activityCounter == 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BfmApplication.getContext());
            Long lastTime = sharedPreferences.getLong("TIME_AD", 0);

            // The reset happens only when more than 900,000 ms (15 minutes) have passed since the
            // last full stop; a 10-minute gap, for example, keeps the existing ad flags.
            if ((lastTime != 0) && (System.currentTimeMillis() - lastTime > (60 * 60 * 1000) / 4)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("SHOW_AD", true);
                editor.putBoolean("AD_IS_BUTTON", false);
                editor.putBoolean("AD_IS_FULL_SCREEN", false);
                editor.commit();
            }
        }
        BfmApplication.activityCounter++;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session.saveSession(Session.getActiveSession(), outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login or permission result on so the session can finish opening and invoke
        // the status callback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    private void publishToFeed(Bundle params) {
        Log.d(TAG, "publish to feed...");
        Request request = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST);
        request.setCallback(new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // Any error in the response shows the failure message. The toast sits 60 pixels
                // below the top of the screen.
                int messageId = response.getError() == null ? R.string.share_complete : R.string.share_failure;
                Toast t = Toast.makeText(FBSessionActivity.this, messageId, Toast.LENGTH_LONG);
                t.setGravity(Gravity.TOP, 0, 60);
                t.show();
                Log.d(TAG, "Share by facebook error = " + response.getError());
            }
        });
        request.executeAsync();
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        // Only the opened branch acts. Closed and intermediate states are logged and leave
        // needSendNewPost set, so a later opening still shows the pending dialog.
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
            if (needSendNewPost) {
                needSendNewPost = false;
                new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), shareParams).
                        build().show();
            }
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        } else {
            Log.d(TAG, "Other status: " + session.getState());
        }
    }
}
