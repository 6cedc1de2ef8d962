package com.selrorex.cocoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.selrorex.AlbumData;
import com.selrorex.App;
import com.selrorex.iphoto.Library;
import com.selrorex.iphoto.Photo;
import com.selrorex.iphoto.Resource;
import com.selrorex.iphoto.Source;
import com.selrorex.service.SelrorexService;
import com.selrorex.storage.Storage;
import com.selrorex.util.ImageCache;
import com.selrorex.util.Prefs;

import standin.SelrorexServer;

/** What Publisher.prepare decides, against what an earlier publish left on the service and in storage. */
public class PublisherTest {
    private SelrorexServer server;

    /**
     * Reads a private set by reflection, takes each Resource's key and any other element as a
     * String, and sorts them as strings in a TreeSet, so "10" comes before "2".
     */
    private static Set<String> keys(Publisher publisher, String field) throws Exception {
        Field f = Publisher.class.getDeclaredField(field);
        f.setAccessible(true);
        Set<String> keys = new TreeSet<>();
        for (Object o : (Set<?>) f.get(publisher)) keys.add(o instanceof Resource ? ((Resource) o).getKey() : (String) o);
        return keys;
    }

    /**
     * Records both a modification time and a one-byte body, so the object shows in the storage
     * listing.
     */
    private void store(String key) {
        server.modified.put(key, Instant.now());
        server.objects.put(key, new byte[] { 1 });
    }

    @Test
    public void prepareInsertsUpdatesAndDeletesAndKeepsTheTrialLimit() throws Exception {
        // 51 photos, one more than a trial may publish.
        String[] keys = new String[51];
        for (int i = 0; i < keys.length; i++) keys[i] = String.valueOf(i + 1);
        File home = App.home(new AlbumData("7.1.5 (378)").photos(51).roll("100", "Day", "1", keys).album("11", "Summer", "Regular", null, keys));
        System.setProperty("user.home", home.getPath());
        server = SelrorexServer.start(0, false, null, 0);
        System.setProperty("selrorex.server", "http://127.0.0.1:" + server.port());
        SelrorexService.register("pat", "secret1", "pat@example.com").validate();
        Prefs.instance().setUsername("pat");
        Prefs.instance().setPassword("secret1");

        Library library = new Library();
        Source summer = (Source) library.sourcesByKey.get("11");
        summer.setEnabled(true);
        summer.selectAll();
        ImageCache cache = new ImageCache();
        // Details are loaded so the modification dates and digests read below are set.
        for (Object photo : summer.photos) ((Photo) photo).loadDetails(cache);
        Photo one = summer.getPhoto("1"), two = summer.getPhoto("2"), three = summer.getPhoto("3");
        long t1 = one.getModDate().getTime(), t2 = two.getModDate().getTime(), t3 = three.getModDate().getTime();

        // what an earlier publish left: photo 1 unchanged, photo 2 changed, photo 99, album 12 and a theme no longer here
        SelrorexServer.Account pat = server.accounts.get("pat");
        // A matching digest makes photo 1 unchanged; "old" makes photo 2 an update.
        pat.items.put("1", Collections.singletonMap("digest", one.digest()));
        pat.items.put("2", Collections.singletonMap("digest", "old"));
        pat.items.put("99", Collections.singletonMap("digest", "old"));
        pat.sources.put("11", Collections.singletonMap("digest", "old"));
        pat.sources.put("12", Collections.singletonMap("digest", "old"));
        pat.themes.put("custom.9", Collections.singletonMap("digest", "old"));
        // Photo 1 has all three sizes under its current date, so it needs no storage action.
        for (String size : new String[] { "72x54", "144x108", "200x150" }) store("pat/1-" + t1 + "-" + size + ".jpg");
        // Photo 2 has 72x54 under a date 1000 ms older and its other two sizes current: one upload
        // and one removal, 2 actions.
        store("pat/2-" + (t2 - 1000) + "-72x54.jpg");
        store("pat/2-" + t2 + "-144x108.jpg");
        store("pat/2-" + t2 + "-200x150.jpg");
        // Photo 3 has only the unknown size 70x50: three uploads and one removal, 4 actions.
        store("pat/3-" + t3 + "-70x50.jpg");
        store("pat/99-" + t1 + "-72x54.jpg");

        Publisher publisher = new Publisher(library, null);
        publisher.prepare(SelrorexService.login());
        assertEquals("[11]", keys(publisher, "albumsToUpdate").toString());
        assertEquals("[]", keys(publisher, "albumsToInsert").toString());
        assertEquals("[12]", keys(publisher, "albumKeysToDelete").toString());
        assertEquals("[2]", keys(publisher, "photosToUpdate").toString());
        assertEquals("[99]", keys(publisher, "photoKeysToDelete").toString());
        assertEquals("[custom.9]", keys(publisher, "themeKeysToDelete").toString());
        assertEquals("[99]", keys(publisher, "photoKeysToRemove").toString());
        // a trial publishes the first 50 photos only
        Set<String> inserts = keys(publisher, "photosToInsert");
        // 48 inserts are photos 1 to 50 minus photo 1 (unchanged) and photo 2 (an update).
        assertEquals(48, inserts.size());
        assertTrue(inserts.contains("50") && !inserts.contains("51"));
        // 49 to save are photos 2 to 50: photo 1 needs nothing, and photo 51 is beyond the trial
        // limit.
        assertEquals(49, publisher.photoKeysToSave.size());
        assertTrue(!publisher.photoKeysToSave.contains("1") && !publisher.photoKeysToSave.contains("51"));

        // the storage matches each size by its dimensions and date: a changed date or an unknown size is uploaded anew and the old removed
        Storage storage = new Storage();
        assertEquals(0, storage.saveActionCount(one));
        assertEquals(2, storage.saveActionCount(two));
        assertEquals(4, storage.saveActionCount(three));

        pat.level = "basic";
        publisher = new Publisher(library, null);
        publisher.prepare(SelrorexService.login());
        // On the basic level the limit is gone, so photos 2 to 51 are saved, 50 in all.
        assertEquals(50, publisher.photoKeysToSave.size());
        assertTrue(publisher.photoKeysToSave.contains("51"));
        server.stop();
    }
}
