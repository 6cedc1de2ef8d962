/*
 * Unit tests that call the theme and source classes directly, with no app running. Custom themes
 * are tested for key assignment, ordering, stored properties and reuse of a freed key; sources for
 * being enabled through their children, per-source photo choices and the properties they produce.
 */
package com.selrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selrorex.iphoto.Photo;
import com.selrorex.iphoto.Source;
import com.selrorex.iphoto.Theme;
import com.selrorex.iphoto.Themes;

/** The rules under choosing, settings and themes that the console jobs do not show: theme storage, enabled folders, what a source sends. */
public class ChoosingRulesTest {
    @BeforeClass
    public static void home() throws Exception {
        // Points user.home at a fresh temporary folder once for the class, before any test runs.
        System.setProperty("user.home", Files.createTempDirectory("selrorex-rules").toString());
    }

    @Test
    public void customThemesAreStoredUnderTheirKeys() {
        // The first custom theme added gets key custom.1; the list puts Autumn ahead of Sky though
        // Autumn was added second.
        Themes.addCustomTheme("Sky");
        Themes.addCustomTheme("Autumn");
        Theme sky = Themes.getThemeByName("Sky"), autumn = Themes.getThemeByName("Autumn");
        assertEquals("custom.1", sky.getKey());
        assertEquals(Arrays.asList(autumn, sky), Themes.getCustomThemes());
        assertEquals(Themes.CUSTOM, Themes.getGroup(autumn));
        autumn.setCSS("h1 {}");
        autumn.setBaseTheme(Themes.getThemeByKey("polished.wind"));
        // The properties hold the base as its key and print in key order.
        assertEquals("{base=polished.wind, css=h1 {}, name=Autumn}", autumn.getProperties().toString());
        Source album = new Source("11", null, "Regular", "Summer", 0);
        album.setTheme(autumn);
        assertSame(autumn, album.getTheme());

        sky.setCSS("p {}");
        // Deleting Sky frees custom.1, so the next theme, Winter, takes it and starts without
        // Sky's CSS or any base.
        Themes.deleteCustomTheme(sky);
        assertNull(Themes.getThemeByKey("custom.1"));
        assertEquals(1, Theme.getCustomThemes().size());
        Themes.addCustomTheme("Winter");
        Theme winter = Themes.getThemeByName("Winter");
        assertEquals("custom.1", winter.getKey());
        assertNull(winter.getCSS());
        assertNull(winter.getBaseTheme());
    }

    @Test
    public void sourcesAreEnabledThroughChildrenAndSendTheirChoices() {
        Source folder = new Source("10", null, "Folder", "Trips", 1);
        Source album = new Source("12", "10", "Regular", "Summer", 2);
        folder.albums.add(album);
        Photo p1 = photo("1"), p2 = photo("2"), p3 = photo("3");
        album.photos.addAll(Arrays.asList(p1, p2, p3));
        // A folder counts as enabled through its albums: disabled until Summer is enabled, then
        // enabled.
        assertFalse(folder.isEnabled());
        album.setEnabled(true);
        assertTrue(folder.isEnabled());

        Source other = new Source("13", null, "Regular", "Other", 3);
        p2.setEnabled(album, true);
        p3.setEnabled(album, true);
        // A photo's enabled flag is kept per source, so enabling p2 in Summer leaves it off in
        // Other.
        assertFalse(p2.isEnabled(other));
        album.setComments("Hi");
        album.setPrivate(true);
        album.setTheme(Themes.getThemeByKey("basic.mint"));
        // The theme key is left out until the album uses a custom theme, as the next assertion
        // shows.
        assertEquals("{comments=Hi, item0=2, item1=2, item2=3, name=Summer, parentKey=10, position=2, private=true, type=Regular}",
            album.getProperties().toString());
        album.setUseCustomTheme(true);
        assertEquals("basic.mint", album.getProperties().get("theme"));

        Source event = new Source("100", null, "Event", "Beach Day", 0, "2");
        event.photos.addAll(Arrays.asList(p1, p2, p3));
        event.selectAll();
        assertEquals("2", event.getProperties().get("item0"));
        // Turning p2 off in the event changes item0 from 2 to 1.
        p2.setEnabled(event, false);
        assertEquals("1", event.getProperties().get("item0"));
    }

    private static Photo photo(String key) {
        // A photo with key k gets paths /k.jpg and a date at the epoch.
        return new Photo(key, "/" + key + ".jpg", "/" + key + ".jpg", "Photo " + key, null, new Date(0));
    }
}
