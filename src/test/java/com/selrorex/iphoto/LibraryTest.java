package com.selrorex.iphoto;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.apple.cocoa.foundation.NSMutableDictionary;
import com.selrorex.AlbumData;
import com.selrorex.util.Prefs;

/** The rules the library jobs rest on: the three shapes of AlbumData.xml, and the key photo of an album or event. */
public class LibraryTest {
    private static File home;

    @BeforeClass
    public static void setHome() throws Exception {
        home = Files.createTempDirectory("selrorex").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @Test
    public void readsTheThreeShapesOfTheLibrary() throws Exception {
        // iPhoto 2: flat albums without the whole library and the last import, positions from 1, every media type, ISO dates
        Library two = read(new AlbumData("2.0.1 (201)")
            .image("1", "Image", "<key>Date</key><string>2003-05-01T12:00:00Z</string>")
            .image("2", "Movie", "<key>Date</key><string>20030502T120000Z</string>")
            .album("1", "Photo Library", "Regular", null, "1", "2").album("2", "Last Import", "Regular", null, "2")
            .album("3", "Party", "Regular", null, "1", "2").album("4", "Zoo", "Regular", null, "2"));
        assertEquals("2.0.1", two.getVersion());
        assertEquals("Party 1 [1, 2], Zoo 2 [2]", outline(two.sources));
        assertEquals(new Date(1051876800000L), ((Photo) two.photosByKey.get("2")).getDate());

        // iPhoto 4 to 6: albums, smart albums and folders nested through Parent, whatever their order; no events;
        // other album types and media other than images are left out; dates count from 2001
        Library six = read(new AlbumData("6.0.6 (6.0.6)").photos(2).image("3", "Movie", "")
            .roll("100", "Roll", "1", "1", "2").album("1", "Library", "Master", null, "1", "2", "3")
            .album("10", "Trips", "Folder", null).album("11", "Summer", "Regular", "10", "1", "3")
            .album("13", "Deep", "Smart", "12", "2").album("12", "Inner", "Folder", "10"));
        assertEquals("6.0.6", six.getVersion());
        assertEquals("Trips 0 Folder [] {Summer 1 [1], Inner 3 Folder [] {Deep 2 Smart [2]}}", outline(six.sources));
        assertEquals(2, six.photos.size());
        assertEquals(new Date((978307200L + 250000001L) * 1000), ((Photo) six.photosByKey.get("1")).getDate());

        // iPhoto 7 and later: an Events folder made of the rolls comes first
        Library seven = read(AlbumData.standard().image("4", "Movie", "").roll("101", "Party", "4", "4", "3"));
        assertEquals("7.1.5", seven.getVersion());
        assertEquals("Events 0 Events [] {Beach Day 1 Event [1, 2, 3], Party 2 Event [3]}, Trips 3 Folder [] {Summer 4 [1, 2]}, Favorites 5 Smart [3]",
            outline(seven.sources));
    }

    @Test
    public void choosesTheKeyPhotoByThePreferences() throws Exception {
        Library library = read(AlbumData.standard());
        Source event = (Source) library.sourcesByKey.get("100"), album = (Source) library.sourcesByKey.get("11");
        event.selectAll();
        album.selectAll();
        // events: 0 the roll's key photo (2), 1 the first photo, 2 the last
        assertEquals("2", event.getKeyPhoto().getKey());
        assertEquals("2", event.getProperties().get("item0"));
        preference("eventThumbnail", 1);
        assertEquals("1", event.getKeyPhoto().getKey());
        preference("eventThumbnail", 2);
        assertEquals("3", event.getKeyPhoto().getKey());
        // a key photo that is not published gives way to the album preference: 0 the first photo, 1 the last
        preference("eventThumbnail", 0);
        ((Photo) library.photosByKey.get("2")).setEnabled(event, false);
        assertEquals("1", event.getKeyPhoto().getKey());
        preference("albumThumbnail", 1);
        assertEquals("3", event.getKeyPhoto().getKey());
        assertEquals("2", album.getKeyPhoto().getKey());
        preference("albumThumbnail", 0);
        assertEquals("1", album.getKeyPhoto().getKey());
    }

    private static Library read(AlbumData data) throws Exception {
        File folder = Files.createTempDirectory(home.toPath(), "library").toFile();
        data.write(new File(folder, "Library"));
        Prefs.setLibrary(folder.getPath());
        return new Library();
    }

    /** Each source: name, position, type unless a regular album, photo keys, and its albums in braces. */
    private static String outline(List sources) {
        StringBuilder b = new StringBuilder();
        for (Iterator i = sources.iterator(); i.hasNext();) {
            Source source = (Source) i.next();
            b.append(source.getName()).append(' ').append(source.getPosition()).append(source.isAlbum() ? "" : " " + type(source)).append(" [");
            for (Iterator p = source.photos.iterator(); p.hasNext();) {
                b.append(((Photo) p.next()).getKey()).append(p.hasNext() ? ", " : "");
            }
            b.append(']').append(source.albums.isEmpty() ? "" : " {" + outline(source.albums) + "}").append(i.hasNext() ? ", " : "");
        }
        return b.toString();
    }

    private static String type(Source source) {
        return source.isEvent() ? "Event" : source.isEventsFolder() ? "Events" : source.isFolder() ? "Folder" : source.isSmartAlbum() ? "Smart" : "?";
    }

    private static void preference(String key, int value) throws Exception {
        Field prefs = Prefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((NSMutableDictionary) prefs.get(Prefs.instance())).setObjectForKey(Integer.valueOf(value), key);
    }
}
