package ru.vellevan.bfm;

import android.app.Activity;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import newsapi.Device;
import newsapi.NewsApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.vellevan.bfm.activity.BootstrapActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test base: the stub news server on loopback for each test, the app launched as the start
 * command does, and the host's wait for the app.
 */
public abstract class Host {

    protected NewsApiServer server;

    @Before
    public void startServer() throws Exception {
        Device.reset();
        // Each test gets a new server, which is stopped after the test.
        server = NewsApiServer.start();
        Device.media(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches BootstrapActivity and follows the intent it starts into the main screen. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch() throws ClassNotFoundException {
        ActivityController<BootstrapActivity> start = Robolectric.buildActivity(BootstrapActivity.class).setup();
        BootstrapActivity boot = start.get();
        // BootstrapActivity finishes itself after starting the next screen, so this waits for
        // that.
        until(boot::isFinishing);
        Intent main = shadowOf(boot).getNextStartedActivity();
        // The class comes from the started intent, so the caller's T must match it or the cast
        // fails where the result is used.
        Class<T> type = (Class<T>) Class.forName(main.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, main).setup().get();
        // Android stops and destroys the finished launcher once the main screen shows.
        start.pause().stop().destroy();
        until(() -> true);
        return activity;
    }

    public static void until(BooleanSupplier condition) {
        Device.until(condition);
    }
}
