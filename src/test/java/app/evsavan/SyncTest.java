/*
 * Robolectric tests run the app's sync against stub servers, checking the toast and screen text
 * the app shows for each outcome. One stub is a Python script started as a subprocess. The others
 * are in-process HttpServer handlers that return fixed or changing answers. Two devices are
 * imitated in one app by moving the data file aside and restoring another device's copy between
 * app starts. The helpers wait until SyncRunner has stopped running before the tests read any
 * result.
 */
package app.evsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 9: two devices meet through the sync server in stubs/, and each failure has its message. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Every stub process started by server is added here so that stopServers can destroy it after
     * each test.
     */
    private final List<Process> servers = new ArrayList<>();
    private MainActivity a;
    /**
     * Name of the device whose data is live in Store.FILE; switchTo saves that data as "device-"
     * plus this name.
     */
    private String device = "a";

    @Before
    public void fresh() throws Exception {
        // Store is reset before App.start, the same order switchTo uses.
        Store.resetForTest();
        a = App.start();
    }

    @After
    public void stopServers() {
        for (Process p : servers) p.destroy();
    }

    /** Starts the stub server; gives its address and pairing code. */
    private String[] server(String... extra) throws IOException {
        // The script is given port 0, so its real address is read back from its output rather than
        // built here.
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/sync_server.py",
                "--port", "0", "--key", "the-right-key"));
        cmd.addAll(Arrays.asList(extra));
        // Stderr is merged into stdout, so an error the script prints first would be read in place
        // of the address.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        servers.add(p);
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // Reads the first two output lines and strips their prefixes to give [address, pairing
        // code]; readLine blocks until each line is printed.
        return new String[]{r.readLine().replace("Sync server: ", ""), r.readLine().replace("Pairing code: ", "")};
    }

    /** Ends this device's app and starts another one's: each keeps its own data file. */
    private void switchTo(String name) throws Exception {
        // The directory is taken before App.stop, while the old activity is still at hand.
        File dir = a.getFilesDir();
        App.stop();
        Store.resetForTest();
        File file = new File(dir, Store.FILE);
        // On the first switch to "b", Store.FILE becomes device-a and no device-b exists yet, so b
        // starts with no data file; REPLACE_EXISTING overwrites an earlier saved copy.
        Files.move(file.toPath(), new File(dir, "device-" + device).toPath(), StandardCopyOption.REPLACE_EXISTING);
        File other = new File(dir, "device-" + name);
        // No replace option is needed here because Store.FILE has just been moved away.
        if (other.exists()) Files.move(other.toPath(), file.toPath());
        device = name;
        a = App.start();
    }

    private void paste(String code) throws InterruptedException {
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", code));
        a.showSettings(true);
        App.tap(a, "Paste pairing code");
        App.tap(App.dialog().getWindow().getDecorView(), "Paste");
        App.ok();
        // Pasting a code starts a sync, so this waits for it before the caller reads the toast.
        App.waitFor(() -> !SyncRunner.running());
    }

    private String syncNow() throws InterruptedException {
        a.showSettings(true);
        App.tap(a, "Sync now");
        App.waitFor(() -> !SyncRunner.running());
        // The latest toast carries the result of this sync.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void twoDevicesMeetThroughTheServer() throws Exception {
        String code = server()[1];
        String mine = a.d.current().id;
        a.d.current().bar.add(Data.Node.link("Shared", "https://shared.example.com/"));
        a.d.keywords.put("sh", "https://shared.example.com");
        a.createProfile("Work");
        paste(code);
        // The first device sends its records and has nothing to receive from the empty server.
        assertEquals("Synced: 4 sent, 0 received, 0 removed.", ShadowToast.getTextOfLatestToast());

        switchTo("b");
        assertFalse(App.screen(a).contains("Shared"));
        paste(code);
        assertEquals("Synced: 1 sent, 4 received, 0 removed.", ShadowToast.getTextOfLatestToast());
        // After b's pull the test expects three profiles.
        assertEquals(3, a.d.profiles.size());
        assertEquals("https://shared.example.com", a.d.keywords.get("sh"));
        a.showSettings(false);
        assertFalse(App.screen(a).contains("Sync is not set up"));
        // mine is a's profile id, saved before the switch; the shared link was added to that
        // profile's bar.
        a.switchProfile(mine);
        assertTrue(App.screen(a).contains("Shared"));

        a.d.keywords.remove("sh");
        // Removing one keyword counts as one record sent.
        assertEquals("Synced: 1 sent, 0 received, 0 removed.", syncNow());
        // With auto sync on, the app syncs as it starts.
        switchTo("a");
        // The result of the sync run at startup is read from syncMsg rather than from a toast.
        App.waitFor(() -> !SyncRunner.running());
        assertEquals("Synced: 0 sent, 1 received, 1 removed.", a.d.syncMsg);
        assertFalse(a.d.keywords.containsKey("sh"));
    }

    @Test
    public void eachFailureShowsItsOwnMessage() throws Exception {
        String url = server()[0];
        a.showSettings(true);
        App.tap(a, "Enter server by hand");
        // An ftp address is rejected with the code message.
        App.type("ftp://127.0.0.1/sync", "the-right-key");
        assertEquals("That is not a working sync code.", ShadowToast.getTextOfLatestToast());
        App.tap(a, "Enter server by hand");
        App.type(url, "wrong-key-here");
        App.waitFor(() -> !SyncRunner.running());
        assertEquals("The server refused the key.", ShadowToast.getTextOfLatestToast());
        assertTrue(App.screen(a).contains("The server refused the key."));

        // This second server is servers.get(1), and its 60-byte limit is too small for this
        // device's push.
        String small = server("--max-bytes", "60")[0];
        SyncRunner.setServer(a.d, small, "the-right-key");
        assertEquals("The server refused: too much data at once.", syncNow());

        servers.get(1).destroy();
        // waitFor makes sure the process has ended before syncNow tries to reach it.
        servers.get(1).waitFor();
        assertEquals("The server cannot be reached.", syncNow());

        App.tap(a, "Forget server");
        App.ok();
        assertFalse(SyncRunner.configured(a.d));
        assertTrue(App.screen(a).contains("Sync is off"));
        a.onBackPressed();
        assertTrue(App.screen(a).contains("Sync is not set up"));
    }

    @Test
    public void anAnswerFromTheOldServerIsDropped() throws Exception {
        String other = server()[0];
        // The count is kept in an array so the handler lambda can change it.
        int[] asked = {0};
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // The server changes while the push is in flight.
            if (++asked[0] == 2) Lib.MAIN.post(() -> SyncRunner.setServer(a.d, other, "the-right-key"));
            // Every answer is seq 1 with no records.
            byte[] b = "{\"seq\": 1, \"recs\": {}}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        SyncRunner.setServer(a.d, "http://127.0.0.1:" + s.getAddress().getPort() + "/", "the-right-key");
        a.syncNow(false);
        App.waitFor(() -> !SyncRunner.running());
        s.stop(0);
        // The test expects the new server, read with seq 0, to hold records once the run has
        // ended.
        assertTrue(Net.post(other, "the-right-key", 0, new JSONObject()).getJSONObject("recs").length() > 0);
    }

    @Test
    public void codesAndAnswersAreChecked() throws Exception {
        // Surrounding spaces and a newline are allowed, and a missing app field gives an empty
        // string.
        Pairing.Code c = Pairing.parse("  {\"url\": \"https://s.example.com/sync\", \"key\": \"12345678\"}\n");
        assertEquals("", c.app);
        assertEquals("12345678", c.key);
        // The cases below are expected to parse to null: a seven-character key, a url without a
        // scheme, and text that is not JSON.
        assertNull(Pairing.parse("{\"app\": \"evsavan\", \"url\": \"https://s.example.com\", \"key\": \"1234567\"}"));
        assertNull(Pairing.parse("{\"app\": \"evsavan\", \"url\": \"s.example.com\", \"key\": \"12345678\"}"));
        assertNull(Pairing.parse("evsavan https://s.example.com 12345678"));

        // Status and body are held in arrays so the loop can change what the handler sends.
        int[] status = {200};
        String[] body = {""};
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which an empty body needs.
            x.sendResponseHeaders(status[0], b.length == 0 ? -1 : b.length);
            if (b.length > 0) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        try {
            // Each case gives a status, a body and the Fail code expected; for example, status 429
            // with no body must give "many".
            String[][] cases = {{"429", "", "many"}, {"403", "", "key"}, {"500", "", "http"},
                    {"200", "[1]", "answer"}, {"200", "{\"seq\": 1}", "answer"}};
            for (String[] k : cases) {
                status[0] = Integer.parseInt(k[0]);
                body[0] = k[1];
                try {
                    Net.post(url, "key", 0, new JSONObject());
                    // This is reached only if post threw no Fail, and the message names the
                    // expected code.
                    throw new AssertionError(k[2]);
                } catch (Net.Fail f) {
                    assertEquals(k[2], f.code);
                }
            }
            status[0] = 200;
            body[0] = "{\"seq\": 5, \"recs\": {}}";
            // A well-formed answer is returned as the parsed object.
            assertEquals(5, Net.post(url, "key", 0, new JSONObject()).getInt("seq"));
        } finally {
            s.stop(0);
        }
    }
}
