/*
 * Robolectric tests that drive the phone MainActivity from launch through its sliding menu into
 * settings and about, then through the ad web views and the connectivity broadcast. openSettings
 * taps the last menu entry and waits for the SettingsFragment to be on top. background pauses and
 * stops the activity, moves the clock, then restarts and resumes it, so that resume-time checks
 * see the elapsed minutes. loadedAd and call stand in for the ad page: the first finds which ad
 * WebView holds the ad URL, the second invokes the page's JavaScript bridge by reflection. Dialog
 * checks read Robolectric's latest dialog, so each one sees only the dialog shown most recently.
 */
package ru.vellevan.bfm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;

import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.AboutFragment;
import ru.vellevan.bfm.fragment.base.SettingsFragment;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.view.DocumentCellView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, about, the ads and the connection notice, from the start as a user goes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Host {

    /** The path of the ad URLs MainActivity.showAd loads. */
    private static final String AD_PAGE = "/cgi-bin/erle.cgi?";

    @Test
    public void imagesOffIsKeptAndObeyedAndClearCacheEmptiesTheStore() throws Exception {
        MainActivity main = launch();
        ImageCache cache = ImageCache.getInstance(main);
        // The image URL of the first server document's big image; the cache must hold it before
        // clearing, so that its later absence proves the clear worked.
        String image = server.documents.get(0).path("Images").path("TypeBn").asText();
        until(() -> cache.contains(image));
        View settings = openSettings(main);
        // One click flips the toggle; the final check that it is unchecked shows it started on and
        // the click turned images off.
        settings.findViewById(R.id.load_images).performClick();
        settings.findViewById(R.id.clear_cache).performClick();
        // Confirms the clear prompt; the success alert then replaces it as the latest dialog,
        // which the next wait compares against.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> main.getString(R.string.settings_clear_cache_success).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Clearing also empties the stored rubric documents, not just the image store.
        assertEquals(0, DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Rubric).countOf());
        assertFalse(cache.contains(image));

        main.onBackPressed();
        // Back on the list, wait for a row whose thumbnail is on screen.
        until(() -> shownThumbnail(main) != null);
        // With images off, the cell keeps the placeholder resource instead of loading the picture.
        assertEquals(R.drawable.image_placeholder, shadowOf(shownThumbnail(main).getDrawable()).getCreatedFromResId());
        // Redrawing the list did not fetch the image into the cache again.
        assertFalse(cache.contains(image));
        // Reopening settings shows the off state was kept.
        assertFalse(((ToggleButton) openSettings(main).findViewById(R.id.load_images)).isChecked());
    }

    @Test
    public void aScreenDestroyedWhileTheCacheClearsIsLeftWithoutTheResultDialog() throws Exception {
        MainActivity main = launch();
        openSettings(main).findViewById(R.id.clear_cache).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only up to the progress: the worker may end at once, and its result waits on the main thread.
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
            // One main-looper task per step, so the loop stops as soon as the progress dialog is
            // the latest one and before the queued result can post.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // The user leaves the app and the system destroys the screen while the cache clears.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Same order as the platform: pause, stop, destroy.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        // The clear still completes after destruction: the progress goes away and the stored
        // rubric documents are gone.
        until(() -> !progress.isShowing());
        assertEquals(0, DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Rubric).countOf());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLinks() throws Exception {
        MainActivity main = launch();
        openSettings(main).findViewById(R.id.about).performClick();
        until(() -> top(main) instanceof AboutFragment);
        View about = top(main).getView();
        // The title is the about_title string followed by the version name, here " 1.0".
        assertEquals(main.getString(R.string.about_title) + " 1.0", ((TextView) about.findViewById(R.id.about_title)).getText().toString());
        about.findViewById(R.id.about_bfm).performClick();
        // The click starts a view intent, which Robolectric records instead of opening it.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://radio-news.example", link.getDataString());
    }

    @Test
    // The activities' System.currentTimeMillis then reads Robolectric's clock, which the test moves.
    @Config(instrumentedPackages = "ru.vellevan.bfm.activity")
    public void theArmedAdShowsAndAfterClosingComesBackOnlyAfter15MinutesInTheBackground() throws Exception {
        MainActivity main = launch();
        // The ad must already be loaded at launch; loadedAd returns null otherwise and the next
        // line fails.
        WebView ad = loadedAd(main);
        // Ends the page load, as the WebView would after loading the ad URL.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, shadowOf(ad).getLastLoadedUrl());
        // The object the activity registered under "HtmlViewer", which the ad page's script calls.
        Object page = shadowOf(ad).getJavascriptInterface("HtmlViewer");
        // The page reports "250" through showHTML, as its script would.
        call(page, "showHTML", "250");
        // The markup verifyHTML gets is an ad with one linked image.
        call(page, "verifyHTML", "<html><body><a href=\"http://shop.example\"><img src=\"ad.png\"></a></body></html>");
        until(() -> true);
        // The view that loaded the ad decides the layout: the full-screen WebView shows itself,
        // and the bottom ad shows through its container.
        boolean full = ad.getId() == R.id.full_screen_ad;
        View shown = full ? ad : main.findViewById(R.id.buttom_ad_container);
        assertTrue(shown.isShown());
        // Uses the close button that belongs to the ad that showed.
        main.findViewById(full ? R.id.close_full_screen_ad : R.id.close_buttom_ad).performClick();
        assertFalse(shown.isShown());

        // Fourteen minutes away: loadedAd must find neither view at the ad path, so closing left
        // the views elsewhere and this resume did not load the ad again.
        background(main, 14);
        assertNull(loadedAd(main));
        // Sixteen more minutes, which passes the 15-minute mark, and the resume loads the ad
        // again.
        background(main, 16);
        assertTrue(loadedAd(main) != null);
    }

    @Test
    public void losingTheConnectionShowsTheConnectionDialogAtOnceAndOnResume() throws Exception {
        MainActivity main = launch();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The alert shown at launch, if any, kept to show that a broadcast with the network still
        // up adds none.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> true);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // No active network from now on, so the next broadcast must raise the connection alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(main.getString(R.string.no_connection_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Still no network during the background stay, so resume must show the alert again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        background(main, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.no_connection_message), shadowOf(dialog).getMessage().toString());
    }

    /**
     * The fragment in the main content frame, which the menu replaces on each entry.
     */
    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    /** A list cell's thumbnail that shows, or null. */
    private static ImageView shownThumbnail(MainActivity main) {
        // The pull-to-refresh widget wraps the real ListView; only its attached rows are scanned,
        // so only rows on screen count.
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.main_list_view)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The first cell whose thumbnail is visible wins; rows that are not DocumentCellView
            // are skipped.
            if (child instanceof DocumentCellView && ((DocumentCellView) child).getThumbnail().isShown()) {
                return ((DocumentCellView) child).getThumbnail();
            }
        }
        return null;
    }

    private static View openSettings(MainActivity main) {
        ListView menu = (ListView) main.getSlidingMenu().findViewById(R.id.menuListView);
        // Settings is the menu's last entry; a click with a null view is enough for the item
        // listener.
        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        until(() -> top(main) instanceof SettingsFragment);
        return top(main).getView();
    }

    /** The ad web view that was last asked to load the ad URL, or null. */
    private static WebView loadedAd(MainActivity main) {
        // The bottom ad is checked first, so if both views hold the ad URL the bottom one is
        // returned.
        for (int id : new int[]{R.id.buttom_ad, R.id.full_screen_ad}) {
            WebView view = (WebView) main.findViewById(id);
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.contains(AD_PAGE)) {
                return view;
            }
        }
        return null;
    }

    /** The app goes to the background for the given minutes and comes back. */
    private static void background(MainActivity main, int minutes) {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        // The clock moves between stop and restart, so the restart and resume callbacks see the
        // minutes as time spent away.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        // Lets the work queued by resume run before the caller checks.
        until(() -> true);
    }

    /** The ad page calls its "HtmlViewer" bridge, as its script would. */
    private static void call(Object bridge, String name, String arg) throws Exception {
        // getMethod finds public methods only; setAccessible still matters because invoking a
        // public method of a non-public class by reflection otherwise fails with
        // IllegalAccessException.
        Method method = bridge.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        method.invoke(bridge, arg);
    }
}
