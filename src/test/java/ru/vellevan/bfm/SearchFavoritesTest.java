/*
 * Drives the phone's search and favorites through the sliding menu and the main frame. It checks
 * the listed IDs against server.documents and the opened page against the document it shows.
 * Static helpers find the top fragment (shown), its inner list (list), its documents (rows) and
 * its visible detail page (page), walking view trees with all and find. Tests poll these helpers
 * through until. Search results are compared with containing, which applies the expected rule to
 * the server data: the query found in the title, announce or full text, newest first.
 */
package ru.vellevan.bfm;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.adapter.FavoriteDocumentListAdapter;
import ru.vellevan.bfm.fragment.base.SearchFragment;
import ru.vellevan.bfm.fragment.details.DetailFragment;
import ru.vellevan.bfm.fragment.documents.FavoritesListFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.view.DocumentCellView;
import ru.vellevan.bfm.view.DocumentTopBarLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's search from the menu field and the favorites: stars, the menu's count, the favorites
 * list, and the document pages they open. The static helpers serve FocusBlogsTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFavoritesTest extends Host {

    @Test
    public void aQueryListsJustTheDocumentsThatContainItAndOneOpensItsPage() throws Exception {
        MainActivity main = launch();
        // A blank query must not open the search screen.
        search(main, "  ");
        assertFalse(shown(main) instanceof SearchFragment);

        search(main, "бюджет");
        // The results must be exactly the server documents containing the query, in newest-first
        // order.
        until(() -> shown(main) instanceof SearchFragment && ids(rows(shown(main))).equals(containing("бюджет")));
        EditText field = (EditText) shown(main).getView().findViewById(R.id.search_input);
        // A second query, typed into the search screen's own field and sent with IME_ACTION_SEND.
        field.setText("наб");
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        List<Integer> found = containing("наб");
        until(() -> ids(rows(shown(main))).equals(found));

        // Index 1 opens the second result. The page must show that document and contain its title
        // in the HTML.
        tap(list(shown(main)), 1);
        until(() -> loaded(page(shown(main))) != null);
        assertEquals(found.get(1), (Integer) page(shown(main)).getDocument().documentID);
        assertTrue(loaded(page(shown(main))).contains(page(shown(main)).getDocument().title));
        // The pager holds the results only, with no page that loads more after them.
        assertEquals(found.size(), find(shown(main).getView(), ViewPager.class).getAdapter().getCount());
    }

    @Test
    public void aStarredDocumentIsListedUnderFavoritesWithTheCountAndUnstarringTakesItAway() throws Exception {
        MainActivity main = launch();
        until(() -> !rows(shown(main)).isEmpty());
        // The list's top document, whose star is tapped next.
        Document first = rows(shown(main)).get(0);
        cell(list(shown(main)), 0).findViewById(R.id.document_cell_favorites_click_area).performClick();
        // The favorites entry in the menu must show the count 1 among its visible texts.
        until(() -> menuTexts(main, Rubric.FAVORITES_RUBRIC_ID).contains("1"));
        assertEquals(main.getResources().getColor(R.color.pink), cell(list(shown(main)), 0).getFavoritesIcon().getCurrentTextColor());

        menu(main, Rubric.FAVORITES_RUBRIC_ID);
        until(() -> shown(main) instanceof FavoritesListFragment);
        assertEquals(Collections.singletonList(first.documentID), ids(rows(shown(main))));
        tap(list(shown(main)), 0);
        until(() -> loaded(page(shown(main))) != null);
        assertEquals(first.documentID, page(shown(main)).getDocument().documentID);

        ((DocumentTopBarLayout) shown(main).getView().findViewById(R.id.topBar)).favoritesButton.performClick();
        until(() -> true);
        menu(main, Rubric.FAVORITES_RUBRIC_ID);
        until(() -> shown(main) instanceof FavoritesListFragment && rows(shown(main)).isEmpty());

        // A search result that is not among the stored news, starred on its own page.
        search(main, "№12");
        // Only document 1112 may match this query.
        until(() -> shown(main) instanceof SearchFragment && ids(rows(shown(main))).equals(Collections.singletonList(1112)));
        tap(list(shown(main)), 0);
        until(() -> loaded(page(shown(main))) != null);
        ((DocumentTopBarLayout) shown(main).getView().findViewById(R.id.topBar)).favoritesButton.performClick();
        until(() -> menuTexts(main, Rubric.FAVORITES_RUBRIC_ID).contains("1"));
        menu(main, Rubric.FAVORITES_RUBRIC_ID);
        until(() -> shown(main) instanceof FavoritesListFragment);
        assertEquals(Collections.singletonList(1112), ids(rows(shown(main))));
    }

    /** Types the text into the menu's search field and presses the keyboard's search key. */
    static void search(MainActivity main, String text) {
        ListView menu = (ListView) main.getSlidingMenu().findViewById(R.id.menuListView);
        // Menu position 0 is the search field, so the adapter's view for it is taken as the
        // EditText.
        EditText field = (EditText) menu.getAdapter().getView(0, null, menu);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> true);
    }

    static void menu(MainActivity main, int id) {
        ListView menu = (ListView) main.getSlidingMenu().findViewById(R.id.menuListView);
        menu.performItemClick(null, menuPosition(menu, id), 0);
    }

    static List<String> menuTexts(MainActivity main, int id) {
        ListView menu = (ListView) main.getSlidingMenu().findViewById(R.id.menuListView);
        List<String> texts = new ArrayList<String>();
        // Collects the visible, non-empty texts of the entry's row, so a hidden or empty count
        // label is left out.
        for (TextView t : all(menu.getAdapter().getView(menuPosition(menu, id), null, menu), TextView.class)) {
            if (t.getVisibility() == View.VISIBLE && t.length() > 0) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    private static int menuPosition(ListView menu, int id) {
        int i = 0;
        // Precondition: the id must belong to one of the menu's Rubric items, since the loop has
        // no bound of its own.
        while (((Rubric) menu.getAdapter().getItem(i)).id != id) {
            i++;
        }
        return i;
    }

    /** The fragment on top of the main frame. */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }

    static ListView list(Fragment f) {
        // A null fragment, or one without a pull list, gives null.
        PullToRefreshListView v = f == null ? null : find(f.getView(), PullToRefreshListView.class);
        return v == null ? null : v.getRefreshableView();
    }

    /** The documents a fragment's list shows. */
    static List<Document> rows(Fragment f) {
        List<Document> out = new ArrayList<Document>();
        ListView l = list(f);
        if (l == null || l.getAdapter() == null) {
            return out;
        }
        // The list's adapter is a HeaderViewListAdapter around the real one. A favorites adapter
        // hands over its data directly; any other is read item by item, each item cast to
        // Document.
        ListAdapter a = ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
        if (a instanceof FavoriteDocumentListAdapter) {
            return ((FavoriteDocumentListAdapter) a).getData();
        }
        for (int i = 0; i < a.getCount(); i++) {
            out.add((Document) a.getItem(i));
        }
        return out;
    }

    static DocumentCellView cell(ListView l, int index) {
        // List positions count the header views first, so index 0 is the first document.
        return (DocumentCellView) l.getAdapter().getView(l.getHeaderViewsCount() + index, null, l);
    }

    /** Taps the list's row of the index-th document. */
    static void tap(ListView l, int index) {
        int position = l.getHeaderViewsCount() + index;
        // Passes the row's view, its position and the adapter's ID, as a real tap would.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
    }

    /** The document page a pager fragment shows, once it has its document. */
    static DetailFragment page(Fragment pager) {
        if (pager == null || !pager.isAdded()) {
            return null;
        }
        // Collects the pager's sibling fragments and its children, and searches both.
        List<Fragment> all = new ArrayList<Fragment>(pager.getFragmentManager().getFragments());
        if (pager.getChildFragmentManager().getFragments() != null) {
            all.addAll(pager.getChildFragmentManager().getFragments());
        }
        for (Fragment f : all) {
            // The first added DetailFragment whose user-visible hint is set and that already has
            // its document wins.
            if (f instanceof DetailFragment && f.isAdded() && f.getUserVisibleHint() && ((DetailFragment) f).getDocument() != null) {
                return (DetailFragment) f;
            }
        }
        return null;
    }

    /** The HTML the page's web view was given. */
    static String loaded(DetailFragment page) {
        WebView web = page == null ? null : find(page.getView(), WebView.class);
        // Null until the web view has received HTML through loadDataWithBaseURL.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static List<Integer> ids(List<Document> documents) {
        List<Integer> out = new ArrayList<Integer>();
        for (Document d : documents) {
            out.add(d.documentID);
        }
        return out;
    }

    /** The IDs of the server's documents whose texts contain the query, newest first. */
    private List<Integer> containing(String query) {
        List<JsonNode> found = new ArrayList<JsonNode>();
        for (JsonNode d : server.documents) {
            // path rather than get, so a missing field does not throw.
            if ((d.path("Title").asText() + " " + d.path("AnnounceText").asText() + " " + d.path("FullText").asText())
                    .toLowerCase().contains(query)) {
                found.add(d);
            }
        }
        // The same descending sort on the PublicationTime text as the news tests use.
        found.sort((a, b) -> b.get("PublicationTime").asText().compareTo(a.get("PublicationTime").asText()));
        List<Integer> ids = new ArrayList<Integer>();
        found.forEach(d -> ids.add(d.get("DocumentID").asInt()));
        return ids;
    }

    static <T> T find(View view, Class<T> type) {
        List<T> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // A matching view is taken without searching its children. find returns the first match in
        // depth-first order, or null.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
