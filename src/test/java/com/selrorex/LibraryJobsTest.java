package com.selrorex;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SelrorexServer;

/** J1 to J4 and J18: the library, browsing it, and quitting, as a person does them. */
public class LibraryJobsTest {
    private static SelrorexServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SelrorexServer.start(0, false, null, 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** J1: the start loads the library and shows the gallery, the events, folders and albums. */
    @Test
    public void startShowsTheOutline() throws Exception {
        try (App app = new App(App.home(AlbumData.standard()), server).start()) {
            app.await("albumOutlineView", "Favorites");
            String show = app.show();
            assertTrue(show, show.contains("#0 Gallery Details\n"));
            assertTrue(show, show.contains("#1   Events\n            #2     Beach Day\n"));
            assertTrue(show, show.contains("#3   Trips\n            #4     Summer\n            #5   Favorites\n"));
            assertTrue(show, show.contains("button publishButton \"Publish\"\n"));
        }
    }
}
