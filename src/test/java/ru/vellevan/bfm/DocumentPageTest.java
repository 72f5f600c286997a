/*
 * Checks a document's page: the HTML a list tap loads into its WebView, the top bar's text-size
 * and favourites buttons, and a story link to a document the app has not stored. openDocument and
 * page are shared helpers, used also by CommentsTest to reach the comments. The page text is read
 * from the WebView shadow's last loadDataWithBaseURL call, so null means nothing has loaded yet
 * and callers poll until it is there.
 */
package ru.vellevan.bfm;

import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.FavoritesDocumentDAO;
import ru.vellevan.bfm.fragment.details.DetailFragment;
import ru.vellevan.bfm.fragment.details.DocumentDetailFragment;
import ru.vellevan.bfm.model.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentPageTest extends Host {

    @Test
    public void aListTapShowsTheDocumentsPage() throws Exception {
        MainActivity main = launch();
        String page = page(openDocument(main, 1001));
        assertTrue(page, page.contains("<h1>Курс рубля укрепился</h1>"));
        assertTrue(page, page.contains("<p>Курс рубля укрепился. Подробности сообщает редакция.</p>"));
        assertTrue(page, page.contains("<img src=\"http://img.radio.example/i/1001-b.png\""));
        assertTrue(page, page.contains("<a href=\"http://www.youtube.com/watch?v=stand-in\">"));
        // The read mark may lag behind the page showing, so it is polled in the rubric DAO rather
        // than checked once.
        until(() -> DocumentDAO.getInstanceByDocumentType(DocumentDAO.DocumentParentType.Rubric).findByDocumentID(1001).isAlreadyRead());
    }

    @Test
    public void theTopBarSavesTheTextSizeAndStarsTheDocument() throws Exception {
        MainActivity main = launch();
        WebView page = openDocument(main, 1001);
        main.findViewById(R.id.increaseFontSizeBtn).performClick();
        // One step up from the base scale gives 1.1, and the page receives the new size through
        // script, 14px here.
        assertEquals(1.1f, DetailFragment.getFontScale(), 0.001f);
        assertEquals("javascript:(document.body.style.fontSize = '14px');", shadowOf(page).getLastEvaluatedJavascript());

        Button star = (Button) main.findViewById(R.id.favoritesBtn);
        star.performClick();
        until(() -> new FavoritesDocumentDAO().findByDocumentID(1001) != null);
        // A starred document's button text turns pink.
        assertEquals(main.getResources().getColor(R.color.pink), star.getCurrentTextColor());
    }

    @Test
    public void aStoryLinkOpensThatDocumentFromTheServer() throws Exception {
        MainActivity main = launch();
        WebView page = openDocument(main, 1001);
        // An older document the app has not stored, by an author with an avatar (a copy of 1003).
        ObjectNode old = ((ObjectNode) server.documents.get(2)).deepCopy().put("DocumentID", 1999).put("Title", "Старая новость");
        // Added only to the server's data, so the story page has to come from the server.
        server.documents.add(old.put("PublicationTime", NewsApiServer.shifted("2026-12-01T10:00:00")));
        // Acts as a tap on a showstory link in the page, naming document 1999.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "showstory://1999");
        until(() -> main.getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof DocumentDetailFragment);
        WebView story = webView(main.getSupportFragmentManager().findFragmentById(R.id.mainFrame));
        until(() -> page(story) != null);
        assertTrue(page(story), page(story).contains("<h1>Старая новость</h1>"));
        // Android parcels the saved state, with the shown document, when the activity stops.
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(main, state);
        // Writing the bundle into a Parcel throws if the saved state holds something that can't be
        // parcelled, so the test passes only when the shown document's state parcels.
        state.writeToParcel(Parcel.obtain(), 0);
    }

    /** Taps the document in the news list and waits for its page. */
    static WebView openDocument(MainActivity main, int documentID) {
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.main_list_view)).getRefreshableView();
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        int position = 0;
        // Not every list item is a Document, so the search skips the others until the ID matches.
        while (!(list.getItemAtPosition(position) instanceof Document)
                || ((Document) list.getItemAtPosition(position)).documentID != documentID) {
            position++;
        }
        // performItemClick gets the on-screen child, indexed from the first visible position,
        // along with the adapter position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        until(() -> main.findViewById(R.id.documentsPager) != null);
        ViewPager pager = (ViewPager) main.findViewById(R.id.documentsPager);
        Fragment pages = main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        // The tag follows the form the support FragmentPagerAdapter gives its pages,
        // "android:switcher:<pager id>:<position>", so the current page's fragment is found by
        // pager.getCurrentItem().
        String tag = "android:switcher:" + R.id.documentsPager + ":";
        // Both the page fragment's view and its HTML are awaited, since a fragment can exist
        // before its view and its view before its data.
        until(() -> webView(pages.getChildFragmentManager().findFragmentByTag(tag + pager.getCurrentItem())) != null
                && page(webView(pages.getChildFragmentManager().findFragmentByTag(tag + pager.getCurrentItem()))) != null);
        return webView(pages.getChildFragmentManager().findFragmentByTag(tag + pager.getCurrentItem()));
    }

    static WebView webView(Fragment page) {
        // Null while the fragment or its view is missing, so callers can poll with it.
        return page == null || page.getView() == null ? null : (WebView) page.getView().findViewById(R.id.document_detail_web_view);
    }

    static String page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
