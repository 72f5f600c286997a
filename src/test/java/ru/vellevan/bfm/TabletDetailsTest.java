/*
 * Robolectric tests of PadDocumentDetailsActivity on the tablet layout, which is chosen by the
 * xlarge-land qualifier. Each test reaches the details the way a user does: it waits for the news
 * page's columns through TabletTest helpers, taps a cell, and open builds the activity from the
 * intent that tap started. The activity is then checked through its navigation list, the pages its
 * fragments load into WebViews, the comments dialog, the favorites button and the ad view. web
 * finds a document's WebView by a breadth-first walk of its fragment's view, and html waits until
 * that WebView has been given a page.
 */
package ru.vellevan.bfm;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.vellevan.bfm.activity.PadDocumentDetailsActivity;
import ru.vellevan.bfm.activity.PadMainActivity;
import ru.vellevan.bfm.adapter.pad.PadDocumentListAdapter;
import ru.vellevan.bfm.dao.FavoritesDocumentDAO;
import ru.vellevan.bfm.fragment.pad.PadDocumentDetailFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.view.DocumentTopBarLayout;
import ru.vellevan.bfm.view.pad.ColumnViewItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tablet document details: opened from a news column, its navigation list and pages, the
 * comments dialog and the ad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletDetailsTest extends Host {

    @Test
    public void columnTapOpensTheDetailsAtThatDocument() throws Exception {
        PadMainActivity main = launch();
        ViewPager news = TabletTest.page(main, -1).getView().findViewById(R.id.document_list_pager);
        TabletTest.columnTitles(news);
        List<Document> listed = ((PadDocumentListAdapter) news.getAdapter()).getData();
        // The third cell, so the details open at a document other than the first.
        ColumnViewItem cell = (ColumnViewItem) TabletTest.cells(news).get(2);
        PadDocumentDetailsActivity details = open(main, cell);
        ListView navigation = details.findViewById(R.id.list);
        // The navigation lists the column's documents in the same order, plus one extra row at the
        // end.
        assertEquals(listed.size() + 1, navigation.getAdapter().getCount());
        for (int i = 0; i < listed.size(); i++) {
            assertEquals(listed.get(i).documentID, ((Document) navigation.getAdapter().getItem(i)).documentID);
        }
        Document tapped = cell.item.getDocument();
        // The tapped document's position in the navigation, used below to pick a page four rows
        // further on.
        int at = listed.indexOf(tapped);
        assertTrue(html(details, tapped.documentID).contains("<h1>" + tapped.title + "</h1>"));
        // a page counts as read after it has been shown for 3 s
        until(((Document) navigation.getAdapter().getItem(at))::isAlreadyRead);

        // The id argument matches the position for these rows.
        navigation.performItemClick(null, at + 4, at + 4);
        Document other = (Document) navigation.getAdapter().getItem(at + 4);
        assertTrue(html(details, other.documentID).contains("<h1>" + other.title + "</h1>"));
        until(other::isAlreadyRead);
        // The row just before the chosen one stays unread, so skipping past pages does not mark
        // them as read.
        assertFalse(((Document) navigation.getAdapter().getItem(at + 3)).isAlreadyRead());
    }

    @Test
    public void aStoryPageLeftAtOnceLeavesTheTopBarToThePageShownNext() throws Exception {
        PadMainActivity main = launch();
        ViewPager news = TabletTest.page(main, -1).getView().findViewById(R.id.document_list_pager);
        TabletTest.columnTitles(news);
        List<Document> listed = ((PadDocumentListAdapter) news.getAdapter()).getData();
        // Opens the first document and waits for its page.
        PadDocumentDetailsActivity details = open(main, TabletTest.cells(news).get(0));
        Document first = ((ColumnViewItem) TabletTest.cells(news).get(0)).item.getDocument();
        html(details, first.documentID);
        WebView page = web(details, first.documentID);
        // A showstory link with the id of the sixth listed document opens that story over the page
        // and adds one back-stack entry.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "showstory://" + listed.get(5).documentID);
        until(() -> details.getSupportFragmentManager().getBackStackEntryCount() == 1);
        // Within a second the user goes back and on to another page.
        details.onBackPressed();
        ((ListView) details.findViewById(R.id.list)).performItemClick(null, 7, 7);
        // Two seconds of main-looper time, so any delayed top-bar update from the pages left
        // behind has run before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((DocumentTopBarLayout) details.findViewById(R.id.topBarDocument)).favoritesButton.performClick();
        until(() -> new FavoritesDocumentDAO().countOf() == 1);
        // The favorite saved is the page shown last, the eighth listed document, and not the story
        // or the first page.
        assertEquals(listed.get(7).documentID, new FavoritesDocumentDAO().queryForAll().get(0).documentID);
    }

    @Test
    public void commentsDialogShowsTheDocumentsComments() throws Exception {
        PadMainActivity main = launch();
        // The first document id that has comments on the server.
        String id = server.comments.fieldNames().next();
        ViewPager news = TabletTest.page(main, -1).getView().findViewById(R.id.document_list_pager);
        TabletTest.columnTitles(news);
        View cell = null;
        // The cell of that document; if several match, the last one is used.
        for (View c : TabletTest.cells(news)) {
            if (String.valueOf(((ColumnViewItem) c).item.getDocument().documentID).equals(id)) {
                cell = c;
            }
        }
        PadDocumentDetailsActivity details = open(main, cell);
        html(details, Integer.parseInt(id));
        WebView page = web(details, Integer.parseInt(id));
        // The showcomments link asks the page's WebView to open the comments dialog.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "showcomments://");
        // A one-element array, so the lambda below can store the fragment it finds.
        DialogFragment[] dialog = new DialogFragment[1];
        // Waits for the dialog and for its first comment, since the comments arrive after the
        // dialog opens.
        until(() -> (dialog[0] = (DialogFragment) details.getSupportFragmentManager()
                .findFragmentByTag("[BFM] CommentListFragment")) != null
                && TabletTest.texts(dialog[0].getView()).contains(server.comments.get(id).get(0).get("Text").asText()));
        // Every server comment of the document is shown.
        for (JsonNode comment : server.comments.get(id)) {
            assertTrue(TabletTest.texts(dialog[0].getView()).contains(comment.get("Text").asText()));
        }
    }

    @Test
    public void fullScreenAdLoadsTheAdServersPage() throws Exception {
        PadMainActivity main = launch();
        // The preferences are written before the details open, so the new activity reads them when
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("SHOW_AD", true)
                .putBoolean("AD_IS_BUTTON", false).putBoolean("AD_IS_FULL_SCREEN", true).commit();
        PadDocumentDetailsActivity details = open(main, TabletTest.cells(TabletTest.page(main, -1).getView()).get(0));
        String url = shadowOf((WebView) details.findViewById(R.id.pub_full_screen_ad)).getLastLoadedUrl();
        // The full-screen ad view was asked to load the ad server's page.
        assertTrue(url, url.startsWith("http://ad.adriver.ru/cgi-bin/erle.cgi?"));
    }

    @Test
    public void theAdPagesBridgeReachesItsViewOnTheMainThreadAndAnAdLinkNoAppOpensShowsANotice() throws Exception {
        PadMainActivity main = launch();
        PadDocumentDetailsActivity details = open(main, TabletTest.cells(TabletTest.page(main, -1).getView()).get(0));
        TabletTest.adsReachTheirViewsOnTheMainThreadAndAnAdLinkNoAppOpensShowsANotice(details);
    }

    @Test
    public void theNavigationLoadsMoreAfterAFailedLoad() throws Exception {
        PadMainActivity main = launch();
        PadDocumentDetailsActivity details = open(main, TabletTest.cells(TabletTest.page(main, -1).getView()).get(0));
        ListView navigation = details.findViewById(R.id.list);
        // The row count and the number of server calls before the failing load.
        int count = navigation.getAdapter().getCount();
        int calls = server.calls.size();
        server.failure = "down";
        // Scrolling to the last row asks for more documents, and that request fails.
        navigation.setSelection(count - 1);
        // Waits until the failing request has reached the server.
        until(() -> server.calls.size() > calls);
        // the server's lock is free once it has answered that call with the failure
        synchronized (server) {
            server.failure = null;
        }
        // Each poll moves the selection away from the last row and back, so the list asks again;
        // the wait ends once the adapter has grown.
        until(() -> {
            navigation.setSelection(count - 2);
            navigation.setSelection(count - 1);
            return navigation.getAdapter().getCount() > count;
        });
    }

    /** Taps the cell and starts the activity it asks for, as Android would. */
    private static PadDocumentDetailsActivity open(PadMainActivity main, View cell) {
        // The click only records the start intent; Robolectric does not launch the activity
        // itself.
        cell.performClick();
        return Robolectric.buildActivity(PadDocumentDetailsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    /** The page the document's WebView was given, once it has one. */
    private static String html(PadDocumentDetailsActivity details, int documentId) {
        // The WebView must exist and have been given a page through loadDataWithBaseURL before its
        // data is read.
        until(() -> web(details, documentId) != null
                && shadowOf(web(details, documentId)).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web(details, documentId)).getLastLoadDataWithBaseURL().data;
    }

    private static WebView web(PadDocumentDetailsActivity details, int documentId) {
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            // The fragment of that document, once its view exists; fragments without a view yet
            // are skipped.
            if (f instanceof PadDocumentDetailFragment && f.getArguments().getInt("DOCUMENT_ID") == documentId
                    && f.getView() != null) {
                // A breadth-first walk: children are appended while the list is read by index, so
                // the first WebView found is the one nearest the fragment's root.
                List<View> views = new ArrayList<View>();
                views.add(f.getView());
                for (int i = 0; i < views.size(); i++) {
                    if (views.get(i) instanceof WebView) {
                        return (WebView) views.get(i);
                    }
                    // The instanceof check in the loop condition makes non-group views add no
                    // children.
                    for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                        views.add(((ViewGroup) views.get(i)).getChildAt(j));
                    }
                }
            }
        }
        // Null when no fragment of that document has a view yet or its view holds no WebView.
        return null;
    }
}
