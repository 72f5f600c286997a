package ru.vellevan.bfm;

import java.util.function.BooleanSupplier;

import newsapi.Device;
import newsapi.NewsApiServer;

import org.junit.After;
import org.junit.Before;

/**
 * Test base: the stub news server on loopback for each test, and the host's wait for the app.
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

    public static void until(BooleanSupplier condition) {
        Device.until(condition);
    }
}
