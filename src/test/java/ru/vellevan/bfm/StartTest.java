package ru.vellevan.bfm;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.vellevan.bfm.activity.BootstrapActivity;
import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.dao.RubricDAO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @Test
    public void bootstrapStoresRubricsAndOpensMain() {
        ShadowLog.stream = System.out;
        ActivityController<BootstrapActivity> c = Robolectric.buildActivity(BootstrapActivity.class).setup();
        until(() -> c.get().isFinishing());
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.rubrics.size(), new RubricDAO().countOf());
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
