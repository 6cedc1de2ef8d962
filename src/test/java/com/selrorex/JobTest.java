package com.selrorex;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;

import standin.SelrorexServer;

/** What the job tests share: a service stand-in of their own for each test. */
public abstract class JobTest {
    protected static SelrorexServer server;

    @Before
    public void startServer() throws Exception {
        server = SelrorexServer.start(0, false, null, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Asserts that what the console showed holds each part. */
    protected static void shows(String show, String... parts) {
        for (String part : parts) assertTrue(part + " in\n" + show, show.contains(part));
    }
}
