/*
 * Wraps one browser tab around a WebView that is built only when first needed and can be torn down
 * while the tab's saved URL and title in st survive. ensure() creates and configures the view and
 * attaches the inner Client and Chrome callbacks. load, reload and setDesktop work through
 * ensure() or the existing view. The callbacks keep st.url, st.title and progress current and
 * report each change through Host, which the owning Activity implements. Links that are not
 * ordinary web pages go through handleUrl and openInChatApp to other apps, and new windows become
 * tabs obtained from Host.newPopup.
 */
package app.evsavan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

/** One tab = one lazily created WebView in the profile given by profileId;
 *  the WebView can be destroyed while the tab's URL and title are kept. */
final class WebTab {

    /** Callbacks up to the Activity. */
    interface Host {
        Activity activity();
        void tabChanged(WebTab t);                 // chrome updates (title/progress)
        void pageDone(WebTab t);                   // page finished loading
        void showPopup(WebTab t);                  // open new window (target=_blank)
        void closeTab(WebTab t);                   // script window.close or handed-off popup
        /**
         * Asked once for every finished page; true makes the tab call Freeze.apply on that
         * WebView.
         */
        boolean freezeWanted(String url);          // smart freeze verdict
        void fullscreen(android.view.View v, WebChromeClient.CustomViewCallback cb);
        void fullscreenEnd();
        void chooseFile(Intent i, ValueCallback<Uri[]> cb);
        void download(String url, String ua, String cd, String mime);
        /**
         * onCreateWindow calls ensure() on the returned tab right away, so it must not return
         * null.
         */
        WebTab newPopup(WebTab parent);
    }

    /**
     * Holds the URL and title that outlive the WebView; navigation callbacks and keep() write to
     * it.
     */
    final Data.TabState st;
    final String profileId;
    WebView wv;                 // null = frozen / blank
    /**
     * ensure() alone leaves this false, so reload() on a rebuilt view goes through load(st.url)
     * instead of reloading an empty view.
     */
    boolean loaded;             // loaded into the current WebView (lazy)
    boolean desktop;
    boolean popup;              // opened via a script-created window
    /**
     * Runs 0 to 100, with 100 meaning idle; destroy() sets it back to 100.
     */
    int progress = 100;
    long used;

    private final Host host;
    /** Phone user agent captured at ensure() time, before any desktop
     *  override is applied. */
    private String phoneUa = "";

    WebTab(Host h, Data.TabState s, String profileId, boolean desktop) {
        this.host = h; this.st = s; this.profileId = profileId; this.desktop = desktop;
    }

    /**
     * A frozen tab that still has a saved URL is not blank.
     */
    boolean blank() { return wv == null && st.url.isEmpty(); }
    /**
     * Prefers the live view's URL and falls back to st.url when there is no view, no URL yet or
     * only about:blank, as with a freshly ensured view before its first load.
     */
    String url() {
        String u = wv == null ? null : wv.getUrl();
        return (u == null || u.isEmpty() || u.equals("about:blank")) ? st.url : u;
    }

    /** False when multi-profile support is missing or the check itself fails. */
    static boolean profilesWork() {
        // Catching Throwable means any error from the check, not just an exception, reads as
        // unsupported.
        try { return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE); }
        catch (Throwable e) { return false; }
    }
    /** WebView profile name for a browser profile id. */
    static String profileName(String tabProfileId) { return "wb_" + tabProfileId; }

    /** Build the WebView on first use. */
    WebView ensure() {
        // Returns the existing view, so settings and clients are applied once per view.
        if (wv != null) return wv;
        Activity a = host.activity();
        WebView w = new WebView(a);
        // The profile is set right after construction, before any settings or loads; if that
        // fails, the view stays in the default profile.
        try { if (profilesWork()) WebViewCompat.setProfile(w, profileName(profileId)); } catch (Throwable ignored) {}
        // White page background.
        w.setBackgroundColor(Color.WHITE);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Together with the next line, this sends window.open and target=_blank to onCreateWindow
        // instead of navigating this view.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Read before applyDesktop runs, so it is the WebView's own phone user agent and never a
        // desktop override.
        phoneUa = s.getUserAgentString();
        try { android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(w, true); } catch (Throwable ignored) {}
        applyDesktop(w);
        w.setWebViewClient(new Client());
        w.setWebChromeClient(new Chrome());
        // The content length is dropped; the host gets only URL, user agent, disposition and MIME
        // type.
        w.setDownloadListener((url, ua, cd, mime, len) -> host.download(url, ua, cd, mime));
        wv = w;
        return w;
    }

    /** Desktop user agent derived from the captured phone UA: swap the
     *  Android platform token and drop "Mobile"; a fixed desktop UA when
     *  none was captured. */
    static String desktopUa(String phone) {
        if (phone == null || phone.isEmpty())
            return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36"
                    + " (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
        // For example, "Mozilla/5.0 (Linux; Android X; K) ... Mobile Safari/537.36" becomes
        // "Mozilla/5.0 (X11; Linux x86_64) ... Safari/537.36".
        return phone.replaceAll("\\(Linux; Android [^)]*\\)", "(X11; Linux x86_64)")
                    .replace(" Mobile", "");
    }

    private void applyDesktop(WebView w) {
        WebSettings s = w.getSettings();
        // null → WebView default user agent
        s.setUserAgentString(desktop ? desktopUa(phoneUa) : null);
        // Desktop mode turns on a wide viewport and overview mode so pages lay out at desktop
        // width, zoomed out to fit; phone mode turns both off.
        s.setUseWideViewPort(desktop);
        s.setLoadWithOverviewMode(desktop);
    }

    void setDesktop(boolean d) {
        desktop = d;
        if (wv == null) return;   // applied on next ensure()
        applyDesktop(wv);
        // The reload makes the new user agent and viewport take effect on the current page.
        wv.reload();
    }

    void load(String url) {
        WebView w = ensure();
        // Set before loadUrl so that reload() reloads in place from now on.
        loaded = true;
        // The requested URL is saved at once; the callbacks later replace it with the URL actually
        // reached after redirects.
        st.url = url;
        w.loadUrl(url);
    }

    /**
     * A live, loaded view reloads in place; otherwise the tab is rebuilt through load(st.url), and
     * nothing happens when no URL is saved.
     */
    void reload() { if (wv != null && loaded) wv.reload(); else if (!st.url.isEmpty()) load(st.url); }

    /** Free the WebView, keep the tab's URL and title. */
    void destroy() {
        if (wv == null) return;
        // keep() runs first, while the view can still report its URL and title.
        keep();
        wv.stopLoading();
        // The view is detached from its parent before destroy() so no layout keeps a dead view.
        if (wv.getParent() instanceof android.view.ViewGroup)
            ((android.view.ViewGroup) wv.getParent()).removeView(wv);
        wv.destroy();
        wv = null;
        loaded = false;
        progress = 100;
    }

    void keep() {
        if (wv == null) return;
        String u = wv.getUrl();
        // Only http(s) URLs are kept, so about:blank or data pages never replace the saved URL.
        if (u != null && u.startsWith("http")) st.url = u;
        String t = wv.getTitle();
        if (t != null && !t.isEmpty()) st.title = t;
    }

    // ── external schemes + chat/auth deep links → chat apps ──

    /** Opens chat, BankID and Swish links in the matching app, trying each
     *  known package in turn; false if none of them handled the link. */
    private boolean openInChatApp(String url) {
        Uri u = Uri.parse(url);
        // Lower-casing with the ROOT locale makes host matching case-insensitive and independent
        // of the device language; the path is compared as it is.
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase(java.util.Locale.ROOT);
        String p = u.getPath() == null ? "" : u.getPath();
        String[] pkgs = null;
        if (h.equals("m.me") || (h.endsWith("messenger.com") && p.startsWith("/t/")))
            pkgs = new String[]{"com.facebook.orca", "com.facebook.mlite"};
        else if (h.equals("wa.me") || h.equals("wa.link") || h.equals("chat.whatsapp.com")
                || (h.endsWith("whatsapp.com") && p.startsWith("/send")))
            pkgs = new String[]{"com.whatsapp", "com.whatsapp.w4b"};
        else if (h.equals("t.me") || h.equals("telegram.me"))
            pkgs = new String[]{"org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram"};
        else if (h.equals("signal.me") || h.equals("signal.group"))
            pkgs = new String[]{"org.thoughtcrime.securesms"};
        else if (h.equals("app.bankid.com"))
            pkgs = new String[]{"com.bankid.bus"};
        else if (h.equals("app.swish.nu"))
            pkgs = new String[]{"se.bankgirot.swish"};
        if (pkgs == null) return false;
        Activity a = host.activity();
        for (String pkg : pkgs) {
            try {
                // setPackage pins each candidate; an app that is not installed throws, the catch
                // moves on, and the first app that starts ends the loop with true.
                Intent i = new Intent(Intent.ACTION_VIEW, u).setPackage(pkg);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                a.startActivity(i);
                return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Returns true when the WebView must not load the URL itself. http(s) stays in the tab unless
     * a chat app takes it, about: and javascript: stay too, and file, content and data URLs are
     * blocked. Every other scheme goes to another app and is never loaded here, even when no app
     * can open it.
     */
    private boolean handleUrl(String url) {
        // A request without a URL is blocked.
        if (url == null) return true;
        String low = url.toLowerCase(java.util.Locale.ROOT);
        if (low.startsWith("http://") || low.startsWith("https://")) return openInChatApp(url);
        if (low.startsWith("about:") || low.startsWith("javascript:")) return false;
        if (low.startsWith("file:") || low.startsWith("content:") || low.startsWith("data:")) return true;
        Activity a = host.activity();
        try {
            if (low.startsWith("intent:")) {
                Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // With component and selector cleared, only action, data and categories decide
                // which app opens, never a class named by the page.
                i.setComponent(null);
                i.setSelector(null);
                // The fallback is read before starting the activity because it is only needed if
                // no app takes the intent.
                String fb = i.getStringExtra("browser_fallback_url");
                try {
                    a.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // not installed → fallback stays in the browser
                    if (fb != null && fb.startsWith("http") && wv != null) wv.loadUrl(fb);
                }
                // Still true after a fallback, because the fallback is loaded by a fresh loadUrl,
                // not by the intercepted request.
                return true;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            a.startActivity(i);
        } catch (Exception ignored) {}
        // Errors from parseUri or startActivity are swallowed and the URL is still consumed, so an
        // unhandled scheme does nothing.
        return true;
    }

    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            return handleUrl(r.getUrl() == null ? null : r.getUrl().toString());
        }
        @Override
        public void onPageStarted(WebView v, String url, android.graphics.Bitmap fav) {
            // Popup navigating to a chat/auth link → hand off to the app
            // and close the throwaway tab.
            if (popup && url != null && url.startsWith("http") && openInChatApp(url)) {
                // Loading stops before the tab is closed so the popup fetches nothing more.
                v.stopLoading();
                host.closeTab(WebTab.this);
                return;
            }
            if (url != null && url.startsWith("http")) st.url = url;
            // Progress drops below 100 so the tab no longer counts as idle until onProgressChanged
            // or onPageFinished.
            progress = 5;
            host.tabChanged(WebTab.this);
        }
        @Override
        public void onPageFinished(WebView v, String url) {
            if (url != null && url.startsWith("http")) st.url = url;
            String t = v.getTitle();
            // A title equal to the URL is skipped, as with a page that has no title of its own.
            if (t != null && !t.isEmpty() && !t.equals(url)) st.title = t;
            progress = 100;
            if (url != null && host.freezeWanted(url)) Freeze.apply(v, true);
            // pageDone fires only after URL, title and progress are final for this page.
            host.pageDone(WebTab.this);
        }
        @Override
        public void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
            // SPA navigations (no onPageStarted/Finished)
            if (url != null && url.startsWith("http")) { st.url = url; host.tabChanged(WebTab.this); }
        }
    }

    private final class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView v, int p) {
            progress = p;
            host.tabChanged(WebTab.this);
        }
        @Override
        public void onReceivedTitle(WebView v, String t) {
            // Ignore empty titles and titles that just repeat the URL.
            if (t != null && !t.isEmpty() && v.getUrl() != null && !t.equals(v.getUrl())) {
                st.title = t;
                host.tabChanged(WebTab.this);
            }
        }
        @Override
        public boolean onCreateWindow(WebView v, boolean dialog, boolean userGesture, Message result) {
            // Only windows opened by a user gesture become tabs; returning false tells WebView no
            // window was created, so script-only popups are dropped.
            if (!userGesture || result == null || !(result.obj instanceof WebView.WebViewTransport)) return false;
            WebTab fresh = host.newPopup(WebTab.this);
            WebView child = fresh.ensure();
            ((WebView.WebViewTransport) result.obj).setWebView(child);
            // Set by hand because the child gets its page through the transport, not through
            // load().
            fresh.loaded = true;
            fresh.popup = true;  // chat/auth links → hand off + clean close
            // sendToTarget must follow setWebView; it hands the child over so the opener's
            // requested page loads in it.
            result.sendToTarget();
            host.showPopup(fresh);
            return true;
        }
        /**
         * Closes this tab, the one whose page called window.close.
         */
        @Override public void onCloseWindow(WebView w) { host.closeTab(WebTab.this); }

        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // If building the chooser intent fails, the callback still gets null, so the page's
            // file input is released and can be used again.
            try { host.chooseFile(p.createIntent(), cb); return true; }
            catch (Exception e) { cb.onReceiveValue(null); return true; }
        }

        @Override
        public void onShowCustomView(android.view.View view, CustomViewCallback cb) {
            host.fullscreen(view, cb);
        }
        @Override public void onHideCustomView() { host.fullscreenEnd(); }

        @Override
        public void onPermissionRequest(PermissionRequest r) { r.deny(); } // all site permission requests denied
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
            // Location is denied and the answer is not retained, so every later request from the
            // origin is asked and denied again.
            cb.invoke(origin, false, false);
        }
    }
}
