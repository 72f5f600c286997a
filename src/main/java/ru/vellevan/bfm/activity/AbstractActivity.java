/*
 * Base activity that keeps the app-wide visible-activity count in BfmApplication and drives the ad
 * timer from it: onStart calls openActivity before the superclass, and onStop calls
 * closedActivity. Subclasses inherit this bookkeeping and can override getContext, which is used
 * for the preferences lookups.
 */
package ru.vellevan.bfm.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import ru.vellevan.bfm.BfmApplication;

public abstract class AbstractActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        openActivity();
        super.onStart();
    }

    @Override
    protected void onStop() {
        closedActivity();
        super.onStop();
    }

    public void closedActivity() {
        BfmApplication.activityCounter--;
        if (BfmApplication.activityCounter == 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("TIME_AD", System.currentTimeMillis());
            editor.commit();
        }
    }

    public void openActivity() {
        if (BfmApplication.activityCounter == 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            Long lastTime = sharedPreferences.getLong("TIME_AD", 0);

            // The ad flags are reset only after the app has been in the background longer than a
            // quarter hour (900,000 ms), for example when it is reopened 20 minutes after the last
            // stop. A stored 0 means no stop was ever recorded, so nothing changes.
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
    protected void onDestroy() {
        super.onDestroy();
    }

    protected Context getContext() {
        return this;
    }
}
