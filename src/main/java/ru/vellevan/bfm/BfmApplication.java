/*
 * Process-wide singleton that records itself in a static field on creation, builds one Volley
 * request queue with an image loader backed by a bitmap LRU cache, reads the tablet flag and logs
 * the screen size and density. Its static accessors hand out the instance, its context and a
 * private preferences file, so all of them depend on onCreate having run first. The nested
 * Analytics class sends Google Analytics hits for session start and end, screen views, timings and
 * events, catching any exception so tracking never interrupts the caller. The activities raise and
 * lower activityCounter as they start and stop.
 */
package ru.vellevan.bfm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import ru.vellevan.bfm.util.BitmapLruCache;
import ru.vellevan.bfm.util.Util;

public class BfmApplication extends Application {

    private static final String TAG = BfmApplication.class.getSimpleName();
    /**
     * Count of activities currently between onStart and onStop. The activities increment and
     * decrement it, and a drop to zero records when the app went to the background.
     */
    public static int activityCounter = 0;
    private static BfmApplication instance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    public static final boolean GOOGLE_ANALITICS_ENABLED = true;
    /**
     * Copied from the is_tablet resource in onCreate and stays false until then.
     */
    public static boolean isPad;

    public BfmApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate was called");

        // Class.forName initialises AsyncTask on the thread running onCreate, which is the main
        // thread; a missing class is ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

        // Set before anything else runs. getContext and getPreferences throw a
        // NullPointerException, and getInstance returns null, if they are called before this line.
        instance = this;

        mRequestQueue = Volley.newRequestQueue(this);

        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());

        isPad = getResources().getBoolean(R.bool.is_tablet);
        printScreenInfo();
    }

    public void printScreenInfo() {
        // A category outside the four named constants, such as the small size, is logged as the
        // default-case text.
        final int screenCat = Util.getScreenCategory(this);
        String cat;
        switch (screenCat) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                cat = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                cat = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                cat = "xlarge";
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                cat = "undefined";
                break;
            default:
                cat = "!default case!";
                break;
        }
        Log.i(TAG, "ScreenInfo: " + cat + ", dpi = " + getDensityName());
    }

    // Util.getDensity() returns a density index, not a dpi value
    private String getDensityName() {
        int density = Util.getDensity();
        String den;
        // Indexes 1 to 5 map to mdpi through xxxhdpi, and every other value, including 0 and
        // negatives, falls to ldpi; for example 3 gives xhdpi and 7 gives ldpi.
        switch (density) {
            case 1:
                den = "mdpi";
                break;
            case 2:
                den = "hdpi";
                break;
            case 3:
                den = "xhdpi";
                break;
            case 4:
                den = "xxhdpi";
                break;
            case 5:
                den = "xxxhdpi";
                break;
            default:
                den = "ldpi";
                break;
        }
        return den;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static BfmApplication getInstance () {
        return instance;
    }

    /**
     * A file named after the class tag, separate from the default shared preferences that the
     * activities use for the ad flags and timestamps.
     */
    public static SharedPreferences getPreferences () {
        return instance.getSharedPreferences(TAG, MODE_PRIVATE);
    }

    public static class Analytics {
        private static final String TAG = "Analytics";

        private static final boolean DEBUG = false;
        private static final String PREFIX = "[analytics] ";

        private static String getScreenName(int screenNameId) {
            return getScreenName(screenNameId, null);
        }

        private static String getScreenName(int screenNameId, String addition) {
            return BfmApplication.getInstance().getString(screenNameId) + (addition != null ? " " + addition : "");
        }

        /**
         * Asks GoogleAnalytics for a tracker keyed by the ga_trackingId resource. The returned
         * tracker is discarded, and later hits go through EasyTracker instead.
         */
        private static void initTracker() {

            Context context = BfmApplication.getInstance();
            GoogleAnalytics.getInstance(context).getTracker(context.getString(R.string.ga_trackingId));
        }

        public static Tracker getTracker() {

            return EasyTracker.getInstance(instance);
        }

        /**
         * Initialises the tracker first, then sends a UX appstart event whose &sc parameter is
         * start, which begins a new analytics session.
         */
        public static void startSession() {

            initTracker();

            try {
                getTracker().send(MapBuilder.createEvent("UX", "appstart", null, null)
                        .set("&sc", "start")
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void endSession() {

            try {
                getTracker().send(MapBuilder.createEvent("UX", "appclosed", null, null)
                        .set("&sc", "end")
                        .build());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void sendView(int screenNameId) {

            sendView(screenNameId, null);
        }

        public static void sendView(String name, String addition) {

            try {

                // The screen name is set on the tracker itself before the app-view hit is built,
                // so the hit reports it; a null addition leaves the name unchanged.
                String sName = name + (addition != null ? " " + addition : "");
                Tracker tracker = getTracker();
                tracker.set("&cd", sName);
                tracker.send(MapBuilder.createAppView().build());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void sendView(int screenNameId, String addition) {

            sendView(BfmApplication.getInstance().getString(screenNameId), addition);
        }

        public static void trackTiming(String category, long intervalInMilliseconds, String name, String label) {

            try {

                getTracker().send(MapBuilder.createTiming(category,
                        intervalInMilliseconds,
                        name,
                        label)
                        .build());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void trackEvent(String category, String action, String label, Long value) {

            try {

                getTracker().send(MapBuilder.createEvent(category, action, label, value).build());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
