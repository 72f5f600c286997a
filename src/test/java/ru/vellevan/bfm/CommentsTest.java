/*
 * Drives the comment screen and sign-in through the real UI against the test news server, polling
 * with until because loading and sending finish later than the taps that start them. openComments
 * reaches a document's comment list by handing the page's WebViewClient a showcomments link,
 * signIn fills the sign-in form and taps done, and send submits a field through the keyboard's
 * send action. Results are read back as rows of "commentID depth answers", as the message of the
 * alert showing now, and as the fragment in mainFrame. server.calls records the API calls the app
 * made and their order, which lets a test tell a reload from a stale list.
 */
package ru.vellevan.bfm;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.fragment.base.CommentListFragment;
import ru.vellevan.bfm.fragment.base.SettingsFragment;
import ru.vellevan.bfm.fragment.base.SignInFragment;
import ru.vellevan.bfm.model.Comment;
import ru.vellevan.bfm.util.AccountUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends Host {

    @Test
    public void aDocumentsCommentsShowWithTheAnswerUnderItsParent() throws Exception {
        ListView list = openComments(launch());
        // openComments returns once the comment fragment is on top, but its list has no adapter
        // until the comments are set, so rows can't be read before this.
        until(() -> list.getAdapter() != null);
        // Newest first; comment 2 answers comment 1.
        assertEquals("3 0 0, 1 0 1, 2 1 0", rows(list));
        // Child 1 is the second row, comment 1, so its author field is checked there.
        assertEquals("Иван", ((TextView) list.getChildAt(1).findViewById(R.id.comment_author)).getText().toString());
    }

    @Test
    public void signedInTheServersUserAddsACommentAndAnAnswerButNoEmptyComment() throws Exception {
        MainActivity main = launch();
        ListView list = openComments(main);
        until(() -> list.getAdapter() != null);
        CommentListFragment comments = (CommentListFragment) top(main);
        // The sign-in button opens SignInFragment over the comments; after success the same
        // comments fragment instance must be back on top.
        comments.getView().findViewById(R.id.comments_button_sign_in).performClick();
        signIn(main, "reader", "secret");
        // A getComments call later than getUserSID proves the list was reloaded after signing in,
        // not merely that the screen came back.
        until(() -> top(main) == comments && server.calls.lastIndexOf("getComments") > server.calls.indexOf("getUserSID"));
        EditText field = (EditText) comments.getView().findViewById(R.id.comments_add_comment_area);
        assertEquals(View.VISIBLE, field.getVisibility());

        // An empty text must bring up the "Empty comment" alert rather than add a row.
        send(field, "");
        until(() -> "Empty comment".equals(message()));
        send(field, "Мой комментарий");
        // Success shows the sent message and the list grows from 3 to 4 rows, the new comment
        // first since the newest comes first.
        until(() -> main.getString(R.string.comment_is_sended).equals(message()) && list.getAdapter().getCount() == 4);
        assertEquals("Мой комментарий", ((Comment) list.getItemAtPosition(0)).text);
        assertEquals("Читатель", ((Comment) list.getItemAtPosition(0)).author());

        // The new comment's ID is the base for the expected answer ID, added + 1.
        int added = ((Comment) list.getItemAtPosition(0)).commentID;
        list.getChildAt(0).findViewById(R.id.comment_answer_link).performClick();
        until(() -> list.getChildAt(0).findViewById(R.id.comments_add_comment_answer).getVisibility() == View.VISIBLE);
        send((EditText) list.getChildAt(0).findViewById(R.id.comments_add_comment_answer), "Мой ответ");
        until(() -> list.getAdapter().getCount() == 5);
        // Trace with added = 4: "4 0 1, 5 1 0, 3 0 0, 1 0 1, 2 1 0", so the new comment now has
        // one answer, that answer sits right under it at depth 1, and the three earlier rows are
        // unchanged.
        assertEquals(added + " 0 1, " + (added + 1) + " 1 0, 3 0 0, 1 0 1, 2 1 0", rows(list));
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndLeavesTheUserSignedOut() throws Exception {
        MainActivity main = launch();
        ListView menu = (ListView) main.getSlidingMenu().findViewById(R.id.menuListView);
        // The last menu item opens the settings screen.
        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        until(() -> top(main) instanceof SettingsFragment);
        top(main).getView().findViewById(R.id.sign_in).performClick();
        signIn(main, "reader", "wrong");
        until(() -> "Wrong login or password".equals(message()));
        assertTrue(top(main) instanceof SignInFragment);
        assertFalse(AccountUtil.isLogon());
    }

    @Test
    public void aSignInWhoseDialogWasCancelledAndLeftEndsSignedOut() throws Exception {
        MainActivity main = launch();
        ListView menu = (ListView) main.getSlidingMenu().findViewById(R.id.menuListView);
        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        until(() -> top(main) instanceof SettingsFragment);
        top(main).getView().findViewById(R.id.sign_in).performClick();
        signIn(main, "reader", "secret");
        // The dialog shown after tapping done is cancelled, then back leaves the sign-in screen
        // while the request may still be on its way.
        ShadowDialog.getLatestDialog().cancel();
        main.onBackPressed();
        // Waits until the server has seen the sign-in request and no AsyncTask pool thread is
        // still running, so the result has come back before the checks.
        until(() -> server.calls.contains("getUserSID") && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        until(() -> true);
        assertTrue(top(main) instanceof SettingsFragment);
        assertFalse(AccountUtil.isLogon());
    }

    private static ListView openComments(MainActivity main) {
        WebView page = DocumentPageTest.openDocument(main, 1001);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "showcomments://");
        until(() -> top(main) instanceof CommentListFragment);
        return (ListView) top(main).getView().findViewById(R.id.comments_list_view);
    }

    private static void signIn(MainActivity main, String login, String password) {
        // The sign-in fragment appears only after the click that opens it, so its fields are
        // looked up once it is on top.
        until(() -> top(main) instanceof SignInFragment);
        View view = top(main).getView();
        ((EditText) view.findViewById(R.id.sign_in_login)).setText(login);
        ((EditText) view.findViewById(R.id.sign_in_password)).setText(password);
        view.findViewById(R.id.top_bar_done_button).performClick();
    }

    private static void send(EditText field, String text) {
        field.setText(text);
        // IME_ACTION_SEND is the action the comment and answer fields submit on.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** Each row as "commentID depth answers". */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Comment c = (Comment) list.getItemAtPosition(i);
            // For example comment 1 at depth 0 with one answer gives "1 0 1".
            rows.append(i > 0 ? ", " : "").append(c.commentID + " " + c.getDepth() + " " + c.getCountChilds());
        }
        return rows.toString();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert is showing, so an earlier alert that was dismissed can't satisfy a
        // wait for a new message.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static Fragment top(MainActivity main) {
        // mainFrame holds the screen's current fragment, which is what every wait here compares.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
    }
}
