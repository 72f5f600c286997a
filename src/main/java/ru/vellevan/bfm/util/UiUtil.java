package ru.vellevan.bfm.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

import ru.vellevan.bfm.BfmApplication;

/**
 * Screen size and orientation, mail and browser intents, and fitting text views to their height.
 */
public class UiUtil {

    /**
     * The pending fit-to-height listener of each text view, so that it can be taken away.
     */
    private static final Map<TextView, ViewTreeObserver.OnGlobalLayoutListener> layoutListeners =
            new WeakHashMap<TextView, ViewTreeObserver.OnGlobalLayoutListener>();

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * This reads the application context's configuration, not a caller's.
     */
    public static boolean isLandscapeOrientation() {
        return BfmApplication.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void sendEmail(Context context, String address) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /**
     * Opens a site given without scheme, e.g. "example.com", in the browser.
     */
    public static void openUrl(Context context, String url) {
        // A scheme is always put in front, so the url must come without one.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url)));
    }

    /**
     * After the next layout cuts the text to the lines that fit the view's height, ending with
     * an ellipsis. The lines are reset first, so a second call fits the text anew.
     */
    public static void elipsizeTextViewByHeight(final TextView textView) {
        // Drops the listener of an earlier call, so only the latest call fits the text.
        removeOnGlobalLayoutListener(textView);
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before it changes the view. Changing the line count
                // asks for a new layout, and that layout would run the listener again.
                removeOnGlobalLayoutListener(textView);
                // Only whole lines that fit the laid-out height are kept, and at least one. A 100
                // px view with 32 px lines gets 3 lines.
                textView.setMaxLines(Math.max(1, textView.getHeight() / textView.getLineHeight()));
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }
        };
        layoutListeners.put(textView, listener);
        textView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        // Lifts the old cap so that the coming layout measures the full text.
        textView.setMaxLines(Integer.MAX_VALUE);
    }

    /**
     * Does nothing when no listener is pending for the view. The weak map drops a view's entry
     * once the view is collected.
     */
    public static void removeOnGlobalLayoutListener(TextView textView) {
        ViewTreeObserver.OnGlobalLayoutListener listener = layoutListeners.remove(textView);
        if (listener != null) {
            textView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }
}
