package com.selrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.junit.Test;

import com.selrorex.util.Prefs;


/** The library, browsing it, and quitting, as a person does them. */
public class LibraryJobsTest extends JobTest {
    /** The start loads the library and shows the gallery, the events, folders and albums. */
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

    /** With no AlbumData.xml under the library path the open panel asks; a cancel asks again; the choice loads and is remembered. */
    @Test
    public void findsTheLibraryThroughTheOpenPanel() throws Exception {
        File home = App.home(null);
        AlbumData.standard().write(new File(home, "Elsewhere/My Photos"));
        try (App app = new App(home, server).start()) {
            app.await("selrorexWindow", "openpanel");
            String show = app.show();
            assertTrue(show, show.contains("openpanel \"Your photo library could not be found. Please find your iPhoto Library.\"\n"));
            app.send("panel cancel");
            app.await("selrorexWindow", "openpanel");
            app.send("panel " + new File(home, "Elsewhere"));
            app.await("albumOutlineView", "Favorites");
            app.quit();
        }
        try (App app = new App(home, server).start()) {
            app.await("albumOutlineView", "Favorites");
            assertFalse(app.show().contains("openpanel"));
        }
    }

    /** Reload Library, and a change to AlbumData.xml, read the library again; the selected row stays selected. */
    @Test
    public void reloadKeepsTheSelection() throws Exception {
        File home = App.home(AlbumData.standard());
        File folder = new File(home, "Pictures/iPhoto Library");
        File xml = new File(folder, "AlbumData.xml");
        try (App app = new App(home, server).start()) {
            app.await("albumOutlineView", "Favorites");
            app.send("select albumOutlineView Summer");
            // a change that keeps the file's time, so that only the menu item reloads it
            FileTime time = Files.getLastModifiedTime(xml.toPath());
            AlbumData.standard().album("13", "Winter", "Regular", null, "1").write(folder);
            Files.setLastModifiedTime(xml.toPath(), time);
            app.send("click reloadItem");
            app.await("albumOutlineView", "Winter");
            assertTrue(app.show().contains("> #4     Summer\n"));
            AlbumData.standard().album("13", "Winter", "Regular", null, "1").album("14", "Spring", "Regular", null, "2").write(folder);
            app.await("albumOutlineView", "Spring");
            String show = app.show();
            assertTrue(show, show.contains("> #4     Summer\n"));
            assertTrue(show, show.contains("field nameTextField \"Summer\"\n"));
        }
    }

    /** The gallery row shows the site details, an event its details and photos, a folder no selection; the drawer opens and closes. */
    @Test
    public void browsesTheGalleryAndItsAlbums() throws Exception {
        try (App app = new App(App.home(AlbumData.standard()), server).start()) {
            app.await("albumOutlineView", "Favorites");
            app.send("select albumOutlineView Beach Day");
            app.send("type commentsTextField Sunny day");
            app.send("click drawerButton");
            app.send("select albumOutlineView Trips");
            String show = app.show();
            assertTrue(show, show.contains("view noSelectionView\n          field noSelectionTextField \"No Selection\"\n"));
            app.send("select albumOutlineView Beach Day");
            show = app.show();
            assertTrue(show, show.contains("field nameTextField \"Beach Day\"\n"));
            assertTrue(show, show.contains("button enabledButton \"Publish 0 of 3 photos\" [ ]\n"));
            assertTrue(show, show.contains("field commentsTextField \"Sunny day\"\n"));
            assertTrue(show, show.contains("drawer photoDrawer 200x480\n    table photoTableView\n        #0 1.jpg | 0\n        #1 2.jpg | 0\n        #2 3.jpg | 0\n"));
            app.send("click drawerButton");
            app.send("select albumOutlineView 0");
            show = app.show();
            assertFalse(show, show.contains("drawer photoDrawer"));
            assertTrue(show, show.contains("field siteThemeTextField \"Basic Silver\"\n"));
            assertTrue(show, show.contains("field addressTextField \"\"\n"));
        }
    }

    /** Quit and closing the main window save the preferences, the drawer's size among them; the next start shows them. */
    @Test
    public void quitAndCloseSaveThePreferences() throws Exception {
        File home = App.home(AlbumData.standard());
        try (App app = new App(home, server).start()) {
            app.await("albumOutlineView", "Favorites");
            app.send("select albumOutlineView 0");
            app.send("type titleTextField My Trips");
            app.quit("click quitItem");
        }
        try (App app = new App(home, server).start()) {
            app.await("albumOutlineView", "My Trips");
            app.send("select albumOutlineView Summer");
            app.send("click enabledButton");
            app.quit("close selrorexWindow");
        }
        try (App app = new App(home, server).start()) {
            app.await("albumOutlineView", "Favorites");
            app.send("select albumOutlineView Summer");
            String show = app.show();
            assertTrue(show, show.contains("#0 My Trips\n"));
            assertTrue(show, show.contains("button enabledButton \"Publish 0 of 2 photos\" [x]\n"));
        }
        System.setProperty("user.home", home.getPath());
        assertEquals("{200.0, 480.0}", String.valueOf(Prefs.photoDrawerSize()));
    }
}
