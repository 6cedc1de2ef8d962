/*
 * Drives a running App through UI commands against a local SelrorexServer, then checks what the
 * server recorded: accounts, stored objects and the log of requests. Each test sends clicks,
 * typing and answers with App.send, then reads the UI back with show or await. The inherited
 * server and its requests list are shared across steps. Holding the lock on server.requests stops
 * the service from answering, which freezes the app in a chosen phase. The helpers since, until
 * and settle read or wait on that same log.
 */
package com.selrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;

import standin.SelrorexServer;

/** Registering, publishing, pausing and cancelling, and logging in, as a person does them. */
public class PublishingJobsTest extends JobTest {
    /** Registers an account on the server as another computer would. */
    private static void account(SelrorexServer on, String username, String password) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST to /user on the server's own port
        // over loopback.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + on.port() + "/user").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The values go into the form body as they are, with no URL encoding, so the callers
            // pass only letters and digits.
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status sends the request; any answer other than 200 fails the test here.
        assertEquals(200, c.getResponseCode());
    }

    /** Publishing with no account opens the registration panel, which checks what is typed. */
    @Test
    public void registerWhilePublishing() throws Exception {
        // Registers "taken" beforehand so that a later attempt with that name gets the
        // already-taken message.
        account(server, "taken", "secret1");
        try (App app = new App(App.home(AlbumData.standard()), server).start()) {
            app.await("albumOutlineView", "Summer");
            app.send("click publishButton");
            assertTrue(app.show().contains("alert \"Do you want to publish with no photos selected?\""));
            // Answer 1 goes on with the empty publish, and with no account yet the registration
            // panel comes up.
            app.send("answer 1");
            app.send("type registerUsernameTextField jo");
            // Typing only the username already shows the address it would get in the status field.
            assertTrue(app.show().contains("field registerStatusTextField \"http://jo.localhost\""));
            // Each of the next four attempts breaks one rule: a space in the name, a three-letter
            // password, unequal passwords, then a name already in use.
            app.register("jo smith", "secret1", "secret1");
            app.await("registerStatusTextField", "Invalid username");
            app.register("jo", "abc", "abc");
            app.await("registerStatusTextField", "Invalid password");
            app.register("jo", "secret1", "secret2");
            app.await("registerStatusTextField", "Passwords do not match");
            app.register("taken", "secret1", "secret1");
            app.await("registerStatusTextField", "Sorry, this username is already taken");
            app.send("type registerEmailTextField jo@example.com");
            app.register("jo", "secret1", "secret1");
            app.await("loginStatusTextField", "Thanks for trying Selrorex!");
            // A successful registration closes the panel.
            assertFalse(app.show().contains("registerPanel"));
            assertEquals("jo@example.com", server.accounts.get("jo").email);
        }
        // A second server with the flag set to true turns registration away; the finally block
        // stops it even when an assertion fails.
        SelrorexServer down = SelrorexServer.start(0, true, null, 0);
        try (App app = new App(App.home(AlbumData.standard()), down).start()) {
            app.await("albumOutlineView", "Summer");
            // Reaches the signup form through preferences instead of through publishing.
            app.send("click preferencesItem");
            app.send("click signupButton");
            app.register("kim", "secret1", "secret1");
            app.await("registerStatusTextField", "Registration currently unavailable");
        } finally {
            down.stop();
        }
    }

    /** An album Summer of photos 1 to n, all in one event. */
    private static AlbumData summer(int n) {
        String[] keys = new String[n];
        for (int i = 0; i < n; i++) keys[i] = String.valueOf(i + 1);
        // The same key list feeds the roll and the album, so every photo is in one event and one
        // album; with n = 3 the keys are "1", "2", "3".
        return new AlbumData("7.1.5 (378)").photos(n).roll("100", "Day", "1", keys).album("11", "Summer", "Regular", null, keys);
    }

    /**
     * Copies the log from index n onward while holding its lock. subList is only a view, so the
     * copy keeps later requests from changing what the caller reads.
     */
    private static List<String> since(int n) {
        synchronized (server.requests) {
            return new ArrayList<>(server.requests.subList(n, server.requests.size()));
        }
    }

    /** Publishes the chosen album, its photos' sizes and a custom theme, then nothing when nothing changed, then deletes after asking. */
    @Test
    public void publish() throws Exception {
        try (App app = new App(App.home(summer(6)), server).start()) {
            app.await("albumOutlineView", "Summer");
            app.signUp("max", "secret1");
            app.send("click publishButton");
            assertTrue(app.show().contains("alert \"Do you want to publish with no photos selected?\""));
            // Answer 0 drops the empty publish and leaves the main view showing, as the next line
            // checks.
            app.send("answer 0");
            assertTrue(app.show().contains("button publishButton"));
            app.send("click themeEditorItem");
            app.send("click addThemeButton");
            app.send("type addThemeNameTextField Mine");
            // The theme added here is the one the server later stores under custom.1.
            app.send("click addButton");
            app.send("select albumOutlineView Summer");
            app.send("click selectAllButton");
            app.send("click publishButton");
            app.await("loginStatusTextField", "Thanks for trying Selrorex!");
            // The default button confirms the publish once the login message shows.
            app.send("click defaultButton");
            app.await("timeRemainingTextField", "less than a minute remaining");
            app.await("publishStatusTextField", "Publishing Finished!");
            assertTrue(app.show().contains("progress publishProgress 100\n"));
            app.await("mainTextField", "Last published at");
            SelrorexServer.Account max = server.accounts.get("max");
            assertNotNull(max.digest);
            assertEquals("[custom.1]", max.themes.keySet().toString());
            assertEquals("[11]", max.sources.keySet().toString());
            assertEquals("[1, 2, 3, 4, 5, 6]", new TreeSet<>(max.items.keySet()).toString());
            assertFalse(max.items.get("1").get("digest").isEmpty());
            // '0' follows '/' in ASCII, so this range holds every key beginning "max/". The 18
            // entries are 6 photos times 3 sizes.
            Map<String, byte[]> stored = server.objects.subMap("max/", "max0");
            assertEquals(18, stored.size());
            for (String size : new String[] { "72x54", "144x108", "200x150" }) {
                // Only photo 1 is decoded, and its width and height must match each size in its
                // key.
                String key = stored.keySet().stream().filter(k -> k.startsWith("max/1-") && k.endsWith(size + ".jpg")).findFirst().get();
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(stored.get(key)));
                assertEquals(size, image.getWidth() + "x" + image.getHeight());
            }
            app.await("publishButton", "Publish");

            // Marks the log so that a publish with nothing changed can be shown to make only one
            // login request.
            int n = server.requests.size();
            app.send("click publishButton");
            app.await("loginStatusTextField", "Thanks for trying Selrorex!");
            app.send("click defaultButton");
            app.await("publishStatusTextField", "Publishing Finished!");
            assertEquals("[GET /user]", since(n).toString());
            app.await("publishButton", "Publish");

            app.send("click selectNoneButton");
            app.send("click publishButton");
            // Answer 1 confirms the empty selection, which turns the publish into deleting the 6
            // photos already online.
            app.send("answer 1");
            app.await("loginStatusTextField", "Thanks for trying Selrorex!");
            app.send("click defaultButton");
            app.await("loginStatusTextField", "Delete 6 photos while publishing?");
            String show = app.show();
            assertTrue(show, show.contains("segment alternateButton \"Cancel\"\n  segment defaultButton \"Continue\""));
            app.send("click defaultButton");
            app.await("publishStatusTextField", "Publishing Finished!");
            assertEquals("{}", max.items.toString());
            assertEquals("{}", max.sources.toString());
            assertEquals("{}", server.objects.subMap("max/", "max0").toString());
            app.await("publishButton", "Publish");

            // a password changed elsewhere after the login fails the publishing, then, with the cache emptied, the comparing
            app.send("click selectAllButton");
            // Runs twice: first with the cache kept, then with it emptied.
            for (boolean emptied : new boolean[] { false, true }) {
                // Each round restores the password so the login passes. It changes the password
                // only after the login message, so the next request fails.
                max.password = "secret1";
                if (emptied) {
                    app.send("click emptyCacheItem");
                    app.send("answer 1");
                }
                n = server.requests.size();
                app.send("click publishButton");
                app.await("loginStatusTextField", "Thanks for trying Selrorex!");
                max.password = "changed";
                app.send("click defaultButton");
                app.await("alert", "Unexpected publishing failure");
                assertMainView(app);
                // With the cache kept the failure comes after POST /source/11 was sent; after
                // emptying, that request must not appear.
                assertEquals(!emptied, since(n).contains("POST /source/11"));
                // Dismisses the failure alert before the next round.
                app.send("answer 1");
            }
        }
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, 100 ms apart, about 30 seconds. The final assert turns a timeout
        // into a failure instead of a hang.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the service has had no request for a second. */
    private static void settle() throws InterruptedException {
        // n starts at -1, so at least one pass sleeps. The loop ends once the log size is
        // unchanged across a one-second sleep, or after 30 passes.
        for (int n = -1, i = 0; n != server.requests.size() && i < 30; i++) {
            n = server.requests.size();
            Thread.sleep(1000);
        }
    }

    private static void assertMainView(App app) throws Exception {
        String show = app.show();
        // The main view counts as back only when the albums view shows and the publish button
        // reads "Publish" again.
        assertTrue(show, show.contains("view albumsView") && show.contains("button publishButton \"Publish\""));
    }

    /** Pause holds a publish and Resume continues it; Cancel stops it in every phase and brings the main view back. */
    @Test
    public void pauseResumeAndCancel() throws Exception {
        // Keeps the library folder so its photo files can be rewritten below.
        File home = App.home(summer(6));
        try (App app = new App(home, server).start()) {
            app.await("albumOutlineView", "Summer");
            app.signUp("ned", "secret1");
            app.send("select albumOutlineView Summer");
            app.send("click selectAllButton");
            // The lock holds the app in "Logging In" while the default button cancels; releasing
            // it at the block's end lets the service answer again.
            synchronized (server.requests) { // the service answers nothing while this is held
                app.send("click publishButton");
                assertTrue(app.show().contains("field statusSubTextField \"Logging In\""));
                app.send("click defaultButton");
                assertMainView(app);
            }

            // photos whose details only sips can try to read make the loading last
            File[] photos = new File(home, "Pictures/iPhoto Library/Originals").listFiles();
            byte[] jpeg = Files.readAllBytes(photos[0].toPath());
            // Each original becomes a single byte, and the first photo's bytes are saved so every
            // file can be restored afterwards.
            for (File photo : photos) Files.write(photo.toPath(), new byte[] { 1 });
            app.send("click publishButton");
            app.await("loginStatusTextField", "Thanks for trying Selrorex!");
            app.send("click defaultButton");
            assertTrue(app.show().contains("field statusSubTextField \"Loading Photos\""));
            app.send("click defaultButton");
            assertMainView(app);
            for (File photo : photos) Files.write(photo.toPath(), jpeg);

            app.send("click publishButton");
            app.await("loginStatusTextField", "Thanks for trying Selrorex!");
            // Holding the lock again keeps the app in "Comparing Content" long enough to cancel
            // there.
            synchronized (server.requests) {
                app.send("click defaultButton");
                app.await("statusSubTextField", "Comparing Content");
                app.send("click defaultButton");
                assertMainView(app);
            }

            int start = server.requests.size();
            app.send("click publishButton");
            app.await("loginStatusTextField", "Thanks for trying Selrorex!");
            app.send("click defaultButton");
            // Pauses only once the first photo's upload has started, so the pause lands in the
            // upload phase.
            until(() -> since(start).contains("POST /item/1"));
            app.send("click defaultButton");
            String show = app.show();
            assertTrue(show, show.contains("field publishStatusTextField \"Paused\"") && show.contains("segment defaultButton \"Resume\""));
            settle(); // the photo under way is finished, and nothing follows it
            // Fewer than 6 stored items shows the pause stopped the upload before the end.
            assertTrue(server.accounts.get("ned").items.size() < 6);
            int n = server.requests.size();
            app.send("click defaultButton");
            assertTrue(app.show().contains("segment defaultButton \"Pause\""));
            // Resume must lead to new requests before the alternate button cancels.
            until(() -> server.requests.size() > n);
            app.send("click alternateButton");
            assertMainView(app);

            app.send("click publishButton");
            app.await("loginStatusTextField", "Thanks for trying Selrorex!");
            app.send("click defaultButton");
            app.await("defaultButton", "Pause");
            // Pauses and cancels at once; after the service settles, the upload still has not
            // reached all 6 photos.
            app.send("click defaultButton");
            app.send("click alternateButton");
            assertMainView(app);
            settle();
            assertTrue(server.accounts.get("ned").items.size() < 6);
        }
    }

    /** A wrong password or username opens the login form, whose corrected values log in; odd servers give their messages. */
    @Test
    public void loginProblems() throws Exception {
        // The same home is reused by every server in the loop below.
        File home = App.home(AlbumData.standard());
        try (App app = new App(home, server).start()) {
            app.await("albumOutlineView", "Summer");
            app.signUp("lee", "secret1");
            // Changing the password on the server makes the app's saved login fail.
            server.accounts.get("lee").password = "changed";
            app.send("click publishButton");
            app.send("answer 1");
            app.await("loginStatusTextField", "This password was incorrect");
            String show = app.show();
            assertTrue(show, show.contains("field loginUsernameTextField \"lee\"\n"));
            assertTrue(show, show.contains("segment defaultButton \"Continue\""));
            app.send("click loginRegisterButton");
            assertTrue(app.show().contains("window registerPanel"));
            app.send("close preferencesWindow"); // the main window; the panel stays open
            // An unknown username brings the not-found message instead.
            app.send("type loginUsernameTextField nobody");
            app.send("click defaultButton");
            app.await("loginStatusTextField", "This username was not found");
            app.register("carol", "secret1", "secret1");
            // Registering carol from the panel puts her name into the login form, which is then
            // typed over with lee's corrected values.
            app.await("loginUsernameTextField", "carol");
            app.send("type loginUsernameTextField lee");
            app.send("type loginPasswordTextField changed");
            app.send("click defaultButton");
            app.await("loginStatusTextField", "Thanks for trying Selrorex!");
            app.send("click defaultButton");
            app.await("mainTextField", "Last published at");
            assertNotNull(server.accounts.get("lee").digest);
            app.quit();
        }
        // Each row gives the fourth, second and third arguments to start, in that order, and then
        // the status message the row expects.
        String[][] odd = { { "30", null, "false", "Invalid login date" }, { "0", "2.0", "false", "Incompatible Selrorex version" },
            { "0", null, "true", "Login currently disabled" } };
        for (String[] o : odd) {
            SelrorexServer s = SelrorexServer.start(0, Boolean.parseBoolean(o[2]), o[1], Integer.parseInt(o[0]));
            try (App app = new App(home, s).start()) {
                // Only the rows with the flag false get the lee account; the true row expects its
                // message without one.
                if (o[2].equals("false")) account(s, "lee", "changed");
                app.await("albumOutlineView", "Summer");
                app.send("click publishButton");
                app.send("answer 1");
                app.await("loginStatusTextField", o[3]);
                app.quit();
            } finally {
                // Each odd server is stopped even when its check fails.
                s.stop();
            }
        }
    }
}
