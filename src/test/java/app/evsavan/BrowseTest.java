/*
 * Drives MainActivity through Robolectric for the browsing features: the address bar, page
 * callbacks, the tab list, popups, downloads, per-tab page tools, full screen, file picking and
 * the back key. Each test starts from a reset Store and a fresh activity, then acts through the
 * App helpers and checks the result on WebView shadows, started intents, toasts and the activity's
 * public fields. Page events are raised by calling the client objects that the shadows return, so
 * the activity's own handlers run without any real network traffic.
 */
package app.evsavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 2, 3, 4, 11, 12, 13 and 16: the address bar, pages, tabs, downloads, page tools, back key. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The activity under test, assigned again before every test so no tab list or setting carries
     * over from one test to the next.
     */
    private MainActivity a;

    @Before
    public void startApp() throws Exception {
        // The reset comes before App.start, so the activity is built against an empty store and
        // not against whatever an earlier test saved.
        Store.resetForTest();
        a = App.start();
    }

    /**
     * Reads the URL last handed to the current tab's view through its shadow, since nothing really
     * loads here; because it follows a.cur, it reads whichever tab is selected at the moment of
     * the call.
     */
    private String loaded() {
        return shadowOf(a.tabs.get(a.cur).wv).getLastLoadedUrl();
    }

    @Test
    public void addressBarLoadsAddressKeywordAndSearch() {
        // A bare host gains an https scheme and nothing else, so example.com loads with no
        // trailing slash added.
        App.go(a, "example.com");
        assertEquals("https://example.com", loaded());
        // A keyword that matches the whole input is replaced by its stored address before any
        // search is tried.
        a.d.keywords.put("wiki", "https://en.wikipedia.org");
        App.go(a, "wiki");
        assertEquals("https://en.wikipedia.org", loaded());
        // Input with spaces is neither an address nor a keyword, so it goes to the chosen search
        // engine with the words joined by plus signs, as in form encoding.
        a.d.search = "duckduckgo";
        App.go(a, "cats and dogs");
        assertEquals("https://duckduckgo.com/?q=cats+and+dogs", loaded());

        // While typing: the keyword row and a search row, and a tap opens one.
        App.bar(a).requestFocus();
        // Typing a prefix of a keyword fills the suggestion rows; App.idle lets queued main-looper
        // work finish before the screen text is read.
        App.bar(a).setText("wi");
        App.idle();
        String screen = App.screen(a);
        // The keyword row shows its target without the scheme, after an arrow with two spaces on
        // each side.
        assertTrue(screen, screen.contains("wiki  →  en.wikipedia.org"));
        App.tap(a, "Search for wi");
        assertEquals("https://duckduckgo.com/?q=wi", loaded());
        // Once a suggestion is chosen, the suggestion rows are gone from the screen.
        assertFalse(App.screen(a).contains("Search for wi"));
    }

    @Test
    public void pagesFollowTheBarGoToHistoryAndOutsideLinksGoToApps() {
        // The returned view is the one showing the page; the bar text and the newest history entry
        // both follow that page without any typing.
        WebView w = App.page(a, "https://example.com/a");
        assertEquals("https://example.com/a", App.bar(a).getText().toString());
        assertEquals("https://example.com/a", a.d.history.get(0).url);
        App.page(a, "https://example.com/b");
        App.page(a, "https://example.com/a");
        // Visiting a, then b, then a again leaves two entries and not three, with a at index 0, so
        // a repeat visit moves its entry to the front instead of adding a new one.
        assertEquals(2, a.d.history.size());
        assertEquals("https://example.com/a", a.d.history.get(0).url);

        // A progress report in the middle of a load must not overwrite the bar, which still ends
        // with the page's path.
        shadowOf(w).getWebChromeClient().onProgressChanged(w, 40);
        App.idle();
        assertTrue(App.screen(a), App.bar(a).getText().toString().endsWith("/a"));

        // The shadow is told the view can go back, so choosing Back from the menu reaches goBack
        // exactly once.
        shadowOf(w).setCanGoBack(true);
        App.menu(a);
        App.pick("Back");
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        App.menu(a);
        App.pick("Reload");
        assertEquals(1, shadowOf(w).getReloadInvocations());

        // A non-web scheme is kept out of the WebView: the client returns true and starts an
        // activity that carries the same data string.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("mailto:x@example.com")));
        assertEquals("mailto:x@example.com", shadowOf(a).getNextStartedActivity().getDataString());
        // A link to that host is also taken over, but the started intent is aimed at one
        // particular app package.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("https://wa.me/4612345")));
        assertEquals("com.whatsapp", shadowOf(a).getNextStartedActivity().getPackage());
        // An ordinary https link returns false, so the WebView loads it itself.
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("https://example.com/c")));
    }

    @Test
    public void tabsPanelSwitchesPinsDuplicatesAndCloses() {
        App.page(a, "https://example.com/one");
        // The button labelled with the tab count opens the tabs panel, whose title repeats the
        // count.
        App.tap(a, "1");
        assertTrue(App.screen(a).contains("Tabs (1)"));
        // A new tab is added at the end and becomes current, so cur moves from 0 to 1.
        App.tap(a, "+ New tab");
        assertEquals(2, a.tabs.size());
        assertEquals(1, a.cur);
        assertTrue(a.tabs.get(1).blank());

        // tabMenu takes an index into tabs, and each choice in it acts on that tab.
        a.tabMenu(0);
        App.pick("Pin tab");
        assertTrue(a.tabs.get(0).st.pinned);
        a.tabMenu(0);
        // The duplicate lands right after its source at index 1; the count is checked both in the
        // activity's list and in the stored list kept under the current profile id.
        App.pick("Duplicate tab");
        assertEquals("https://example.com/one", a.tabs.get(1).st.url);
        assertEquals(3, a.tabs.size());
        assertEquals(3, a.d.tabs.get(a.d.current().id).size());

        // closeOthers keeps the given index and the pinned tab: of the pinned tab, its duplicate
        // and the blank tab, only the pinned one at 0 and the blank one remain.
        a.closeOthers(2);
        assertEquals(2, a.tabs.size());
        assertTrue(a.tabs.get(0).st.pinned);
        a.tabMenu(0);
        App.pick("Close tab");
        // Closing the pinned tab from its menu and then the last tab still leaves one tab, a fresh
        // blank one, so the list is never left empty.
        a.closeTabAt(0);
        assertEquals(1, a.tabs.size());
        assertTrue(a.tabs.get(0).blank());

        // Beyond a few live WebViews, background tabs are freed and reload when shown.
        for (int i = 0; i < 6; i++) {
            // Six loaded tabs push the count past MainActivity.LIVE; only LIVE tabs keep a view,
            // and tab 1, the first of the six, has none.
            a.newBlankTab();
            App.go(a, "https://example.com/" + i);
        }
        int live = 0;
        for (WebTab t : a.tabs) if (t.wv != null) live++;
        assertEquals(MainActivity.LIVE, live);
        assertNull(a.tabs.get(1).wv);
        // Choosing a tab whose view was freed builds a new one and loads the address that tab
        // kept.
        a.chooseTab(1);
        assertEquals("https://example.com/0", shadowOf(a.tabs.get(1).wv).getLastLoadedUrl());
    }

    @Test
    public void popupOpensATabAndClosesAgain() {
        WebView w = App.page(a, "https://example.com/");
        // The message carries a WebViewTransport, which is how WebView receives the view for a new
        // window; the activity must put its new tab's view into it.
        Message m = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = w.new WebViewTransport();
        m.obj = transport;
        // Returning true accepts the popup; after App.idle the new tab exists, is current at index
        // 1 and is the view held by the transport.
        assertTrue(shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true, m));
        App.idle();
        assertEquals(2, a.tabs.size());
        assertEquals(1, a.cur);
        WebView child = a.tabs.get(1).wv;
        assertEquals(child, transport.getWebView());
        // onCloseWindow on the child's own chrome client removes that tab again.
        shadowOf(child).getWebChromeClient().onCloseWindow(child);
        App.idle();
        assertEquals(1, a.tabs.size());
    }

    @Test
    public void downloadsGoToTheManagerAndPdfsToAnotherApp() {
        WebView w = App.page(a, "https://example.com/");
        // A generic type keeps the name's own ending.
        shadowOf(w).getDownloadListener().onDownloadStart("https://files.example/report.zip", "UA/1", "",
                "application/octet-stream", 10);
        // The zip with a generic type is queued once with DownloadManager, and the toast names the
        // file from the last path segment.
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("Downloading report.zip", ShadowToast.getTextOfLatestToast());

        // The same generic type on a pdf name opens in another app as application/pdf, so the file
        // ending decides over the stated type.
        shadowOf(w).getDownloadListener().onDownloadStart("https://files.example/manual.pdf", "UA/1", "",
                "application/octet-stream", 10);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // checkActivities(true) makes Robolectric refuse intents that no activity resolves, so the
        // pdf intent fails and the fallback toast shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(w).getDownloadListener().onDownloadStart("https://example.com/d.pdf", "UA/1", "",
                "application/pdf", 10);
        assertEquals("No app can show PDF files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageToolsChangeThisTab() {
        WebView w = App.page(a, "https://example.com/");
        App.menu(a);
        // Desktop mode is kept per tab: it sets the tab's flag and a wide viewport, then reloads
        // once so the page is fetched again.
        App.pick("Desktop site for this tab");
        assertTrue(a.tabs.get(0).desktop);
        assertTrue(w.getSettings().getUseWideViewPort());
        assertEquals(1, shadowOf(w).getReloadInvocations());

        App.menu(a);
        // Freezing runs a script in the page; the test checks only that the last script sets the
        // on flag to true, and to false after thawing.
        App.pick("Freeze this tab");
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("z.on=true"));
        assertEquals("This tab is frozen.", ShadowToast.getTextOfLatestToast());
        App.menu(a);
        App.pick("Thaw this tab");
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("z.on=false"));

        App.menu(a);
        App.pick("Copy link");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/", cm.getPrimaryClip().getItemAt(0).getText().toString());
        App.menu(a);
        App.pick("Share link");
        // Share goes through a chooser, so the link is read from the intent wrapped inside it
        // under EXTRA_TEXT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("https://example.com/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT));

        // Smart freeze: pages freeze once loaded while the setting is on.
        a.d.freeze = true;
        // With the freeze setting on, loading a new page on the tab runs the freeze script without
        // any menu choice.
        App.page(a, "https://example.com/next");
        assertTrue(shadowOf(a.tabs.get(0).wv).getLastEvaluatedJavascript().contains("z.on=true"));
    }

    @Test
    public void fullScreenAndFileChooserComeBack() {
        WebView w = App.page(a, "https://example.com/");
        // One-element arrays let the lambdas record what they receive, since captured locals must
        // be effectively final.
        boolean[] hidden = {false};
        View video = new View(a);
        // The custom view is placed in a visible container; the back key then calls the hide
        // callback and detaches the view.
        shadowOf(w).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, ((View) video.getParent()).getVisibility());
        a.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());

        Uri[][] got = {null};
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // The params hand back a prepared intent from createIntent; the activity starts it and
        // must route its result to the callback.
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, cb, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return pick; }
        });
        Intent started = shadowOf(a).getNextStartedActivity();
        Uri file = Uri.parse("content://files/1");
        // An OK result with a single data URI reaches the callback as a one-element array.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, got[0][0]);
    }

    @Test
    public void backKeyClosesWhatIsOpenBeforeGoingBack() {
        WebView w = App.page(a, "https://example.com/");
        shadowOf(w).setCanGoBack(true);
        // The bookmarks panel opens first and settings second; the back key closes them in
        // reverse, settings first and the panel next.
        App.tap(a, "★");
        a.showSettings(true);
        a.onBackPressed();
        assertTrue(App.screen(a).contains("Bookmark this page"));
        assertFalse(App.screen(a).contains("Search engine"));
        a.onBackPressed();
        assertFalse(App.screen(a).contains("Bookmark this page"));
        // With the bar focused and edited, back puts the page address back into the bar instead of
        // navigating, so goBack is still unused.
        App.bar(a).requestFocus();
        App.bar(a).setText("weather");
        a.onBackPressed();
        assertEquals("https://example.com/", App.bar(a).getText().toString());
        assertEquals(0, shadowOf(w).getGoBackInvocations());
        // Only when nothing is open and the bar is not being edited does back reach the WebView.
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
    }

    /**
     * Builds a main-frame GET request with a user gesture for the given URL, which is all
     * shouldOverrideUrlLoading reads in these tests.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
