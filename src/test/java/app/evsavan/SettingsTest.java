/*
 * Covers the settings screen, the About dialog, the update check and the notice after the package
 * is replaced. Every test opens settings before it starts, and rows are found by their visible
 * text. Cfg.setForTest supplies build values such as the update feed and the pay numbers, and it
 * is static like Ui.scale, so both are reset after every test. The update test serves its feed
 * from a local HttpServer and waits for each new dialog, because the answer arrives later than the
 * tap.
 */
package app.evsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Jobs 6, 14 and 15: settings, About, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity a;

    @Before
    public void startApp() throws Exception {
        Store.resetForTest();
        a = App.start();
        // Settings are opened before each test, so taps find settings rows by their text.
        a.showSettings(true);
    }

    @After
    public void plainBuild() {
        // Both values are static and would leak into later tests, so all build values go back to
        // null and the scale back to 1.
        Cfg.setForTest(null, null, null, null, null);
        Ui.scale = 1f;
    }

    private String dialogText() {
        // valueOf turns a null message into the text null instead of throwing.
        return String.valueOf(shadowOf(App.dialog()).getMessage());
    }

    @Test
    public void settingsChangeTheModel() {
        App.tap(a, "DuckDuckGo");
        assertEquals("duckduckgo", a.d.search);
        // On/off pairs: close panels, desktop, freeze in that order.
        App.tap(a, "Off");
        assertFalse(a.d.closePanels);
        // A blank visit is added so there is history to clear; nothing is cleared until OK is
        // pressed.
        a.d.history.add(new Data.Visit());
        App.tap(a, "Clear history");
        App.ok();
        assertTrue(a.d.history.isEmpty());
        App.tap(a, "Clear cookies");
        App.ok();
        assertEquals("Cleared.", ShadowToast.getTextOfLatestToast());

        App.tap(a, "Tablet");
        // The tablet layout raises Ui.scale above 1, and settings are still on screen afterwards.
        assertEquals("tablet", a.d.screen);
        assertTrue(Ui.scale > 1f);
        assertTrue(App.screen(a).contains("Search engine"));

        App.tap(a, "Help");
        assertTrue(App.dialog().isShowing());
        App.tap(a, "Terms");
        assertTrue(App.screen(a).contains("evsavan"));
    }

    @Test
    public void aboutShowsLinksTermsAndPayRowsOnlyWhenConfigured() {
        App.tap(a, "About");
        android.view.View about = App.dialog().getWindow().getDecorView();
        // With no numbers configured, About shows neither pay row.
        assertTrue(App.find(about, "Swish") == null && App.find(about, "Vipps") == null);
        App.tap(about, "View documentation");
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        App.tap(about, "Terms of use (full text)");
        assertTrue(App.texts(App.dialog().getWindow().getDecorView()).toString()
                .contains("evsavan@example.com"));

        // The second and third build values enable the two pay rows; settings are opened again so
        // About is rebuilt with them.
        Cfg.setForTest(null, "1234567890", "98765432", null, null);
        a.showSettings(true);
        App.tap(a, "About");
        about = App.dialog().getWindow().getDecorView();
        App.tap(about, "Swish");
        Intent swish = shadowOf(a).getNextStartedActivity();
        // The first pay row starts an intent aimed at its app's package, with the number in the
        // data.
        assertEquals("se.bankgirot.swish", swish.getPackage());
        assertTrue(swish.getDataString().contains("1234567890"));
        // Once unresolvable intents are refused, each pay row falls back to a toast, and the
        // second row also copies its number to the clipboard.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        App.tap(about, "Swish");
        assertEquals("Swish is not installed on this phone.", ShadowToast.getTextOfLatestToast());
        App.tap(about, "Vipps");
        assertEquals("Vipps is not installed on this phone.", ShadowToast.getTextOfLatestToast());
        assertEquals("98765432", ((android.content.ClipboardManager) a.getSystemService(
                Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void updateCheckReportsWhatTheFeedSays() throws Exception {
        // The settings row shows the version name and the version code.
        assertTrue(App.screen(a).contains("Check for updates · Version 1.6.0 (12)"));
        App.tap(a, "Check for updates");
        assertTrue(dialogText().startsWith("No update source is set"));

        // The feed is kept in a one-element array so the handler serves whatever the test puts
        // there later.
        String[] feed = {"{\"version\": \"1.7.0\", \"code\": 13, \"url\": \"http://127.0.0.1/e.apk\"}"};
        // Port 0 lets the system choose a free port, and the base address is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", x -> {
            byte[] b = feed[0].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Cfg.setForTest(base + "/feed", null, null, null, null);
            // A feed code of 13, above the app's 12, offers the update, and OK queues exactly one
            // DownloadManager request.
            check("Version 1.7.0 is ready to download.");
            App.ok();
            DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(dm).getRequestCount());
            // An equal code of 12 is reported as the newest version.
            feed[0] = "{\"version\": \"1.6.0\", \"code\": 12}";
            check("You have the newest version.");
            // A path with no context makes HttpServer answer 404, which is reported as a failed
            // check.
            Cfg.setForTest(base + "/none", null, null, null, null);
            check("Could not check for updates.");
        } finally {
            server.stop(0);
        }
    }

    private void check(String expected) throws InterruptedException {
        android.app.AlertDialog before = App.dialog();
        App.tap(a, "Check for updates");
        // The dialog is kept from before the tap, and the wait ends once a different dialog is
        // showing; only then is its message checked.
        App.waitFor(() -> App.dialog() != before);
        assertTrue(dialogText(), dialogText().startsWith(expected));
    }

    @Test
    public void replacedPackageBroadcastPostsTheNotice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Reaches UpdateReceiver only through the manifest's registration.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast before the notifications are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notice uses the bell icon, and its text names the version now running.
        assertEquals(R.drawable.ic_bell, n.getSmallIcon().getResId());
        assertEquals("Updated: now running Version 1.6.0 (12)", shadowOf(n).getContentText().toString());
    }
}
