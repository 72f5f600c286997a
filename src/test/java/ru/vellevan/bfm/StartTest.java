/*
 * Robolectric tests of BootstrapActivity: a good server reply stores the rubrics and hands over to
 * MainActivity, while an error reply or an unreachable server shows the connection alert and
 * finishes only once the user confirms it.
 */
package ru.vellevan.bfm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.vellevan.bfm.activity.BootstrapActivity;
import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.dao.RubricDAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @Test
    public void bootstrapStoresTheRubricsAndOpensMain() {
        // setup runs create, start and resume, so the first request goes out at once.
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        until(boot::isFinishing);
        Intent next = shadowOf(boot).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Every rubric the server sent is stored.
        assertEquals(server.rubrics.size(), new RubricDAO().countOf());
    }

    @Test
    public void anErrorReplyShowsTheConnectionDialogAndFinishes() {
        // The server answers with an error instead of data.
        server.failure = "down";
        assertConnectionDialogFinishes();
    }

    @Test
    public void anUnreachableServerShowsTheConnectionDialogAndFinishes() {
        server.stop();
        assertConnectionDialogFinishes();
    }

    private void assertConnectionDialogFinishes() {
        BootstrapActivity boot = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(boot.getString(R.string.no_connection_message), shadowOf(dialog).getMessage().toString());
        // The activity stays open while the alert is up; only the button finishes it.
        assertTrue(!boot.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(boot::isFinishing);
        // A null next activity means the failure path never started MainActivity.
        assertEquals(null, shadowOf(boot).getNextStartedActivity());
    }
}
