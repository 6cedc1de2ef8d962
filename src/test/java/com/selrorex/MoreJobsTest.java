/*
 * Runs whole user tasks against the app and the shared test server, plus a second server on which
 * sending feedback fails. smallHome and publishToNotice set up a one-photo library and an account
 * in trial, and notice repeats a publish to read the next status message; tests change the
 * server's account records between steps to steer which notice appears. termRules skips the app
 * and calls the service classes directly, with user.home and the server property set first.
 */
package com.selrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.selrorex.service.SelrorexService;
import com.selrorex.service.UserLogin;
import com.selrorex.util.Prefs;

import standin.SelrorexServer;

/** Notices and purchase, feedback, the cache, links, and the windows, as a person uses them. */
public class MoreJobsTest extends JobTest {
    /** One album, Summer, of one photo. */
    private static File smallHome() throws Exception {
        // Summer has key 11, which the album address in visitAndSendLinks ends with.
        return App.home(new AlbumData("7.1.5 (378)").photos(1).roll("100", "Beach Day", "1", "1").album("11", "Summer", "Regular", null, "1"));
    }

    /** Marks Summer to publish, starts a publish, registers the user, and waits for the trial notice. */
    private static void publishToNotice(App app, String user) throws Exception {
        app.await("albumOutlineView", "Summer");
        app.send("select albumOutlineView Summer");
        app.send("click selectAllButton");
        // Publishing with no account asks for registration, so the user is registered in the
        // middle of the publish, which then stops at the trial notice.
        app.send("click publishButton");
        app.register(user, "secret1", "secret1");
        app.await("loginStatusTextField", "Thanks for trying");
    }

    /** Starts a publish and waits for the notice with this title. */
    private static String notice(App app, String title) throws Exception {
        app.send("click publishButton");
        // Waits for the status field to contain the title before taking the snapshot.
        app.await("loginStatusTextField", title);
        return app.show();
    }

    /** Expired trial, expired account and an ending term offer Purchase; the purchase window opens the plan's page or tells why not. */
    @Test
    public void noticesOfferPurchase() throws Exception {
        try (App app = new App(App.home(AlbumData.standard()), server).start()) {
            app.await("albumOutlineView", "Summer");
            app.signUp("alice", "secret1");
            app.send("select albumOutlineView Summer");
            app.send("click selectAllButton");
            SelrorexServer.Account account = server.accounts.get("alice");
            // The purchase link must carry the username signed with HMAC-SHA1 under the server's
            // user secret, Base64 then URL-encoded in the custom field.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SelrorexServer.USER_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signed = "&item_number=alice&custom="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(mac.doFinal("alice".getBytes(StandardCharsets.UTF_8))), "UTF-8");

            // A trial whose term ended 3 days ago gives the expired-trial notice, deletion in 12
            // days, and Purchase as the default button.
            account.termEnd = LocalDate.now().minusDays(3);
            shows(notice(app, "Your trial account has expired!"), "deleted in 12 days", "segment defaultButton \"Purchase\"");
            app.send("click defaultButton");
            app.send("choose planMatrix 1 Month: 3 USD");
            app.send("click purchaseButton");
            String url = app.printed("open https://");
            // The 1 Month: 3 USD plan ends the link with a3=3%2e00, p3=1 and t3=M, and handing off
            // the link closes the purchase window.
            assertTrue(url, url.contains(signed) && url.endsWith("&a3=3%2e00&p3=1&t3=M&src=1&sra=1"));
            assertFalse(app.show().contains("window purchaseWindow"));

            // A paid level with the term still past gives the plain expired notice; the yearly
            // plan puts 30.00, 1 and Y in the link.
            account.level = "basic";
            shows(notice(app, "Your account has expired!"), "segment defaultButton \"Purchase\"");
            // Clears the earlier output, so the link found next is this purchase's.
            app.output.clear();
            app.send("click defaultButton");
            app.send("choose planMatrix 1 Year: 30 USD");
            app.send("click purchaseButton");
            url = app.printed("open https://");
            assertTrue(url, url.contains(signed) && url.contains("&a3=30%2e00&p3=1&t3=Y&"));

            // A term ending in 10 days gives the thank-you notice with its countdown, and Purchase
            // moves to the alternate button.
            account.termEnd = LocalDate.now().plusDays(10);
            shows(notice(app, "Thanks for using Selrorex!"), "will expire in 10 days", "segment alternateButton \"Purchase\"");
            app.send("click alternateButton");
            shows(app.show(), "window purchaseWindow \"Purchase Selrorex\" 400x220 key");
            // An account with a current paid term is refused with an alert; after the password
            // changes on the server, the login itself fails.
            app.send("click purchaseButton");
            app.await("purchaseWindow", "alert \"User 'alice' has already purchased a subscription to Selrorex.\"");
            app.send("answer 1");
            account.password = "changed";
            app.send("click purchaseButton");
            app.await("purchaseWindow", "alert critical \"Logging in to Selrorex has failed\"");
        }
    }

    /** The fields are required; a good report reaches the service, with the log when asked; failures and closing the panel. */
    @Test
    public void feedbackReachesTheService() throws Exception {
        // This second server is started for the failing send only; finally stops it even when an
        // assertion fails.
        SelrorexServer down = SelrorexServer.start(0, true, null, 0);
        try (App app = new App(App.home(AlbumData.standard()), down).start()) {
            app.await("albumOutlineView", "Summer");
            app.send("click feedbackItem");
            // Summary is checked before Description, so each empty field gets its own alert in
            // that order.
            app.send("click sendButton");
            shows(app.show(), "alert \"The 'Summary' field is required.\"");
            app.send("answer 1");
            app.send("type summaryTextField Photos vanish");
            app.send("click sendButton");
            shows(app.show(), "alert \"The 'Description' field is required.\"");
            app.send("answer 1");
            app.send("type descriptionTextView One photo is gone.");
            app.send("click sendButton");
            app.await("feedbackPanel", "alert critical \"Sending Feedback Failed!\"");
        } finally {
            down.stop();
        }
        try (App app = new App(App.home(AlbumData.standard()), server).start()) {
            app.await("albumOutlineView", "Summer");
            app.signUp("bob", "secret1");
            app.send("click feedbackItem");
            // The email field is filled from the signed-up account.
            shows(app.show(), "field feedbackEmailTextField \"bob@example.com\"");
            app.send("type summaryTextField Photos vanish");
            app.send("type descriptionTextView One photo is gone.");
            app.send("click includeLogsButton");
            app.send("click sendButton");
            app.await("feedbackPanel", "alert \"Feedback Sent Successfully!\"");
            app.send("answer 1");
            assertFalse(app.show().contains("window feedbackPanel"));
            Map<String, String> sent = server.feedback.get(0);
            assertEquals("bob@example.com Photos vanish One photo is gone.", sent.get("email") + " " + sent.get("summary") + " " + sent.get("description"));
            // With Include Logs checked the report carries the log text, which holds the send's
            // own log line.
            assertTrue(sent.get("logs"), sent.get("logs").contains("[send] sending feedback"));

            // The service's 8 threads wait for bodies that have not come, so the next send stays in progress.
            List<Socket> stalled = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                Socket socket = new Socket("127.0.0.1", server.port());
                socket.getOutputStream().write("POST /stall HTTP/1.1\r\nHost: x\r\nContent-Length: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                stalled.add(socket);
            }
            // Waits up to 500 rounds of 20 ms, about 10 seconds, for all 8 stalled posts to reach
            // the server; the request list is copied before counting.
            for (int i = 0; i < 500 && Collections.frequency(new ArrayList<>(server.requests), "POST /stall") < 8; i++) Thread.sleep(20);
            app.send("click feedbackItem");
            // Include Logs starts unchecked in the reopened panel.
            shows(app.show(), "button includeLogsButton \"Include Logs\" [ ]");
            app.send("type summaryTextField Second");
            app.send("type descriptionTextView Again.");
            app.send("click sendButton");
            shows(app.show(), "button sendButton \"Sending...\" disabled");
            // The panel is closed while the send is still pending.
            app.send("close feedbackPanel");
            // Writing the missing body byte lets each stalled request finish and frees the threads
            // for the pending report.
            for (Socket socket : stalled) socket.getOutputStream().write('x');
            for (int i = 0; i < 500 && server.feedback.size() < 2; i++) Thread.sleep(20);
            // The second report arrives without logs, as the box was left unchecked.
            assertFalse(server.feedback.get(1).containsKey("logs"));
            Thread.sleep(500);
            app.send("click feedbackItem");
            // After a short wait the reopened panel shows no alert from the send that finished
            // after its panel was closed.
            assertFalse(app.show().contains("alert"));
            for (Socket socket : stalled) socket.close();
        }
    }

    /** Empty Cache asks first; Cancel keeps the cache, Empty removes it and the next publish asks the service and S3 again. */
    @Test
    public void emptyCacheAsksFirst() throws Exception {
        try (App app = new App(smallHome(), server).start()) {
            publishToNotice(app, "Dave");
            app.send("click defaultButton");
            app.await("mainTextField", "Last published");
            // The cache folder is named by the lowercased user, dave for Dave.
            File cache = new File(app.home, "Library/Application Support/Selrorex/dave");
            assertTrue(new File(cache, "Item.plist").exists() && new File(cache, "Storage.plist").exists());
            int files = cache.list().length;
            app.send("click emptyCacheItem");
            shows(app.show(), "alert \"Are you sure you want to empty the cache?\"", "[Empty] [Cancel]");
            // Answer 0 keeps every file; answer 1 empties the folder.
            app.send("answer 0");
            assertEquals(files, cache.list().length);
            app.send("click emptyCacheItem");
            app.send("answer 1");
            assertEquals(0, cache.list().length);

            server.requests.clear();
            notice(app, "Thanks for trying");
            app.send("click defaultButton");
            app.await("mainTextField", "Last published");
            // With the cache empty the next publish fetches the item digests and the gallery
            // listing again, yet sends no PUT to the gallery store.
            assertTrue(server.requests.toString(), server.requests.contains("GET /item/digests") && server.requests.contains("GET /selrorex-galleries"));
            assertFalse(server.requests.toString(), server.requests.toString().contains("PUT /selrorex-galleries/"));
        }
    }

    /** Visit and Visit Album open the addresses; Send Link mails the gallery's or the album's. */
    @Test
    public void visitAndSendLinks() throws Exception {
        try (App app = new App(App.home(AlbumData.standard()), server).start()) {
            app.await("albumOutlineView", "Summer");
            app.signUp("Erin", "secret1");
            app.send("click visitButton");
            app.send("select albumOutlineView Summer");
            app.send("select albumOutlineView 0");
            String show = app.show();
            assertTrue(show, show.contains("field addressTextField \"http://erin.localhost/\"\n"));
            app.send("type titleTextField My Trip");
            app.send("click siteSendLinkButton");
            app.send("select albumOutlineView Summer");
            // Visit Album is absent until the album has photos to publish.
            assertFalse(app.show().contains("visitAlbumButton"));
            app.send("click selectAllButton");
            app.send("click visitAlbumButton");
            app.send("click albumSendLinkButton");
            // Send Link puts the site title or album name in the mail subject and the URL-encoded
            // address in the body.
            assertTrue(app.output.toString(), app.output.containsAll(List.of("open http://erin.localhost/",
                "open mailto:?subject=My%20Trip&body=http%3A%2F%2Ferin.localhost%2F", "open http://erin.localhost/album/11",
                "open mailto:?subject=Summer&body=http%3A%2F%2Ferin.localhost%2Falbum%2F11")));
        }
    }

    /** The Windows menu marks the key window; Purchase... and Open Console; the main window while publishing. */
    @Test
    public void windowsAndResizing() throws Exception {
        try (App app = new App(smallHome(), server).start()) {
            app.await("albumOutlineView", "Summer");
            app.send("click themeEditorItem");
            // The Windows menu checks the item of the key window.
            shows(app.show(), "window themeEditorWindow \"Theme Editor\" 600x450 key", "menu windowsMenu: selrorexItem themeEditorItem[x]\n");
            app.send("click selrorexItem");
            shows(app.show(), "window selrorexWindow \"Selrorex\" 700x520 key", "menu windowsMenu: selrorexItem[x] themeEditorItem\n");
            app.send("click purchaseItem");
            shows(app.show(), "window purchaseWindow \"Purchase Selrorex\" 400x220 key");
            app.send("close purchaseWindow");
            app.send("click consoleItem");
            assertTrue(app.output.contains("open " + new File(app.home, "Library/Logs/Selrorex.log")));

            publishToNotice(app, "fay");
            app.send("resize selrorexWindow 900 700");
            // While publishing, the main window stays at 700x200 whatever size is asked; after
            // publishing it returns to 700x520 and resizes freely.
            shows(app.show(), "window selrorexWindow \"Selrorex\" 700x200 key");
            app.send("click defaultButton");
            app.await("mainTextField", "Last published");
            shows(app.show(), "window selrorexWindow \"Selrorex\" 700x520 key");
            app.send("resize selrorexWindow 900 700");
            shows(app.show(), "window selrorexWindow \"Selrorex\" 900x700 key");
        }
    }

    /** The term rules behind the notices and the purchase window: a term has ended after its last day, ends soon within 14 days, and no term neither. */
    @Test
    public void termRules() throws Exception {
        System.setProperty("user.home", App.home(null).getPath());
        System.setProperty("selrorex.server", "http://127.0.0.1:" + server.port());
        // Registers and validates the account directly, then stores the credentials in preferences
        // before logging in.
        SelrorexService.register("gus", "pw", null).validate();
        Prefs.instance().setUsername("gus");
        Prefs.instance().setPassword("pw");
        SelrorexServer.Account account = server.accounts.get("gus");
        // For -1, 0, 14 and 15 days: only -1 has ended, since the last day itself still counts,
        // and ending soon holds up to 14 days, so 15 is the first value where it is false.
        for (int days : new int[] { -1, 0, 14, 15 }) {
            account.termEnd = LocalDate.now().plusDays(days);
            UserLogin login = SelrorexService.login();
            assertEquals("ended at " + days, days < 0, login.termHasEnded());
            assertEquals("soon at " + days, days < 15, login.termWillEndSoon());
        }
        // With no term end, neither ended nor ending soon holds.
        account.termEnd = null;
        UserLogin login = SelrorexService.login();
        assertFalse(login.termHasEnded() || login.termWillEndSoon());
    }
}
