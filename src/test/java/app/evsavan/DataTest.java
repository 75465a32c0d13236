/*
 * Checks that the saved model survives a restart, that an unreadable save file is copied aside
 * while the app starts fresh, and the model's own rules for profiles, node order and flattening.
 * Each test begins from Store.resetForTest. The restart test builds state through one activity,
 * and App.restart then gives a second activity that must read all of it back.
 */
package app.evsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: saving and loading the model, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Before
    public void fresh() {
        Store.resetForTest();
    }

    @Test
    public void everythingIsBackAfterARestart() throws Exception {
        MainActivity a = App.start();
        App.page(a, "https://example.com/kept");
        Data.Node f = Data.Node.folder("F");
        f.kids.add(Data.Node.link("Link", "https://link.example.com/"));
        // A nonzero ord is set so the check after restart covers the order field itself, not just
        // the node's position.
        f.kids.get(0).ord = 3;
        a.d.current().menu.add(f);
        a.d.keywords.put("k", "https://k.example.com");
        a.d.search = "bing";
        a.d.freeze = true;
        // SyncRunner.setServer takes the address and the key; only the key is compared after the
        // restart.
        SyncRunner.setServer(a.d, "http://127.0.0.1:1/sync", "secret-key");
        a.d.known.put("k_1", new Data.Known());
        a.d.src.add("k_1");
        // The second profile is made and used, so its tabs are what the restart must show: one
        // loaded page and one blank tab, with index 1 current.
        a.createProfile("Second");
        a.switchProfile(a.d.profiles.get(1).id);
        App.go(a, "https://example.com/second");
        a.newBlankTab();

        MainActivity b = App.restart();
        File dir = b.getFilesDir();
        // After the restart a file with the .bak suffix sits in the files directory.
        assertTrue(new File(dir, "evsavan.json.bak").exists());
        assertEquals("Second", b.d.current().name);
        assertEquals(2, b.tabs.size());
        assertEquals(1, b.cur);
        assertEquals("https://example.com/second", b.tabs.get(0).url());
        Data d = b.d;
        assertEquals("https://example.com/kept", d.history.get(0).url);
        assertEquals("https://link.example.com/", d.profiles.get(0).menu.get(0).kids.get(0).url);
        assertEquals(3, d.profiles.get(0).menu.get(0).kids.get(0).ord);
        assertEquals("https://k.example.com", d.keywords.get("k"));
        // closePanels is never changed in this test, so true here is the value it starts with,
        // kept through save and load.
        assertTrue(d.freeze && d.search.equals("bing") && d.closePanels);
        assertEquals("secret-key", d.syncKey);
        assertTrue(d.known.containsKey("k_1") && d.src.contains("k_1"));
        // Switching back to the first profile restores its own tab, loaded before the second
        // profile existed.
        b.switchProfile(d.profiles.get(0).id);
        assertEquals("https://example.com/kept", b.tabs.get(0).url());
    }

    @Test
    public void aDamagedFileIsCopiedAsideAndTheAppStartsFresh() throws Exception {
        File dir = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        // An unfinished JSON array leaves the save file unreadable when the app starts.
        Files.write(new File(dir, Store.FILE).toPath(), "{\"profiles\": [".getBytes(StandardCharsets.UTF_8));
        MainActivity a = App.start();
        assertTrue(App.screen(a).contains("Sync is not set up"));
        assertEquals(1, a.d.profiles.size());
        // The unreadable file is copied aside under a name starting evsavan-damaged-, byte for
        // byte, while the app starts with one fresh profile.
        File[] aside = dir.listFiles((x, name) -> name.startsWith("evsavan-damaged-"));
        assertEquals(1, aside.length);
        assertEquals("{\"profiles\": [", new String(Files.readAllBytes(aside[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void modelRules() {
        // An empty string gives a model that is not marked damaged, unlike the broken file in the
        // test above.
        Data d = Data.fromJson("");
        assertFalse(d.damaged);
        // A blank name falls back to Phone, and the generated id has 1 to 40 letters, digits,
        // underscores or dashes.
        d.ensureProfile(" ");
        assertEquals("Phone", d.current().name);
        assertTrue(d.current().id.matches("^[A-Za-z0-9_\\-]{1,40}$"));
        // A second call adds no profile once one exists.
        d.ensureProfile("Pixel");
        assertEquals(1, d.profiles.size());

        // Ordered nodes take the places of ordered nodes; the others keep theirs.
        List<Data.Node> list = new ArrayList<>();
        // Two-letter titles take their digit as ord, so c2 is 2, a0 is 0 and b1 is 1, while x and
        // y have none.
        for (String t : new String[]{"c2", "x", "a0", "y", "b1"}) {
            Data.Node n = Data.Node.link(t, "https://" + t);
            if (t.length() == 2) n.ord = t.charAt(1) - '0';
            list.add(n);
        }
        // The folder holds c2 and then a0, so sortLike must reorder the folder's kids as well,
        // leaving a0 first.
        Data.Node folder = Data.Node.folder("f");
        folder.kids.add(list.get(0));
        folder.kids.add(list.get(2));
        list.add(folder);
        Data.Node.sortLike(list);
        List<String> titles = new ArrayList<>();
        for (Data.Node n : list) titles.add(n.title);
        // The ordered nodes sit at positions 0, 2 and 4, so those slots receive a0, b1 and c2 by
        // ord, while x, y and the folder stay at 1, 3 and 5.
        assertEquals(Arrays.asList("a0", "x", "b1", "y", "c2", "f"), titles);
        assertEquals("a0", folder.kids.get(0).title);

        List<String[]> flat = new ArrayList<>();
        // Flattening only the folder with an empty prefix gives rows whose first field is the
        // path, folder and title joined by a spaced slash.
        Data.flatten(list.subList(5, 6), "", flat);
        assertEquals("f / a0", flat.get(0)[0]);
    }
}
