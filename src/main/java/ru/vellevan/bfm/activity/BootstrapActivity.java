/*
 * Launch screen that picks the phone or tablet main activity from the is_tablet resource, marks an
 * ad as due in the default preferences, then loads rubrics through an UpdateRubricsTask. A
 * progress dialog covers the load. On success the main activity opens one second later and this
 * one finishes; on error a connection-problem dialog lets the user finish this activity.
 */
package ru.vellevan.bfm.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;

import java.util.concurrent.TimeUnit;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.task.UpdateRubricsTask;
import ru.vellevan.bfm.task.requests.RubricsRequest;
import ru.vellevan.bfm.task.responses.RubricsResponse;
import ru.vellevan.bfm.util.NotificationUtil;

public class BootstrapActivity extends AbstractActivity {

    private static final String TAG = "[BFM] BootstrapActivity";
    /**
     * Keys into the default shared preferences. Their values match the literals that
     * AbstractActivity and FBSessionActivity write, so changing one side breaks the other.
     */
    public static final String SHOW_AD = "SHOW_AD";
    public static final String AD_IS_BUTTON = "AD_IS_BUTTON";
    public static final String AD_IS_FULL_SCREEN = "AD_IS_FULL_SCREEN";
    public static final String TIME_AD = "TIME_AD";
    private ProgressDialog mProgressDialog;
    private Intent mainIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        if (getResources().getBoolean(R.bool.is_tablet)) {
            mainIntent = new Intent(this, PadMainActivity.class);
            Log.d(TAG, "Load tablet version");
        } else {
            mainIntent = new Intent(this, MainActivity.class);
            Log.d(TAG, "Load mobile version");
        }

        firstStartAd();
        loadRubrics();
    }

    /**
     * Runs on every creation of this screen, so each launch starts with a pending ad that is
     * neither a button nor full-screen, whatever timestamp is stored.
     */
    private void firstStartAd() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BootstrapActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHOW_AD, true);
        editor.putBoolean(AD_IS_BUTTON, false);
        editor.putBoolean(AD_IS_FULL_SCREEN, false);
        editor.commit();
    }

    private void loadRubrics() {
        UpdateRubricsTask urt = new UpdateRubricsTask() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = ProgressDialog.show(
                        BootstrapActivity.this,
                        "",
                        "Загрузка рубрик...",
                        true );
                mProgressDialog.getWindow().setGravity(Gravity.CENTER);
                // Cancelling the dialog only hides it; the task keeps running and its callbacks
                // still fire.
                mProgressDialog.setCancelable(true);
            }

            @Override
            protected void onSuccess(RubricsResponse response) {
                // startMain only schedules the switch, so the dialog is dismissed at once while
                // the new activity starts a second later.
                startMain();
                mProgressDialog.dismiss();
            }

            @Override
            protected void onError(ErrorApi error) {
                // The progress dialog is dismissed, so its window is released before the error
                // dialog's button finishes the activity.
                mProgressDialog.dismiss();
                NotificationUtil.notifyConnectionProblem(BootstrapActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        };
        urt.execute(new RubricsRequest());
    }

    private void startMain() {
        // The one-second delay keeps the boot screen visible. Calling finish after startActivity
        // removes this screen, so Back does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(mainIntent);
                finish();
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }
}
