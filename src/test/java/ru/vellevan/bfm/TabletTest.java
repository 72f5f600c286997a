/*
 * Robolectric tests of PadMainActivity on the tablet layout: news and rubric columns, the menu
 * drawer, the focus, blogs and photo-day panes, the side search and the ads. page waits for the
 * fragment of a rubric id and, for the news and rubric pages, for its column cells; columnTitles
 * waits for every pager page to be built before it reads the cell titles. Expected values come
 * from the server fixture's JSON, sorted by newest in the order the app is expected to show it.
 * The helpers are package-level so TabletDetailsTest reuses them, including the ad bridge check,
 * which runs on any Activity that has the two ad views.
 */
package ru.vellevan.bfm;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.directionalviewpager.DirectionalViewPager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import ru.vellevan.bfm.activity.PadMainActivity;
import ru.vellevan.bfm.fragment.interfaces.IDocumentsUpdate;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.view.pad.ColumnViewItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tablet main screen: the news columns, the menu drawer, the focus and blogs pane, the
 * photo-day pane, the side search and the ads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest extends Host {

    @Test
    public void newsPageShowsTheNewestDocumentsInColumns() throws Exception {
        PadMainActivity main = launch();
        ViewPager news = page(main, -1).getView().findViewById(R.id.document_list_pager);
        // columnTitles waits for every column page before reading, so the count is stable.
        List<String> shown = columnTitles(news);
        assertTrue(shown.size() > 4);
        // The columns show the newest documents in order, newest first, for as many cells as fit.
        assertEquals(titles(newest(server.documents)).subList(0, shown.size()), shown);

        // A copy of the first document with a new id and the current Moscow time, so it sorts
        // newest.
        ObjectNode latest = ((ObjectNode) server.documents.get(0).deepCopy()).put("DocumentID", 5001)
                .put("Title", "Свежая новость").put("PublicationTime", NewsApiServer.moscowNow());
        server.documents.add(latest);
        main.findViewById(R.id.top_bar_refresh).performClick();
        until(() -> columnTitles(news).contains("Свежая новость"));
        // After refresh the new document takes the first cell.
        assertEquals("Свежая новость", columnTitles(news).get(0));
    }

    @Test
    public void aRefreshThatBringsTheFirstBigImageShowsItsDocumentFirstAndTheRestAfter() throws Exception {
        // Copied before the images are stripped, so only this document keeps a big image.
        ObjectNode latest = ((ObjectNode) server.documents.get(0).deepCopy()).put("DocumentID", 5001)
                .put("Title", "Свежая новость").put("PublicationTime", NewsApiServer.moscowNow());
        assertTrue(latest.path("Images").has("TypeBn"));
        // The stored documents lose their images before launch, so the first big image arrives
        // with the refresh.
        for (JsonNode d : server.documents) {
            ((ObjectNode) d).remove("Images");
        }
        PadMainActivity main = launch();
        ViewPager news = page(main, -1).getView().findViewById(R.id.document_list_pager);
        server.documents.add(latest);
        main.findViewById(R.id.top_bar_refresh).performClick();
        until(() -> columnTitles(news).contains("Свежая новость"));
        List<String> shown = columnTitles(news);
        // The document with the image comes first, and the rest follow in newest order.
        assertEquals(titles(newest(server.documents)).subList(0, shown.size()), shown);
    }

    @Test
    public void menuTapMovesToThatRubricsPage() throws Exception {
        PadMainActivity main = launch();
        // The drawer index of the rubric, compared with the pager position below.
        int entry = tapMenu(main, "Финансы");
        // The finance rubric's page, with id 28.
        Fragment finances = page(main, 28);
        // the menu has one divider above the rubrics, the pager none
        assertEquals(entry - 1, MainHelper.getCurrentPositionOfDirectionalViewPager(
                (DirectionalViewPager) main.findViewById(R.id.pad_rubric_pager)));
        List<String> shown = columnTitles(finances.getView().findViewById(R.id.document_list_pager));
        List<JsonNode> rubric = new ArrayList<JsonNode>();
        for (JsonNode d : newest(server.documents)) {
            // 28 must stand as a whole number in the rubric field's JSON text: "[28,3]" matches,
            // while "[128]" does not, because \b finds no boundary between 1 and 2.
            if (d.path("Rubric").toString().matches(".*\\b28\\b.*")) {
                rubric.add(d);
            }
        }
        assertEquals(titles(rubric).subList(0, shown.size()), shown);
    }

    @Test
    public void aRubricWhoseFirstLoadFailsShowsItsStoredDocuments() throws Exception {
        PadMainActivity main = launch();
        // The news page loads first, so its documents are stored before the server starts failing.
        page(main, -1);
        server.failure = "down";
        tapMenu(main, "Финансы");
        // With the server down, the rubric page shows the stored documents of rubric 28.
        List<String> shown = columnTitles(page(main, 28).getView().findViewById(R.id.document_list_pager));
        List<JsonNode> rubric = new ArrayList<JsonNode>();
        for (JsonNode d : newest(server.documents)) {
            if (d.path("Rubric").toString().matches(".*\\b28\\b.*")) {
                rubric.add(d);
            }
        }
        assertEquals(titles(rubric).subList(0, shown.size()), shown);
        // The refresh button is still visible after the failed load.
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar_refresh).getVisibility());
    }

    @Test
    public void focusAndBlogsPaneShowsTheServersFocusesAndBlogs() throws Exception {
        PadMainActivity main = launch();
        for (String key : new String[]{"Focus", "Blog"}) {
            tapMenu(main, key.equals("Focus") ? "Актуально" : "Блоги");
            // Focus is the page with id -99, blogs -98.
            View pane = page(main, key.equals("Focus") ? -99 : -98).getView();
            until(() -> !columnTitles(pane).isEmpty());
            for (JsonNode item : key.equals("Focus") ? server.focus : server.blogs) {
                assertTrue(texts(pane).contains(item.get("Title").asText()));
                for (JsonNode d : newest(server.documents)) {
                    // Checks only the newest document tied to each item, then stops looking.
                    if (d.path(key).asInt() == item.get(key + "ID").asInt()) {
                        assertTrue(columnTitles(pane).contains(d.get("Title").asText()));
                        break;
                    }
                }
            }
        }
    }

    @Test
    public void photoDayPaneShowsTheServersDays() throws Exception {
        PadMainActivity main = launch();
        tapMenu(main, "Фото дня");
        View pane = page(main, -97).getView();
        ViewPager titles = pane.findViewById(R.id.pad_fragment_photoday_title_pager);
        // The title pager has an adapter only once the days have arrived.
        until(() -> titles.getAdapter() != null);
        List<JsonNode> days = newest(server.photoDays);
        // The first title page shows the newest day.
        assertEquals(days.get(0).get("Title").asText(), ((TextView) titles.getChildAt(0)).getText().toString());

        PullToRefreshViewPager photos = pane.findViewById(R.id.pad_fragment_photoday_pager);
        int count = photos.getRefreshableView().getAdapter().getCount();
        // Jumps straight to the last photo page, so the pull starts past the end.
        photos.getRefreshableView().setCurrentItem(count - 1, false);
        until(() -> true);
        pull(photos);
        // The pull loaded more days, so the adapter grew.
        until(() -> photos.getRefreshableView().getAdapter().getCount() > count);
        // Moves the title pager to the first of the newly loaded days.
        titles.setCurrentItem(count, false);
        // the first request asks for ten days, the pull for the ones after the last
        until(() -> texts(titles).contains(days.get(10).get("Title").asText()));
    }

    @Test
    public void sideSearchListsMatches() throws Exception {
        PadMainActivity main = launch();
        main.findViewById(R.id.top_bar_search).performClick();
        View side = main.findViewById(R.id.tab_main_under_content_search);
        EditText input = side.findViewById(R.id.search_input);
        input.setText("связ");
        // The send action on the keyboard starts the search.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ListView results = ((PullToRefreshListView) side.findViewById(R.id.search_result_list_view)).getRefreshableView();
        until(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        List<String> found = new ArrayList<String>();
        // Only Document rows count; any other rows in the results are skipped.
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Object item = results.getAdapter().getItem(i);
            if (item instanceof Document) {
                found.add(((Document) item).title);
            }
        }
        List<JsonNode> matches = new ArrayList<JsonNode>();
        for (JsonNode d : newest(server.documents)) {
            // The expected matches are documents whose title, announce or full text contains the
            // query, compared in lower case.
            if ((d.get("Title").asText() + d.path("AnnounceText").asText() + d.path("FullText").asText()).toLowerCase().contains("связ")) {
                matches.add(d);
            }
        }
        assertFalse(matches.isEmpty());
        // The results list every match, in newest order.
        assertEquals(titles(matches), found);
    }

    @Test
    public void theAdPagesBridgeReachesItsViewOnTheMainThreadAndAnAdLinkNoAppOpensShowsANotice() throws Exception {
        // Runs the shared ad check on the main screen.
        adsReachTheirViewsOnTheMainThreadAndAnAdLinkNoAppOpensShowsANotice(launch());
    }

    /** The ad pages' bridge, called from the platform's thread, and a bottom ad link that no app opens. */
    static void adsReachTheirViewsOnTheMainThreadAndAnAdLinkNoAppOpensShowsANotice(Activity activity) throws Exception {
        // The full-screen ad first, then the bottom one; each is switched on by itself before its
        // check.
        for (int id : new int[]{R.id.pub_full_screen_ad, R.id.pad_buttom_ad}) {
            WebView ad = armAd(activity, id);
            String url = shadowOf(ad).getLastLoadedUrl();
            // Called from a separate thread, as the platform calls a page's bridge.
            fromBridgeThread(shadowOf(ad).getJavascriptInterface("HtmlViewer"), "showHTML", "250");
            // Nothing was loaded on the calling thread, so the bridge did not touch the view
            // there.
            assertEquals(url, shadowOf(ad).getLastLoadedUrl());
            until(() -> true);
            // Once the main thread has run, the view has loaded a script that calls verifyHTML.
            assertTrue(shadowOf(ad).getLastLoadedUrl().contains("HtmlViewer.verifyHTML"));
        }

        WebView bottom = activity.findViewById(R.id.pad_buttom_ad);
        WebViewClient client = shadowOf(bottom).getWebViewClient();
        // Finishes the bottom ad's page load before its link is followed.
        client.onPageFinished(bottom, shadowOf(bottom).getLastLoadedUrl());
        // With activity checks on, starting an activity that no app resolves throws
        // ActivityNotFoundException, as on a device.
        shadowOf(activity.getApplication()).checkActivities(true);
        // A link with a scheme no app opens.
        client.shouldOverrideUrlLoading(bottom, "shop://offer/1");
        // The app catches the failure and shows the open_ad notice.
        assertEquals(activity.getString(R.string.open_ad), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the menu drawer and taps the entry with that title; gives the entry's index. */
    static int tapMenu(PadMainActivity main, String title) {
        // Opens the drawer first, since the menu list lives in it.
        main.findViewById(R.id.top_bar_menu).performClick();
        ListView menu = main.findViewById(R.id.menuListView);
        int entry = 0;
        // Scans the drawer entries until the title matches, casting each one to Rubric.
        while (!title.equals(((Rubric) menu.getAdapter().getItem(entry)).title)) {
            entry++;
        }
        menu.performItemClick(null, entry, entry);
        return entry;
    }

    /** The rubric page of that id once it shows. */
    static Fragment page(PadMainActivity main, int rubricId) {
        // A one-element array, so the polling lambda can keep the fragment it finds.
        Fragment[] page = new Fragment[1];
        until(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // If several fragments match the id, the last one in the manager's list is kept.
                if (f instanceof IDocumentsUpdate && ((IDocumentsUpdate) f).getRubricId() == rubricId && f.getView() != null) {
                    page[0] = f;
                }
            }
            // The panes with ids below -1, such as -97, -98 and -99, count as shown once their
            // view exists; the news page (-1) and rubric pages wait until they show column cells.
            return page[0] != null && (rubricId < -1 || !columnTitles(page[0].getView()).isEmpty());
        });
        return page[0];
    }

    /** The titles the column cells under the view show, once every column page is built. */
    static List<String> columnTitles(View view) {
        // For a pager, waits until every attached page has children; a pager with no pages passes
        // at once.
        if (view instanceof ViewPager) {
            until(() -> {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (((ViewGroup) ((ViewGroup) view).getChildAt(i)).getChildCount() == 0) {
                        return false;
                    }
                }
                return true;
            });
        }
        List<String> titles = new ArrayList<String>();
        for (View cell : cells(view)) {
            // Cells come in depth-first order, so the titles follow the on-screen column layout.
            titles.add(((ColumnViewItem) cell).docTitle.getText().toString());
        }
        return titles;
    }

    /**
     * Depth-first and in child order; it does not look inside a ColumnViewItem for nested cells.
     */
    static List<View> cells(View view) {
        List<View> cells = new ArrayList<View>();
        if (view instanceof ColumnViewItem) {
            cells.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells.addAll(cells(((ViewGroup) view).getChildAt(i)));
            }
        }
        return cells;
    }

    /**
     * Collects every TextView, including subclasses such as buttons, in depth-first order without
     * looking inside them.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The server's items newest first, as it answers them. */
    static List<JsonNode> newest(Iterable<JsonNode> items) {
        // A copy, so the caller's items keep their order.
        List<JsonNode> list = new ArrayList<JsonNode>();
        items.forEach(list::add);
        // Compares the time strings in reverse, so later times come first; List.sort is stable, so
        // equal times keep their input order.
        list.sort((a, b) -> b.get("PublicationTime").asText().compareTo(a.get("PublicationTime").asText()));
        return list;
    }

    static List<String> titles(List<JsonNode> items) {
        List<String> titles = new ArrayList<String>();
        for (JsonNode item : items) {
            titles.add(item.get("Title").asText());
        }
        return titles;
    }

    /** Makes the ad of that view due and lets the screen pause and resume, when it shows it; gives the view. */
    private static WebView armAd(Activity activity, int id) {
        // The full-screen view gets the full-screen flag, and the bottom view gets the button
        // flag.
        boolean full = id == R.id.pub_full_screen_ad;
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("SHOW_AD", true)
                .putBoolean("AD_IS_BUTTON", !full).putBoolean("AD_IS_FULL_SCREEN", full).commit();
        // The pause and resume make the activity read the new flags and load the ad.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        until(() -> true);
        // The ad view of that id, now asked to load.
        return activity.findViewById(id);
    }

    /** The ad page calls its bridge, which the platform runs on its own thread, not the main one. */
    private static void fromBridgeThread(Object bridge, String name, String arg) throws Exception {
        Method method = bridge.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        Exception[] failure = new Exception[1];
        // The bridge's own exceptions arrive wrapped in InvocationTargetException and are kept for
        // the caller.
        Thread thread = new Thread(() -> {
            try {
                method.invoke(bridge, arg);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        // join waits for the call to finish, so the checks after it see its effect.
        thread.join();
        if (failure[0] != null) {
            // Rethrown on the test thread, so a failing bridge call fails the test.
            throw failure[0];
        }
    }

    /** A finger drag from right to left past the pager's last page. */
    private static void pull(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        // Four events 10 ms apart at y=200: down at x=500, moves to 450 and 300, and up at 300, a
        // 200-pixel drag to the left.
        float[] xs = {500, 450, 300, 300};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 200, 0));
        }
    }
}
