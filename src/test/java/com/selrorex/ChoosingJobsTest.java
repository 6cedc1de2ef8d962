/*
 * Drives the app end to end through its console commands: start opens a prepared home against the
 * shared server and waits for the loaded outline, then each test sends commands and checks
 * fragments of the show snapshot. choosePhotosToPublish and chooseThemes work within one run,
 * settingsLastAfterQuitting starts twice on one home so its state must last through a quit, and
 * customThemes also signs up an account and reads what the server stored.
 */
package com.selrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;


/** Choosing what to publish, album and site settings, themes and custom themes, as a person does them. */
public class ChoosingJobsTest extends JobTest {
    /**
     * Waits until the outline lists Favorites, so commands are only sent once the library is
     * loaded.
     */
    private static App start(File home) throws Exception {
        App app = new App(home, server).start();
        app.await("albumOutlineView", "Favorites");
        return app;
    }

    /** The album's switch, Select All/None and the drawer's checkboxes; the count and the outline's icons follow. */
    @Test
    public void choosePhotosToPublish() throws Exception {
        try (App app = start(App.home(AlbumData.standard()))) {
            app.send("select albumOutlineView Summer");
            // A fresh album starts unpublished: none of its 2 photos counted, switch off, and
            // Select None disabled since nothing is selected.
            shows(app.show(), "button enabledButton \"Publish 0 of 2 photos\" [ ]", "\"Select None\" disabled", "> #4     Summer\n");
            app.send("click drawerButton");
            // Checking photo row 1 in the drawer turns the album's switch on and the count to 1 of
            // 2, and the outline row gains the publish-H icon.
            app.send("edit photoTableView 1 checkbox 1");
            shows(app.show(), "button enabledButton \"Publish 1 of 2 photos\" [x]", "> #4     Summer | publish-H\n",
                "#0 1.jpg | 0\n", "#1 2.jpg | 1\n", "button selectAllButton \"Select All\"\n", "button selectNoneButton \"Select None\"\n");
            app.send("edit photoTableView 1 checkbox 0");
            shows(app.show(), "button enabledButton \"Publish 0 of 2 photos\" [ ]", "> #4     Summer\n");
            app.send("click selectAllButton");
            // Select All checks both rows, giving 2 of 2, and disables itself; Select None below
            // reverses it.
            shows(app.show(), "\"Publish 2 of 2 photos\" [x]", "\"Select All\" disabled", "#0 1.jpg | 1\n", "#1 2.jpg | 1\n");
            app.send("click selectNoneButton");
            shows(app.show(), "\"Publish 0 of 2 photos\" [ ]", "\"Select None\" disabled", "#1 2.jpg | 0\n", "> #4     Summer\n");
            // The switch is turned on by hand with no photos checked, so it reads [x] at 0 of 2;
            // making the album private then shows locked instead of publish.
            app.send("click enabledButton");
            app.send("click privateButton");
            shows(app.show(), "\"Publish 0 of 2 photos\" [x]", "> #4     Summer | locked-H\n");
            // With Favorites selected, Summer's icon ends in -N rather than -H; turning private
            // off again gives publish-N.
            app.send("select albumOutlineView Favorites");
            shows(app.show(), "  #4     Summer | locked-N\n", "#0 3.jpg | 0\n");
            app.send("select albumOutlineView Summer");
            app.send("click privateButton");
            app.send("select albumOutlineView Favorites");
            shows(app.show(), "  #4     Summer | publish-N\n");
        }
    }

    /** Private, comments, custom theme and the site title are kept after quitting and starting again. */
    @Test
    public void settingsLastAfterQuitting() throws Exception {
        // Both runs share this home, so whatever the first run saves is what the second reads.
        File home = App.home(AlbumData.standard());
        try (App app = start(home)) {
            app.send("select albumOutlineView Summer");
            app.send("click privateButton");
            app.send("type commentsTextField Sunny days");
            app.send("click customThemeButton");
            app.send("select albumOutlineView Favorites");
            // Clicked twice on Favorites, so its custom theme ends switched off, which the second
            // run checks.
            app.send("click customThemeButton");
            app.send("click customThemeButton");
            // Row 0 is the gallery row, whose title field renames the outline's top row.
            app.send("select albumOutlineView 0");
            app.send("type titleTextField My Trips");
            shows(app.show(), "> #0 My Trips\n");
            app.quit();
        }
        try (App app = start(home)) {
            shows(app.show(), "field titleTextField \"My Trips\"", "#0 My Trips\n");
            app.send("select albumOutlineView Summer");
            // Summer keeps private, custom theme and comments, while Favorites shows neither
            // switch on and an empty comment.
            shows(app.show(), "\"Private\" [x]", "\"Custom Theme\" [x]", "field commentsTextField \"Sunny days\"");
            app.send("select albumOutlineView Favorites");
            shows(app.show(), "\"Private\" [ ]", "\"Custom Theme\" [ ]", "field commentsTextField \"\"");
        }
    }

    /** The sheet opens on the theme in use, shows a preview, and sets the site theme or an album's custom theme. */
    @Test
    public void chooseThemes() throws Exception {
        try (App app = start(App.home(AlbumData.standard()))) {
            app.send("click siteChooseThemeButton");
            // The sheet opens on the site theme, Basic Silver at row 10 of Basic Themes by
            // default, with its preview.
            shows(app.show(), "popup themeGroupButton \"Basic Themes\" (Basic Themes | Polished Themes)\n", "> #10 Basic Silver\n",
                "image themeImageView basic.silver\n");
            app.send("choose themeGroupButton Polished Themes");
            app.send("select themeTableView Polished Fire");
            shows(app.show(), "image themeImageView polished.fire\n");
            app.send("click chooseThemeButton");
            String show = app.show();
            shows(show, "field siteThemeTextField \"Polished Fire\"");
            assertFalse(show, show.contains("sheet chooseThemePanel"));
            app.send("select albumOutlineView Summer");
            app.send("click albumChooseThemeButton");
            // For an album the sheet opens on the site theme's group and row, here Polished Fire
            // at row 1.
            shows(app.show(), "popup themeGroupButton \"Polished Themes\"", "> #1 Polished Fire\n");
            app.send("choose themeGroupButton Basic Themes");
            app.send("select themeTableView Basic Mint");
            app.send("click chooseThemeButton");
            // Choosing a theme for the album turns its Custom Theme switch on.
            shows(app.show(), "\"Custom Theme\" [x]", "field themeTextField \"Basic Mint\"");
            app.send("click albumChooseThemeButton");
            shows(app.show(), "popup themeGroupButton \"Basic Themes\"", "> #7 Basic Mint\n");
            // Cancel leaves the site theme as Polished Fire, checked on the gallery row.
            app.send("click chooseThemeCancelButton");
            app.send("select albumOutlineView 0");
            shows(app.show(), "field siteThemeTextField \"Polished Fire\"");
        }
    }

    /** Add (empty and taken names refused), edit CSS and base, rename, quick-publish, delete after confirming. */
    @Test
    public void customThemes() throws Exception {
        try (App app = start(App.home(AlbumData.standard()))) {
            app.send("click themeEditorItem");
            app.send("click addThemeButton");
            // Add stays disabled for an empty name and for Basic Mint, a name already taken by a
            // built-in theme.
            shows(app.show(), "button addButton \"Add\" disabled");
            app.send("type addThemeNameTextField Basic Mint");
            shows(app.show(), "button addButton \"Add\" disabled");
            app.send("type addThemeNameTextField Ocean");
            app.send("click addButton");
            app.send("type styleTextView body { color: blue }");
            app.send("choose baseThemeButton Polished Sky");
            // Renaming in the table cell changes only the name; the CSS and base stay, as the next
            // check shows.
            app.send("edit customThemeTableView 0 name Sea");
            shows(app.show(), "> #0 Sea\n", "popup baseThemeButton \"Polished Sky\"", "text styleTextView \"body { color: blue }\"");

            // Without an account the publish fails with an alert; after sign-up the same publish
            // succeeds.
            app.send("click themePublishButton");
            app.await("alert", "An error occurred while publishing the custom theme 'Sea'.");
            app.send("answer 1");
            app.signUp("carol", "secret1");
            app.send("click themeEditorItem");
            app.send("click themePublishButton");
            app.await("themeEditorWindow", "\"Publish\"");
            // The first custom theme is stored under custom.1 with its name, CSS, and base given
            // as the base's key, polished.sky for Polished Sky.
            Map<String, String> theme = server.accounts.get("carol").themes.get("custom.1");
            assertEquals("Sea", theme.get("name"));
            assertEquals("body { color: blue }", theme.get("css"));
            assertEquals("polished.sky", theme.get("base"));

            app.send("click selrorexItem");
            app.send("click siteChooseThemeButton");
            app.send("choose themeGroupButton Custom Themes");
            // A Custom Themes group now appears in the chooser next to the two built-in groups.
            shows(app.show(), "(Basic Themes | Polished Themes | Custom Themes)\n", "#0 Sea\n");
            app.send("click chooseThemeCancelButton");

            app.send("click themeEditorItem");
            app.send("click deleteThemeButton");
            shows(app.show(), "alert \"Delete Custom Theme?\"");
            // Answer 0 keeps Sea; answer 1 below deletes it, which leaves nothing to delete, so
            // the - button is disabled.
            app.send("answer 0");
            shows(app.show(), "> #0 Sea\n");
            app.send("click deleteThemeButton");
            app.send("answer 1");
            String show = app.show();
            assertFalse(show, show.contains("Sea"));
            shows(show, "button deleteThemeButton \"-\" disabled");
            // The log must not contain 'error while notifying' after these edits and the delete.
            String log = Files.readString(new File(app.home, "Library/Logs/Selrorex.log").toPath());
            assertFalse(log, log.contains("error while notifying"));
        }
    }
}
