/*
 * Drives the phone's main activity under Robolectric and checks its news list against the test
 * server in Host's server field. Each test opens the news with openNews. It then acts on the
 * sliding menu, the pull-to-refresh list or the main looper, and waits with until for the shown
 * titles to equal what newest computes from server.documents. gain adds documents between steps,
 * and setting server.failure makes the server answer with failures, so a test can check what the
 * app shows from its store or loads on a later try. titles reads the live adapter, so each
 * comparison sees the list as it is at that moment.
 */
package ru.vellevan.bfm;

import android.app.Instrumentation;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import newsapi.NewsApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.Rubric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's menu and news lists: the news, one rubric, refresh, more on scroll and the periodic
 * update through the documents service.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest extends Host {

    /**
     * Set by openNews at the start of each test; every helper reads its views from it.
     */
    private MainActivity main;

    /** A finger on the screen puts Android in touch mode, where a list shows its pull header. */
    @Before
    public void touchMode() {
        new Instrumentation().setInTouchMode(true);
    }

    @Test
    public void theMenuShowsTheNewsAndOneRubricAndBackReturnsToTheNews() throws Exception {
        openNews();
        // With no rubric, the first page must hold exactly the 40 newest titles of all server
        // documents.
        assertEquals(newest(null, 40), titles());

        // The asserts expect the first menu key to leave the sliding menu closed and the second to
        // open it. key sleeps 600 ms before each press, so both presses pass the activity's 500 ms
        // gate.
        key(KeyEvent.KEYCODE_MENU);
        assertFalse(main.getSlidingMenu().isMenuShowing());
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // Picking the rubric must close the menu, and the list must then refill with the 40 newest
        // documents whose Rubric field holds the number 28.
        tap("Финансы");
        assertFalse(main.getSlidingMenu().isMenuShowing());
        until(() -> titles().equals(newest(28, 40)));

        // Back from a rubric must bring the list of all news again.
        main.onBackPressed();
        until(() -> titles().equals(newest(null, 40)));

        // Shown once, the rubric comes from the store when the server fails.
        server.failure = "down";
        tap("Финансы");
        // More than three server calls shows the app did ask the failing server again, so titles
        // that still match can only come from what it stored on the first visit.
        until(() -> server.calls.size() > 3 && titles().equals(newest(28, 40)));
    }

    @Test
    public void pullAndTheTopBarRefreshBringWhatTheServerGained() throws Exception {
        openNews();
        // This document is newer than all the others, so after a refresh it must head the list.
        gain(2001, "Пришла первая", NewsApiServer.shifted("2026-12-11T19:00:00"));
        PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.main_list_view);
        long t = SystemClock.uptimeMillis();
        // Each row is an action and a y coordinate: down at y=5, move to y=300, up at y=300, all
        // at x=100. That is a 295-pixel drag downward, which the test expects to trigger the
        // list's pull-to-refresh.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            // MotionEvent.obtain takes downTime, eventTime, action, x, y and meta state; all three
            // events share one timestamp.
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        until(() -> titles().get(0).equals("Пришла первая"));

        gain(2002, "Пришла вторая", NewsApiServer.shifted("2026-12-11T20:00:00"));
        // The top bar's refresh must bring the second new document too. The list then holds 42
        // titles: both new ones on top, followed by the 40 it had.
        main.findViewById(R.id.top_bar_button_refresh).performClick();
        until(() -> titles().equals(newest(null, 42)));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() throws Exception {
        openNews();
        ListView list = list();
        // Selecting the last row reaches the list's end. The wait then expects more pages to load
        // until every server document is shown, newest first.
        list.setSelection(list.getCount() - 1);
        until(() -> titles().equals(newest(null, server.documents.size())));
    }

    @Test
    public void aNextPageThatFailedLoadsOnALaterScroll() throws Exception {
        openNews();
        ListView list = list();
        // With the server failing, the scroll to the end makes a page request that fails. calls is
        // read before the scroll, so the wait below sees exactly that request.
        server.failure = "down";
        int calls = server.calls.size();
        list.setSelection(list.getCount() - 1);
        until(() -> server.calls.size() > calls);
        server.failure = null;
        // atEnd flips on each evaluation of the condition, moving the selection between the last
        // row and the first. Each return to the end is then a fresh scroll that can retry the
        // failed page.
        boolean[] atEnd = {true};
        until(() -> {
            atEnd[0] = !atEnd[0];
            list.setSelection(atEnd[0] ? list.getCount() - 1 : 0);
            return titles().equals(newest(null, server.documents.size()));
        });
    }

    @Test
    public void aListLeftForAnotherRubricIsLetGo() throws Exception {
        openNews();
        // Only a weak reference is kept, so the test itself does not hold the news fragment in
        // memory.
        WeakReference<Fragment> news = new WeakReference<Fragment>(main.getSupportFragmentManager().findFragmentById(R.id.mainFrame));
        tap("Финансы");
        until(() -> titles().equals(newest(28, 40)));
        // Up to ten rounds of System.gc with a 100 ms pause each, stopping once the reference is
        // cleared. The assert fails if anything still holds the old fragment after that.
        for (int i = 0; i < 10 && news.get() != null; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertNull(news.get());
    }

    @Test
    public void thePeriodicUpdateAddsTheNewAndChangedDocuments() throws Exception {
        openNews();
        gain(2001, "Пришла через минуту", NewsApiServer.shifted("2026-12-11T19:00:00"));
        ((ObjectNode) newestFirst(null).get(1)).put("Title", "Курс рубля снова укрепился");
        // Advancing the main looper's clock by two minutes is expected to let the periodic update
        // run without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        until(() -> titles().get(0).equals("Пришла через минуту"));
        // 41 titles: the new document on top and the 40 shown before. The changed title is
        // included because newest reads the edited node.
        assertEquals(newest(null, 41), titles());
    }

    private void openNews() throws Exception {
        // Launches the main activity and waits until its list shows at least one document.
        main = launch();
        until(() -> !titles().isEmpty());
    }

    /** MainActivity takes a menu key only 500 ms (wall clock) after the last one. */
    private void key(int code) throws InterruptedException {
        // 600 ms clears the activity's 500 ms gate with some margin.
        Thread.sleep(600);
        main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Clicks every menu entry whose Rubric title equals the given one; a title that is not in the
     * menu clicks nothing.
     */
    private void tap(String title) {
        ListView menu = (ListView) main.getSlidingMenu().findViewById(R.id.menuListView);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(((Rubric) menu.getItemAtPosition(i)).title)) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        until(() -> true);
    }

    private ListView list() {
        // The pull-to-refresh wrapper holds the real ListView, and the helpers read that view's
        // adapter.
        return ((PullToRefreshListView) main.findViewById(R.id.main_list_view)).getRefreshableView();
    }

    /** The titles of the documents the list shows, in order. */
    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // The adapter is null before the list is first filled, and items that are not Document are
        // skipped. In both cases titles returns a list, possibly empty, instead of failing.
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Document) {
                titles.add(((Document) adapter.getItem(i)).title);
            }
        }
        return titles;
    }

    private void gain(int id, String title, String time) {
        // Copies the first server document, so the new one has every field the app reads, then
        // overrides its ID, title and publication time. The copy is appended, so server.documents
        // is not kept in time order.
        ObjectNode document = server.documents.get(0).deepCopy();
        server.documents.add(document.put("DocumentID", id).put("Title", title).put("PublicationTime", time));
    }

    private List<JsonNode> newestFirst(Integer rubric) {
        List<JsonNode> documents = new ArrayList<JsonNode>();
        for (JsonNode d : server.documents) {
            // toString gives the JSON text of the Rubric field, for example [5,28]. The
            // word-boundary match finds 28 there but not in [128] or [280].
            if (rubric == null || d.get("Rubric").toString().matches(".*\\b" + rubric + "\\b.*")) {
                documents.add(d);
            }
        }
        // Sorts descending by the PublicationTime text. This is time order only because the values
        // share one fixed-width format, like the ones gain passes.
        documents.sort((a, b) -> b.get("PublicationTime").asText().compareTo(a.get("PublicationTime").asText()));
        return documents;
    }

    /** The titles of the server's newest documents, of one rubric or all. */
    private List<String> newest(Integer rubric, int count) {
        List<String> titles = new ArrayList<String>();
        for (JsonNode d : newestFirst(rubric)) {
            // Keeps the first count titles; a count above the number of matches yields them all.
            if (titles.size() < count) {
                titles.add(d.get("Title").asText());
            }
        }
        return titles;
    }
}
