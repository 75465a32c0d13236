package app.evsavan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The start: the address bar, the current profile's tabs, the panels and settings. */
public class MainActivity extends Activity implements WebTab.Host {

    /** Live WebViews kept; beyond this the least recently shown background tab is freed. */
    static final int LIVE = 4;
    static final int HISTORY = 500;
    private static final int FILE_REQUEST = 7;

    Data d;
    final List<WebTab> tabs = new ArrayList<>();
    int cur;

    private FixedCursorEditText bar;
    private TextView tabsButton;
    private ProgressBar progress;
    private FrameLayout page;
    private FrameLayout side;
    private LinearLayout sugg;
    private FrameLayout full;
    private StartPage start;
    private TabsPanel tabsPanel;
    private BookmarksPanel bookmarksPanel;
    private SettingsScreen settings;
    private View panel;
    private boolean tablet;
    /** True while the app itself sets the bar's text, so no suggestions show. */
    private boolean settingBar;
    private View fullView;
    private WebChromeClient.CustomViewCallback fullCb;
    private ValueCallback<Uri[]> fileCb;
    /** Tabs whose page is frozen now. */
    private final Set<WebTab> frozen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Runnable quietSync = () -> syncNow(true);

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        UpdateCheck.SMALL_ICON = R.drawable.ic_bell;
        d = Store.data(this);
        loadTabs();
        build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (SyncRunner.configured(d) && d.autoSync) syncNow(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        keepTabs();
        Store.save(this);
    }

    /** The current profile's tab states, the same list that the file keeps. */
    private List<Data.TabState> states() {
        String pid = d.current().id;
        List<Data.TabState> s = d.tabs.get(pid);
        if (s == null) d.tabs.put(pid, s = new ArrayList<>());
        return s;
    }

    private void loadTabs() {
        for (WebTab t : tabs) t.destroy();
        tabs.clear();
        List<Data.TabState> s = states();
        if (s.isEmpty()) s.add(new Data.TabState());
        for (Data.TabState st : s) tabs.add(new WebTab(this, st, d.current().id, d.desktop));
        Integer i = d.tabIndex.get(d.current().id);
        cur = i == null ? 0 : Math.max(0, Math.min(tabs.size() - 1, i));
    }

    private WebTab tab() {
        return tabs.get(cur);
    }

    // ---- layout --------------------------------------------------------

    /** Builds the whole layout anew, for the screen mode in d.screen. */
    void build() {
        tablet = d.screen.equals("tablet") || (d.screen.equals("auto")
                && getResources().getConfiguration().smallestScreenWidthDp >= 600);
        Ui.scale = tablet ? 1.25f : 1f;
        for (WebTab t : tabs) if (t.wv != null && t.wv.getParent() instanceof ViewGroup)
            ((ViewGroup) t.wv.getParent()).removeView(t.wv);
        panel = null;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Takes the focus that the bar gives up, so the bar can show the page's address again.
        root.setFocusableInTouchMode(true);
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        root.addView(main, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 4));
        bar = Dlg.field(this, getString(R.string.sc_address), "", true);
        bar.setImeOptions(EditorInfo.IME_ACTION_GO);
        bar.setSelectAllOnFocus(true);
        bar.setOnEditorActionListener((v, id, ev) -> {
            go(bar.getText().toString());
            return true;
        });
        bar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) { }
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
                if (!settingBar) suggest(s.toString());
            }
            @Override public void afterTextChanged(Editable e) { }
        });
        top.addView(bar, Ui.lp(0, WRAP_CONTENT, 1));
        tabsButton = Ui.text(this, "", 15, Ui.TEXT, true);
        tabsButton.setGravity(Gravity.CENTER);
        Ui.pressable(tabsButton, Color.TRANSPARENT, 22, this);
        tabsButton.setOnClickListener(v -> showPanel(tabsPanel));
        top.addView(tabsButton, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44), 0));
        TextView star = Ui.text(this, "★", 20, Ui.TEXT, true);
        star.setGravity(Gravity.CENTER);
        Ui.pressable(star, Color.TRANSPARENT, 22, this);
        star.setOnClickListener(v -> showPanel(bookmarksPanel));
        top.addView(star, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 44), 0));
        View menu = Ui.iconButton(this, R.drawable.ic_settings, 22, v -> menu());
        menu.setContentDescription(getString(R.string.settings));
        top.addView(menu, Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        main.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        main.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpFixed(this, 3)));

        LinearLayout body = new LinearLayout(this);
        page = new FrameLayout(this);
        body.addView(page, Ui.lp(0, MATCH_PARENT, 1));
        side = new FrameLayout(this);
        side.setVisibility(View.GONE);
        // Tablet: the open panel stands beside the page; phone: over it.
        if (tablet) body.addView(side, Ui.lp(Ui.dp(this, 340), MATCH_PARENT, 0));
        main.addView(body, Ui.lp(MATCH_PARENT, 0, 1));

        sugg = new LinearLayout(this);
        sugg.setOrientation(LinearLayout.VERTICAL);
        sugg.setBackgroundColor(Ui.CARD);
        sugg.setVisibility(View.GONE);

        start = new StartPage(this);
        tabsPanel = new TabsPanel(this);
        bookmarksPanel = new BookmarksPanel(this);
        settings = new SettingsScreen(this);
        settings.setVisibility(View.GONE);
        root.addView(settings, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        full = new FrameLayout(this);
        full.setBackgroundColor(Color.BLACK);
        full.setVisibility(View.GONE);
        root.addView(full, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        showTab();
    }

    /** Puts the current tab in the page: its WebView, or the start page while it is blank. */
    private void showTab() {
        WebTab t = tab();
        t.used = System.currentTimeMillis();
        page.removeAllViews();
        if (t.blank()) {
            start.refresh();
            page.addView(start);
        } else {
            WebView w = t.ensure();
            if (!t.loaded) t.load(t.st.url);
            if (w.getParent() instanceof ViewGroup) ((ViewGroup) w.getParent()).removeView(w);
            page.addView(w);
        }
        if (!tablet) page.addView(side);
        page.addView(sugg, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        freeOld();
        d.tabIndex.put(d.current().id, cur);
        tabChanged(t);
    }

    /** Beyond LIVE WebViews, the least recently shown background tab is freed. */
    private void freeOld() {
        while (true) {
            WebTab old = null;
            int live = 0;
            for (WebTab t : tabs) {
                if (t.wv == null) continue;
                live++;
                if (t != tab() && (old == null || t.used < old.used)) old = t;
            }
            if (live <= LIVE || old == null) return;
            old.destroy();
        }
    }

    // ---- address bar ---------------------------------------------------

    private void go(String text) {
        String url = Addr.resolve(text, d);
        if (url.isEmpty()) return;
        openInThis(url);
    }

    private void suggest(String q) {
        sugg.removeAllViews();
        if (!bar.hasFocus() || q.trim().isEmpty()) {
            sugg.setVisibility(View.GONE);
            return;
        }
        String search = Addr.searchUrl(d.search, q.trim());
        String resolved = Addr.resolve(q, d);
        if (!resolved.equals(search)) suggRow(getString(R.string.open_row, resolved), resolved);
        for (Addr.Item it : Addr.suggest(d, q, 8))
            suggRow((it.type == Addr.KEYWORD ? "⌨  " : it.type == Addr.BOOKMARK ? "★  " : "🕘  ")
                    + it.title, it.url);
        suggRow("🔍  " + getString(R.string.search_for, q.trim()), search);
        sugg.setVisibility(View.VISIBLE);
    }

    private void suggRow(String label, String url) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        Ui.pressable(row, Ui.CARD, 0, this);
        TextView t = Ui.text(this, label, 15, Ui.TEXT, false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(t);
        row.addView(Ui.note(this, Addr.host(url)));
        row.setOnClickListener(v -> openInThis(url));
        sugg.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void hideSuggestions() {
        sugg.setVisibility(View.GONE);
        bar.clearFocus();
        tabChanged(tab());
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(bar.getWindowToken(), 0);
    }

    // ---- menu ----------------------------------------------------------

    private void menu() {
        WebTab t = tab();
        String url = t.url();
        boolean web = url.startsWith("http");
        List<String> items = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        items.add(getString(R.string.back));
        acts.add(() -> { if (t.wv != null && t.wv.canGoBack()) t.wv.goBack(); });
        items.add(getString(R.string.forward));
        acts.add(() -> { if (t.wv != null && t.wv.canGoForward()) t.wv.goForward(); });
        items.add(getString(R.string.reload));
        acts.add(t::reload);
        items.add(getString(R.string.new_blank_tab));
        acts.add(this::newBlankTab);
        items.add(getString(R.string.bm_add_this));
        acts.add(this::bookmarkThisPage);
        items.add(getString(R.string.tabs_title, tabs.size()));
        acts.add(() -> showPanel(tabsPanel));
        items.add(getString(R.string.bm_title));
        acts.add(() -> showPanel(bookmarksPanel));
        items.add(getString(R.string.settings));
        acts.add(() -> showSettings(true));
        items.add(getString(t.desktop ? R.string.desktop_off : R.string.desktop_on));
        acts.add(() -> t.setDesktop(!t.desktop));
        if (t.wv != null) {
            boolean on = frozen.contains(t);
            items.add(getString(on ? R.string.freeze_off : R.string.freeze_on));
            acts.add(() -> {
                Freeze.apply(t.wv, !on);
                if (on) frozen.remove(t); else frozen.add(t);
                toast(getString(on ? R.string.freeze_is_off : R.string.freeze_is_on));
            });
        }
        if (web) {
            items.add(getString(R.string.share_link));
            acts.add(() -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), getString(R.string.share_link))));
            items.add(getString(R.string.copy_link));
            acts.add(() -> { Dlg.copy(this, url); toast(getString(R.string.copied)); });
            items.add(getString(R.string.open_other_app));
            acts.add(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    toast(getString(R.string.no_app));
                }
            });
        }
        Dlg.choose(this, getString(R.string.this_tab), items, i -> acts.get(i).run());
    }

    // ---- tabs ----------------------------------------------------------

    void chooseTab(int i) {
        cur = i;
        showTab();
        if (d.closePanels) closePanels();
    }

    private WebTab addTab(int at, Data.TabState s) {
        WebTab t = new WebTab(this, s, d.current().id, d.desktop);
        tabs.add(at, t);
        states().add(at, s);
        Store.touch(this);
        return t;
    }

    void newBlankTab() {
        addTab(tabs.size(), new Data.TabState());
        chooseTab(tabs.size() - 1);
    }

    /** Closing the last tab leaves one blank tab. */
    void closeTabAt(int i) {
        drop(i);
        if (tabs.isEmpty()) addTab(0, new Data.TabState());
        if (cur > i || cur >= tabs.size()) cur = Math.max(0, cur - 1);
        Store.touch(this);
        showTab();
    }

    /** Closes every tab but keep; pinned tabs stay. */
    void closeOthers(int keep) {
        WebTab kept = tabs.get(keep);
        for (int i = tabs.size() - 1; i >= 0; i--) {
            WebTab t = tabs.get(i);
            if (t != kept && !t.st.pinned) drop(i);
        }
        cur = tabs.indexOf(kept);
        Store.touch(this);
        showTab();
    }

    /** Takes the tab out of the list and the file, and frees its WebView. */
    private void drop(int i) {
        WebTab t = tabs.remove(i);
        states().remove(t.st);
        frozen.remove(t);
        t.destroy();
    }

    void tabMenu(int i) {
        WebTab t = tabs.get(i);
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.tab_close));
        items.add(getString(R.string.tab_duplicate));
        items.add(getString(t.st.pinned ? R.string.tab_unpin : R.string.tab_pin));
        Dlg.choose(this, tabTitle(t), items, k -> {
            if (k == 0) {
                closeTabAt(i);
                return;
            }
            if (k == 1) {
                Data.TabState s = new Data.TabState();
                s.url = t.url();
                s.title = t.st.title;
                addTab(i + 1, s);
                if (cur > i) cur++;
            } else {
                t.st.pinned = !t.st.pinned;
                Store.touch(this);
            }
            tabChanged(t);
        });
    }

    String tabTitle(WebTab t) {
        if (!t.st.title.isEmpty()) return t.st.title;
        String h = Addr.host(t.url());
        return h.isEmpty() ? getString(R.string.new_tab) : h;
    }

    // ---- panels --------------------------------------------------------

    private void showPanel(View p) {
        boolean again = panel == p;
        closePanels();
        if (again) return;
        panel = p;
        if (p == tabsPanel) tabsPanel.refresh();
        else bookmarksPanel.refresh();
        side.addView(p, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        side.setVisibility(View.VISIBLE);
    }

    void closePanels() {
        side.removeAllViews();
        side.setVisibility(View.GONE);
        panel = null;
    }

    void showSettings(boolean on) {
        settings.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) settings.refresh(); else refreshAll();
    }

    void openInThis(String url) {
        hideSuggestions();
        tab().load(url);
        frozen.remove(tab());
        showTab();
    }

    void openFromPanel(String url) {
        openInThis(url);
        if (d.closePanels) closePanels();
    }

    void openNewFromPanel(String url) {
        addTab(tabs.size(), new Data.TabState());
        cur = tabs.size() - 1;
        openFromPanel(url);
    }

    /** Saves the page under a folder the user picks, unless there is none or it is there already. */
    void bookmarkThisPage() {
        String url = tab().url();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            toast(getString(R.string.bm_nothing));
            return;
        }
        Data.Profile p = d.current();
        List<String[]> all = new ArrayList<>();
        Data.flatten(p.bar, "", all);
        Data.flatten(p.menu, "", all);
        for (String[] e : all)
            if (e[1].equals(url)) {
                toast(getString(R.string.bm_have));
                return;
            }
        String title = tab().st.title;
        Dlg.pickFolder(this, p, list -> {
            list.add(Data.Node.link(title.isEmpty() ? url : title, url));
            bookmarksChanged();
            toast(getString(R.string.bm_saved));
        });
    }

    void bookmarksChanged() {
        Store.save(this);
        syncSoon();
        refreshAll();
    }

    /** The start page, the open panel and settings, from the model as it is now. */
    private void refreshAll() {
        if (tab().blank()) start.refresh();
        if (panel == tabsPanel) tabsPanel.refresh();
        if (panel == bookmarksPanel) bookmarksPanel.refresh();
        if (settings.getVisibility() == View.VISIBLE) settings.refresh();
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // ---- profiles ------------------------------------------------------

    void pickProfile() {
        List<String> names = new ArrayList<>();
        for (Data.Profile p : d.profiles)
            names.add(Ui.badgeText(p) + "  " + p.name + (p == d.current() ? "  ✓" : ""));
        Dlg.choose(this, getString(R.string.profile_pick), names,
                i -> switchProfile(d.profiles.get(i).id));
    }

    /** Keeps the old profile's tabs and shows the new one's. */
    void switchProfile(String id) {
        if (id.equals(d.current().id) || d.profile(id) == null) return;
        keepTabs();
        d.currentId = id;
        loadTabs();
        Store.save(this);
        closePanels();
        showTab();
        refreshAll();
    }

    private void keepTabs() {
        for (WebTab t : tabs) t.keep();
        d.tabIndex.put(d.current().id, cur);
    }

    void createProfile(String name) {
        d.newProfile(name);
        Store.save(this);
        syncSoon();
        profilesChanged();
    }

    /** A deleted current profile gives way to the first; everything shown is refreshed. */
    void profilesChanged() {
        if (d.profile(d.currentId) == null && !d.profiles.isEmpty()) {
            d.currentId = d.profiles.get(0).id;
            loadTabs();
            showTab();
        } else {
            tabChanged(tab());
        }
        refreshAll();
    }

    // ---- sync ----------------------------------------------------------

    void syncNow(boolean quiet) {
        SyncRunner.run(this, (ok, message, changed) -> {
            if (!quiet) toast(message);
            if (isDestroyed()) return;
            if (changed) profilesChanged();
            else refreshAll();
        });
    }

    /** A quiet sync shortly after a change, when sync is set up and auto sync is on. */
    void syncSoon() {
        if (!SyncRunner.configured(d) || !d.autoSync) return;
        Lib.MAIN.removeCallbacks(quietSync);
        Lib.MAIN.postDelayed(quietSync, 5000);
    }

    // ---- WebTab.Host ---------------------------------------------------

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public void tabChanged(WebTab t) {
        if (t == tab()) {
            if (!bar.hasFocus()) {
                settingBar = true;
                bar.setText(t.url());
                settingBar = false;
            }
            progress.setProgress(t.progress);
            progress.setVisibility(t.progress < 100 ? View.VISIBLE : View.INVISIBLE);
        }
        tabsButton.setText(String.valueOf(tabs.size()));
        if (panel == tabsPanel) tabsPanel.refresh();
    }

    /** Each finished page goes to the front of the history, once. */
    @Override
    public void pageDone(WebTab t) {
        if (d.freeze) frozen.add(t); else frozen.remove(t);
        tabChanged(t);
        String url = t.url();
        if (!url.startsWith("http")) return;
        for (int i = d.history.size() - 1; i >= 0; i--)
            if (d.history.get(i).url.equals(url)) d.history.remove(i);
        Data.Visit v = new Data.Visit();
        v.url = url;
        v.title = t.st.title;
        d.history.add(0, v);
        while (d.history.size() > HISTORY) d.history.remove(d.history.size() - 1);
        Store.touch(this);
    }

    @Override
    public WebTab newPopup(WebTab parent) {
        int at = tabs.indexOf(parent) + 1;
        return addTab(at, new Data.TabState());
    }

    @Override
    public void showPopup(WebTab t) {
        int i = tabs.indexOf(t);
        if (i >= 0) chooseTab(i);
    }

    @Override
    public void closeTab(WebTab t) {
        int i = tabs.indexOf(t);
        if (i >= 0) closeTabAt(i);
    }

    @Override
    public boolean freezeWanted(String url) {
        return d.freeze;
    }

    @Override
    public void fullscreen(View v, WebChromeClient.CustomViewCallback cb) {
        if (fullView != null) {
            cb.onCustomViewHidden();
            return;
        }
        fullView = v;
        fullCb = cb;
        full.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        full.setVisibility(View.VISIBLE);
    }

    @Override
    public void fullscreenEnd() {
        if (fullView == null) return;
        full.removeAllViews();
        full.setVisibility(View.GONE);
        WebChromeClient.CustomViewCallback cb = fullCb;
        fullView = null;
        fullCb = null;
        cb.onCustomViewHidden();
    }

    @Override
    public void chooseFile(Intent i, ValueCallback<Uri[]> cb) {
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        try {
            startActivityForResult(i, FILE_REQUEST);
        } catch (Exception e) {
            fileCb = null;
            cb.onReceiveValue(null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != FILE_REQUEST || fileCb == null) return;
        Uri[] got = null;
        if (result == RESULT_OK && data != null && data.getClipData() != null) {
            got = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < got.length; i++) got[i] = data.getClipData().getItemAt(i).getUri();
        } else if (result == RESULT_OK && data != null && data.getData() != null) {
            got = new Uri[]{data.getData()};
        }
        fileCb.onReceiveValue(got);
        fileCb = null;
    }

    /** A PDF is offered to another app; anything else goes to the system's download manager. */
    @Override
    public void download(String url, String ua, String cd, String mime) {
        // A generic type would swap the name's own ending for .bin.
        String name = URLUtil.guessFileName(url, cd,
                "application/octet-stream".equals(mime) ? null : mime);
        if ("application/pdf".equals(mime) || name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            toast(getString(R.string.pdf_open_other));
            try {
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(url), "application/pdf"));
            } catch (ActivityNotFoundException e) {
                toast(getString(R.string.pdf_no_viewer));
            } catch (Exception e) {
                toast(getString(R.string.pdf_open_failed));
            }
            return;
        }
        try {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            r.addRequestHeader("User-Agent", ua);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) r.addRequestHeader("Cookie", cookies);
            r.setMimeType(mime);
            r.setTitle(name);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            toast(getString(R.string.downloading, name));
        } catch (Exception e) {
            toast(getString(R.string.download_failed));
        }
    }

    // ---- back key ------------------------------------------------------

    /** Ends full screen, closes settings, panels or suggestions, else goes back in the page. */
    @Override
    public void onBackPressed() {
        WebTab t = tab();
        if (fullView != null) fullscreenEnd();
        else if (settings.getVisibility() == View.VISIBLE) showSettings(false);
        else if (panel != null) closePanels();
        else if (sugg.getVisibility() == View.VISIBLE) hideSuggestions();
        else if (t.wv != null && t.wv.canGoBack()) t.wv.goBack();
        else super.onBackPressed();
    }
}
