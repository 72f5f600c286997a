/*
 * Reaches each screen through menu helpers shared from SearchFavoritesTest and reads lists back
 * either as row titles or as document IDs. document(id) returns the JSON object the test server
 * serves, so edits made to it before a screen loads change what the app receives. Rows are built
 * by asking the adapter for views directly, offset past the header views, instead of reading
 * on-screen children, which keeps off-screen rows readable. assertPage waits for the shown page's
 * HTML, then checks the page's document ID and that the document's title is in the HTML.
 */
package ru.vellevan.bfm;

import android.app.Instrumentation;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.fragment.documents.BlogListFragment;
import ru.vellevan.bfm.fragment.documents.DocumentListFragment;
import ru.vellevan.bfm.fragment.documents.FocusListFragment;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.view.DocumentCellView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.vellevan.bfm.SearchFavoritesTest.all;
import static ru.vellevan.bfm.SearchFavoritesTest.find;
import static ru.vellevan.bfm.SearchFavoritesTest.ids;
import static ru.vellevan.bfm.SearchFavoritesTest.list;
import static ru.vellevan.bfm.SearchFavoritesTest.loaded;
import static ru.vellevan.bfm.SearchFavoritesTest.menu;
import static ru.vellevan.bfm.SearchFavoritesTest.page;
import static ru.vellevan.bfm.SearchFavoritesTest.rows;
import static ru.vellevan.bfm.SearchFavoritesTest.shown;
import static ru.vellevan.bfm.SearchFavoritesTest.tap;

/**
 * The phone's focus and blogs screens: the focus list and one focus's documents, the blog list and
 * one blog's documents, and the pages their documents open.
 */
@RunWith(RobolectricTestRunner.class)
public class FocusBlogsTest extends Host {

    @Test
    public void theFocusListShowsTheFocusesWithTheirDocumentsWhichOpenTheirPages() throws Exception {
        MainActivity main = launch();
        menu(main, Rubric.FOCUS_RUBRIC_ID);
        until(() -> shown(main) instanceof FocusListFragment && list(shown(main)).getAdapter() != null);
        // Each focus title is followed by its document cells' titles: two focuses with two
        // documents each.
        assertEquals(Arrays.asList("Город зимой", "Город открыл новые библиотеки", "Представлен новый отечественный процессор",
                "Связь и технологии", "Открыта новая трасса", "В парках появятся катки"), rowTitles(list(shown(main)), R.id.focusTitleTxt));
        // The second document cell of the first focus opens document 1006.
        all(row(list(shown(main)), 0), DocumentCellView.class).get(1).performClick();
        assertPage(main, 1006);

        main.onBackPressed();
        until(() -> shown(main) instanceof FocusListFragment);
        // Tapping the focus title rather than a cell opens that focus's full list, 1002, 1006 and
        // 1009.
        row(list(shown(main)), 0).findViewById(R.id.focusTitleLayout).performClick();
        until(() -> shown(main) instanceof DocumentListFragment && ids(rows(shown(main))).equals(Arrays.asList(1002, 1006, 1009)));
        // Position 2 of that list is 1009.
        tap(list(shown(main)), 2);
        assertPage(main, 1009);
    }

    @Test
    public void aFocusDocumentPagedToStaysShownWhenTheScreenTurns() throws Exception {
        MainActivity main = launch();
        menu(main, Rubric.FOCUS_RUBRIC_ID);
        until(() -> shown(main) instanceof FocusListFragment && list(shown(main)).getAdapter() != null);
        all(row(list(shown(main)), 0), DocumentCellView.class).get(1).performClick();
        assertPage(main, 1006);
        ViewPager pager = find(shown(main).getView(), ViewPager.class);
        // Paging right from 1006 reaches 1009, the next document of the same focus.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertPage(main, 1009);

        // The screen turns: Android saves the screen's state, destroys it and creates it anew.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        Bundle state = new Bundle();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnSaveInstanceState(main, state);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        // The activity is rebuilt from the same intent and the saved bundle, and must show 1009,
        // the page paged to, not 1006, the one first opened.
        assertPage(Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get(), 1009);
    }

    @Test
    public void aFocusListWhoseDocumentsCannotBeReadStillShowsTheFocuses() throws Exception {
        MainActivity main = launch();
        ((ObjectNode) document(1002)).put("Unreadable", 1);
        menu(main, Rubric.FOCUS_RUBRIC_ID);
        // Either a list or the empty view ends the wait, so the assertion below decides which one
        // is right.
        until(() -> shown(main) instanceof FocusListFragment && (list(shown(main)).getAdapter() != null
                || shown(main).getView().findViewById(R.id.main_list_empty).getVisibility() == View.VISIBLE));
        // Only the two focus titles remain; rowTitles skips cells with empty titles, so no
        // document title is listed.
        assertEquals(Arrays.asList("Город зимой", "Связь и технологии"), rowTitles(list(shown(main)), R.id.focusTitleTxt));
    }

    @Test
    public void theBlogListShowsTheBlogsAndABlogItsDocumentsWhichOpenTheirPages() throws Exception {
        MainActivity main = launch();
        menu(main, Rubric.BLOGS_RUBRIC_ID);
        until(() -> shown(main) instanceof BlogListFragment && list(shown(main)).getAdapter() != null);
        assertEquals(Arrays.asList("Город", "Заметки о городе", "Прогулка по набережной", "Деньги", "Почему растут цены",
                "Деньги и привычки"), rowTitles(list(shown(main)), R.id.blogTitleTxt));

        row(list(shown(main)), 0).findViewById(R.id.blogTitleLayout).performClick();
        // Runs the pending transaction now, so the blog's document list is the shown fragment
        // before the observer is attached to its adapter.
        main.getSupportFragmentManager().executePendingTransactions();
        // An array, so the anonymous observer can set it.
        boolean[] more = {false};
        list(shown(main)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                more[0] = true;
            }
        });
        // Scrolled to the end of the list, the blog asks for more documents and adds what comes.
        list(shown(main)).setSelection(list(shown(main)).getAdapter().getCount() - 2);
        until(() -> more[0]);
        // After the extra page the blog lists 1029, 1031 and 1033.
        assertEquals(Arrays.asList(1029, 1031, 1033), ids(rows(shown(main))));
        tap(list(shown(main)), 1);
        assertPage(main, 1031);
        // The page fragment shows the blog's name above the document.
        assertEquals("Город", ((TextView) page(shown(main)).getView().findViewById(R.id.blogTitleTxt)).getText().toString());
    }

    @Test
    public void aPostNewerThanTheStoredDocumentsOpensItselfFromTheBlogList() throws Exception {
        MainActivity main = launch();
        // A copy of 1029 keeps its blog, with a new ID, a new title and a later publication time.
        ObjectNode post = ((ObjectNode) document(1029).deepCopy()).put("DocumentID", 1034).put("Title", "Свежая заметка")
                .put("PublicationTime", NewsApiServer.shifted("2026-12-11T19:00:00"));
        server.documents.add(post);
        menu(main, Rubric.BLOGS_RUBRIC_ID);
        until(() -> shown(main) instanceof BlogListFragment && list(shown(main)).getAdapter() != null);
        // The first cell of the first blog row must be the new post, 1034.
        all(row(list(shown(main)), 0), DocumentCellView.class).get(0).performClick();
        assertPage(main, 1034);
    }

    @Test
    public void aRecycledRowShowsJustTheDocumentOfAFocusOrBlogWithOne() throws Exception {
        ((ObjectNode) document(1014)).put("Focus", 0);
        ((ObjectNode) document(1030)).put("Blog", 0);
        MainActivity main = launch();
        menu(main, Rubric.FOCUS_RUBRIC_ID);
        until(() -> shown(main) instanceof FocusListFragment && list(shown(main)).getAdapter() != null);
        // The second row is drawn into the first row's view, which had more cells, so any cell
        // left over must be hidden.
        assertEquals(Arrays.asList("Открыта новая трасса"), secondRowOverFirst(list(shown(main))));
        menu(main, Rubric.BLOGS_RUBRIC_ID);
        until(() -> shown(main) instanceof BlogListFragment && list(shown(main)).getAdapter() != null);
        assertEquals(Arrays.asList("Деньги и привычки"), secondRowOverFirst(list(shown(main))));
    }

    /** The titles of the cells the second row shows when the list recycles the first row's view for it. */
    private static List<String> secondRowOverFirst(ListView l) {
        // Passing row 0's view as convertView is how a ListView reuses a row for another position.
        View row = l.getAdapter().getView(l.getHeaderViewsCount() + 1, row(l, 0), l);
        List<String> titles = new ArrayList<String>();
        for (DocumentCellView cell : all(row, DocumentCellView.class)) {
            if (cell.getVisibility() == View.VISIBLE) {
                // A cell's title may span several lines; only the first, trimmed, is compared.
                titles.add(cell.getTitle().getText().toString().split("\n")[0].trim());
            }
        }
        return titles;
    }

    private void assertPage(MainActivity main, int documentID) {
        // Waits until the shown page's WebView has its HTML.
        until(() -> loaded(page(shown(main))) != null);
        assertEquals(documentID, page(shown(main)).getDocument().documentID);
        assertTrue(loaded(page(shown(main))).contains(document(documentID).get("Title").asText()));
    }

    private JsonNode document(int id) {
        for (JsonNode d : server.documents) {
            if (d.get("DocumentID").asInt() == id) {
                return d;
            }
        }
        // Fails the test at once when it asks for an ID the server's data lacks.
        throw new AssertionError("no document " + id);
    }

    private static View row(ListView l, int index) {
        // Header views take the first adapter positions, so the index is shifted past them; a null
        // convertView builds a fresh row.
        return l.getAdapter().getView(l.getHeaderViewsCount() + index, null, l);
    }

    /** Each row's title, then the titles of the document cells under it. */
    private static List<String> rowTitles(ListView l, int titleId) {
        List<String> titles = new ArrayList<String>();
        // The bound leaves out headers and footers, and a list with no adapter yields an empty
        // result.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount(); i++) {
            titles.add(((TextView) row(l, i).findViewById(titleId)).getText().toString());
            for (DocumentCellView cell : all(row(l, i), DocumentCellView.class)) {
                // Unused cells have empty titles and are skipped.
                if (cell.getTitle().length() > 0) {
                    titles.add(cell.getTitle().getText().toString().split("\n")[0].trim());
                }
            }
        }
        return titles;
    }
}
