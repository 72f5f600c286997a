package ru.vellevan.bfm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Tablet counterpart of FBSessionActivity: no sliding menu, the activity counter and ad timing of
 * AbstractActivity, and the same Facebook session handling, listening for the tablet share
 * broadcast.
 */
public class PadFBSessionActivity extends AbstractActivity {

    public static final String PAD_SHARE_VIA_FACEBOOK = "PAD_SHARE_VIA_FACEBOOK";
    public static final String PAD_SHARE_PARAMS = "PAD_SHARE_PARAMS";
    private static final String TAG = "[BFM] PadFBSessionActivity";

    private List<String> permissions;
    private Session session;
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    private Bundle shareParams;
    /**
     * Set when a share request arrives and cleared once a feed dialog is shown.
     */
    private volatile boolean needSendNewPost;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            needSendNewPost = true;
            session = Session.getActiveSession();
            shareParams = intent.getParcelableExtra(PAD_SHARE_PARAMS);
            if (!(session.isOpened() || session.isClosed())) {
                Log.d(TAG, "Try to open...");
                session.openForPublish(new Session.OpenRequest(PadFBSessionActivity.this)
                                .setCallback(callback)
                                .setPermissions(permissions)
                );
            } else {
                Session.openActiveSession(PadFBSessionActivity.this, true, callback);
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

        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, callback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            session.addCallback(callback);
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
        super.onStart();
        Session.getActiveSession().addCallback(callback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(callback);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter(PAD_SHARE_VIA_FACEBOOK);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        super.onResume();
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
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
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
