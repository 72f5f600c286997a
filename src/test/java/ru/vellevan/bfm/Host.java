package ru.vellevan.bfm;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import newsapi.NewsApiServer;

import org.junit.After;
import org.junit.Before;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test base: the stub news server on loopback for each test, and the host's waits for the app's
 * background tasks.
 */
public abstract class Host {

    protected NewsApiServer server;

    @Before
    public void startServer() throws Exception {
        server = NewsApiServer.start();
        BfmApplication.activityCounter = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the background tasks finish. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
