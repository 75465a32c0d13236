/*
 * Exercises the bookmarks panel, the start page's folders, keyword shortcuts, profiles and the
 * pairing-code dialog through the screen, mostly by tapping rows by their text with the App
 * helpers. Dialog choices are made with pick, type and ok, and results are read back from the
 * current profile's bar and menu lists, the keyword map, the profile list and toasts. Some steps
 * change the model directly and then call bookmarksChanged or profilesChanged so the panels are
 * redrawn before the next tap.
 */
package app.evsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 8: the bookmarks panel, its dialogs, shortcuts and profiles. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    private MainActivity a;

    @Before
    public void startApp() throws Exception {
        Store.resetForTest();
        a = App.start();
    }

    @Test
    public void bookmarksPanelSavesOpensRenamesAndDeletes() {
        // The star opens the bookmarks panel; with no page loaded yet, bookmarking is refused with
        // a toast.
        App.tap(a, "★");
        App.tap(a, "Bookmark this page");
        assertEquals("There is no page to bookmark.", ShadowToast.getTextOfLatestToast());

        App.page(a, "https://example.com/");
        App.tap(a, "Bookmark this page");
        // Saving asks where the bookmark goes; choosing the bar puts the page first in the current
        // profile's bar list.
        App.pick("Bookmarks bar");
        assertEquals("Bookmark saved.", ShadowToast.getTextOfLatestToast());
        Data.Profile p = a.d.current();
        assertEquals("https://example.com/", p.bar.get(0).url);
        App.tap(a, "Bookmark this page");
        // A second save of the same address is refused.
        assertEquals("This page is bookmarked already.", ShadowToast.getTextOfLatestToast());

        // A new folder placed in the menu, and another inside it.
        App.tap(a, "New folder");
        App.type("News");
        App.pick("Bookmarks menu");
        assertEquals("News", p.menu.get(0).title);
        // Folder rows show the title, two spaces and the item count in parentheses; a long tap
        // opens the folder's own menu.
        App.longTap(a, "News  (0)");
        App.pick("New folder inside");
        App.type("Inner");
        assertEquals("Inner", p.menu.get(0).kids.get(0).title);

        // The link's menu: rename, copy, open in a new tab.
        App.longTap(a, "example.com");
        // The link row shows only the host until renamed, and afterwards shows the new title.
        App.pick("Rename");
        App.type("Example");
        assertEquals("Example", p.bar.get(0).title);
        App.longTap(a, "Example");
        App.pick("Copy link");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The filter shows only what matches, folders' content included.
        p.menu.get(0).kids.add(Data.Node.link("Daily", "https://news.example.org/"));
        // A link is added straight into the folder so the filter has a nested match; the filter
        // field is the third child of the view two levels above the Bookmark row.
        android.widget.EditText filter = (android.widget.EditText)
                ((android.view.ViewGroup) App.find(a.getWindow().getDecorView(), "Bookmark this page")
                        .getParent().getParent()).getChildAt(2);
        filter.setText("daily");
        String shown = App.screen(a);
        // A match inside a folder is shown with its folder path, and the bar bookmark that does
        // not match is hidden.
        assertTrue(shown, shown.contains("News / Daily") && !shown.contains("Example"));
        filter.setText("");

        // A folder with content asks first; cancelled it stays, confirmed it goes.
        App.longTap(a, "News  (2)");
        // The folder now holds two items, Inner and the added link, and deleting it first asks for
        // confirmation stating that count.
        App.pick("Delete");
        assertTrue(shadowOf(App.dialog()).getMessage().toString().contains("2 items"));
        // Cancelling leaves the folder in the menu.
        App.dialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, p.menu.size());
        App.longTap(a, "News  (2)");
        App.pick("Delete");
        App.ok();
        assertTrue(p.menu.isEmpty());

        App.tap(a, "1");
        App.tap(a, "★");
        App.longTap(a, "Example");
        // Open in a new tab appends a tab at index 1 and loads the bookmark there.
        App.pick("Open in a new tab");
        assertEquals(2, a.tabs.size());
        assertEquals("https://example.com/", shadowOf(a.tabs.get(1).wv).getLastLoadedUrl());
    }

    @Test
    public void startPageFoldersOpenAndOpenBookmarks() {
        Data.Node f = Data.Node.folder("Work");
        f.kids.add(Data.Node.link("Mail", "https://mail.example.com/"));
        a.d.current().bar.add(f);
        // bookmarksChanged redraws the start page after the direct model edit; the folder shows
        // closed, its link hidden until the folder row is tapped.
        a.bookmarksChanged();
        assertFalse(App.screen(a).contains("Mail"));
        App.tap(a, "Work  (1)");
        App.tap(a, "Mail");
        assertEquals("https://mail.example.com/", shadowOf(a.tabs.get(0).wv).getLastLoadedUrl());
    }

    @Test
    public void shortcutsAreAddedEditedAndRefused() {
        a.showSettings(true);
        App.tap(a, "Shortcut");
        // A bare host given for a shortcut is stored with https added.
        App.type("gh", "github.com");
        assertEquals("https://github.com", a.d.keywords.get("gh"));
        App.tap(a, "Shortcut");
        // A word with a space is refused with a toast, and nothing is stored for it.
        App.type("g h", "github.com");
        assertEquals("That shortcut cannot be used: give a word without spaces and a web address.",
                ShadowToast.getTextOfLatestToast());
        App.tap(a, "github.com");
        App.pick("Edit");
        // Editing replaces the whole entry, key included, so only hub remains in the map.
        App.type("hub", "https://github.com/new");
        assertEquals("[hub]", a.d.keywords.keySet().toString());
        App.tap(a, "Add examples");
        assertEquals("https://en.wikipedia.org", a.d.keywords.get("w"));
        App.tap(a, "github.com");
        App.pick("Delete");
        assertFalse(a.d.keywords.containsKey("hub"));
    }

    @Test
    public void profilesKeepTheirOwnTabs() {
        String first = a.d.current().id;
        App.page(a, "https://example.com/home");
        a.showSettings(true);
        App.tap(a, "New profile");
        App.type("Work");
        assertEquals(2, a.d.profiles.size());
        App.tap(a, "Work");
        // Once used, the new profile shows a single blank tab of its own.
        App.pick("Use this profile");
        assertEquals("Work", a.d.current().name);
        assertTrue(a.tabs.get(0).blank());
        a.showSettings(false);
        App.page(a, "https://example.com/work");

        App.tap(a, "1");
        App.tap(a, "▾");
        // The profile switch in the tabs panel lists profiles by name; going back to the first
        // profile brings back its home tab.
        App.pick(a.d.profile(first).name);
        assertEquals(first, a.d.current().id);
        assertEquals("https://example.com/home", a.tabs.get(0).url());

        a.showSettings(true);
        App.tap(a, "Work");
        App.pick("Rename");
        App.type("émile");
        // The badge is the upper-cased first letter of the name with its accent kept: émile gives
        // É.
        assertEquals("É", a.d.profiles.get(1).badge);
        App.tap(a, "émile");
        App.pick("Delete");
        App.ok();
        assertEquals(1, a.d.profiles.size());
        // With only one profile left, delete is refused with a toast.
        App.tap(a, a.d.current().name);
        App.pick("Delete");
        assertEquals("The last profile cannot be deleted.", ShadowToast.getTextOfLatestToast());

        Data.Profile pc = new Data.Profile();
        pc.id = "pc1";
        pc.name = "Desk";
        a.d.profiles.add(pc);
        // The profile was added straight into the list, so profilesChanged refreshes the rows
        // before its row is tapped.
        a.profilesChanged();
        App.tap(a, "Desk");
        App.pick("About this profile");
        assertTrue(shadowOf(App.dialog()).getMessage().toString().contains("computer"));
    }

    @Test
    public void pairingCodeIsPastedFromTheClipboard() {
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", "not a code"));
        // Text that is not a sync code is pasted into the pairing dialog and confirmed, which ends
        // in the refusal toast.
        a.showSettings(true);
        App.tap(a, "Paste pairing code");
        App.tap(App.dialog().getWindow().getDecorView(), "Paste");
        App.ok();
        assertEquals("That is not a working sync code.", ShadowToast.getTextOfLatestToast());
    }
}
