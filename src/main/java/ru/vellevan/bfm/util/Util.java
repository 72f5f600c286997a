package ru.vellevan.bfm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Screen facts, object comparison, the app version and the share and open-link choosers.
 */
public class Util {

    private static final String TAG = "[BFM] Util";
    /**
     * The share chooser's own choice that hands the share to the social network listener.
     */
    private static final String SOCIAL_NETWORK_CHOICE = "Соцсеть";

    public interface OnShareToSocialNetworkListener {
        void onShareViaFacebook();
    }

    /**
     * One of Configuration.SCREENLAYOUT_SIZE_*.
     */
    public static int getScreenCategory(Context context) {
        // The mask keeps only the size bits and drops the other screenLayout flags.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * The screen's density bucket: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi.
     */
    public static int getDensity() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        // Each bucket takes the densities up to its limit. For example, 200 dpi is above mdpi
        // (160) and at most hdpi (240), so it gives 2. Anything above xxhdpi gives 5.
        return dpi <= DisplayMetrics.DENSITY_LOW ? 0 : dpi <= DisplayMetrics.DENSITY_MEDIUM ? 1 : dpi <= DisplayMetrics.DENSITY_HIGH ? 2
                : dpi <= DisplayMetrics.DENSITY_XHIGH ? 3 : dpi <= DisplayMetrics.DENSITY_XXHIGH ? 4 : 5;
    }

    /**
     * Equality that allows nulls: two nulls are equal.
     */
    public static boolean isEqualsObjects(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't get version name", e);
            // An unknown version gives an empty name, never null.
            return "";
        }
    }

    /**
     * Puts text into the share intent and shows a chooser of the apps that take it, plus a last
     * choice that calls the listener to share through the social network.
     */
    public static void shareFromFragmentByText(final Activity activity, final Intent intent, String chooserTitle, String text,
                                               final OnShareToSocialNetworkListener listener) {
        // The text goes into the caller's own intent, and that same intent is started later.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        final PackageManager pm = activity.getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        // There is one slot more than there are apps, for the social network choice at the end.
        String[] names = new String[apps.size() + 1];
        for (int i = 0; i < apps.size(); i++) {
            names[i] = apps.get(i).loadLabel(pm).toString();
        }
        names[apps.size()] = SOCIAL_NETWORK_CHOICE;
        new AlertDialog.Builder(activity).setTitle(chooserTitle).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The last index is the added choice, one past the resolved apps.
                if (which == apps.size()) {
                    listener.onShareViaFacebook();
                } else {
                    ActivityInfo info = apps.get(which).activityInfo;
                    // Pins the intent to the picked app, so it starts without another chooser.
                    intent.setClassName(info.packageName, info.name);
                    activity.startActivity(intent);
                }
            }
        }).show();
    }

    /**
     * Opens the link's intent through the system chooser under the given title.
     */
    public static void openIntentResultDialogByUrl(Context context, Intent intent, String title, String url) {
        Log.d(TAG, "Open " + url);
        // The url is only logged, so the intent must already carry the link.
        context.startActivity(Intent.createChooser(intent, title));
    }
}
