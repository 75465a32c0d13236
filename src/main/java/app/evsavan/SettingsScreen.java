/*
 * Builds the settings overlay: a header with a back button above a scrolling column that refresh()
 * empties and rebuilds from the activity's shared Data every time it runs. The constructor creates
 * only that fixed frame and adds nothing to the column, so the screen stays blank below the header
 * until refresh() is called. Most controls follow one pattern: change a field on activity.d,
 * persist it with Store.save, sometimes schedule a sync, then call refresh() so chips and lists
 * show the new state. Larger edits go through Dlg dialogs whose callbacks end in that same
 * pattern.
 */
package app.evsavan;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** The settings screen as an overlay - everything lives in one place. */
final class SettingsScreen extends LinearLayout {

    /**
     * Owning activity: supplies the context, strings, the shared Data object d and the actions the
     * buttons trigger.
     */
    private final MainActivity activity;
    /**
     * Scrolled column that refresh() clears and refills; every section builder and helper below
     * appends to it.
     */
    private final LinearLayout col;

    SettingsScreen(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        // A clickable root consumes touches, so taps on empty parts of the overlay don't fall
        // through to the views beneath it.
        setClickable(true);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 8), Ui.dp(activity, 8), 0);
        // The back arrow closes the overlay through activity.showSettings(false).
        head.addView(Ui.iconButton(activity, R.drawable.ic_back_arrow, 24,
                v -> activity.showSettings(false)), Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.text(activity, activity.getString(R.string.settings), 22, Ui.TEXT, true),
                Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The header takes its natural height at the top.
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(activity);
        col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), Ui.dp(activity, 32));
        sv.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll view fill whatever space the header leaves.
        addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Shared layout params for full-width rows: weight 0 and a gap of 8 in the top-margin slot, so
     * stacked controls don't touch.
     */
    private LinearLayout.LayoutParams gap() {
        return Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0);
    }

    /**
     * Appends a full-width button to the column with the standard gap.
     */
    private void btn(String label, int bg, int fg, View.OnClickListener c) {
        col.addView(Ui.button(activity, label, bg, fg, c), gap());
    }

    /** An on/off pair instead of a switch: two clear buttons. */
    private void onOff(boolean value, Consumer<Boolean> set) {
        // Both chips get weight 1 and a 3 inner margin, so they split the row evenly; only the one
        // matching value is drawn selected. A click hands the new value to set, which must do its
        // own saving, then rebuilds the screen so the selection moves.
        LinearLayout r = new LinearLayout(activity);
        r.addView(Ui.chip(activity, activity.getString(R.string.on), value,
                v -> { set.accept(true); refresh(); }), Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1, 0, 0, 3, 0));
        r.addView(Ui.chip(activity, activity.getString(R.string.off), !value,
                v -> { set.accept(false); refresh(); }), Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1, 3, 0, 0, 0));
        col.addView(r, gap());
    }

    void refresh() {
        // Everything is removed first, so repeated refreshes never stack duplicate sections; the
        // call order below is the on-screen order.
        col.removeAllViews();
        Data d = activity.d;

        syncSection(d);
        profileSection(d);
        shortcutSection(d);

        // ---- browser
        col.addView(Ui.heading(activity, activity.getString(R.string.set_browse)));

        col.addView(Ui.text(activity, activity.getString(R.string.set_search), 15, Ui.TEXT, false));
        LinearLayout se = new LinearLayout(activity);
        // ids and names are parallel: index i pairs the value stored in d.search with its label,
        // so both must keep the same length and order.
        String[] ids = {"google", "duckduckgo", "bing"};
        int[] names = {R.string.search_google, R.string.search_ddg, R.string.search_bing};
        for (int i = 0; i < ids.length; i++) {
            // Copied into a per-iteration local so each click lambda captures its own id.
            String id = ids[i];
            // If d.search matches none of the ids, no chip is selected. Margins are 0 on the outer
            // edges and 3 between neighbours, so for three chips the middle one gets 3 on both
            // sides.
            se.addView(Ui.chip(activity, activity.getString(names[i]), d.search.equals(id),
                    v -> { d.search = id; Store.save(activity); refresh(); }),
                    Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1,
                            i == 0 ? 0 : 3, 0, i == ids.length - 1 ? 0 : 3, 0));
        }
        col.addView(se, gap());

        // A top margin of 14 separates each option's title from the control above it.
        col.addView(Ui.text(activity, activity.getString(R.string.set_close_panels), 15, Ui.TEXT,
                false), Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 14, 0, 0));
        col.addView(Ui.note(activity, activity.getString(R.string.set_close_panels_note)));
        // The setter only writes and saves; onOff itself refreshes after calling it.
        onOff(d.closePanels, v -> { d.closePanels = v; Store.save(activity); });

        col.addView(Ui.text(activity, activity.getString(R.string.set_desktop), 15, Ui.TEXT,
                false), Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 14, 0, 0));
        col.addView(Ui.note(activity, activity.getString(R.string.set_desktop_note)));
        onOff(d.desktop, v -> { d.desktop = v; Store.save(activity); });

        col.addView(Ui.text(activity, activity.getString(R.string.set_freeze), 15, Ui.TEXT, false),
                Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 14, 0, 0));
        col.addView(Ui.note(activity, activity.getString(R.string.set_freeze_note)));
        onOff(d.freeze, v -> { d.freeze = v; Store.save(activity); });

        // Clearing history only empties d.history and saves; no refresh follows because nothing on
        // this screen shows the history.
        btn(activity.getString(R.string.clear_history), Ui.BTN, Ui.TEXT, v ->
                Dlg.confirm(activity, activity.getString(R.string.clear_history),
                        activity.getString(R.string.clear_history_q),
                        activity.getString(R.string.delete), () -> {
                    d.history.clear();
                    Store.save(activity);
                    activity.toast(activity.getString(R.string.cleared));
                }));
        // Cookie clearing changes nothing in Data, so there is no Store.save here.
        btn(activity.getString(R.string.clear_cookies), Ui.BTN, Ui.TEXT, v ->
                Dlg.confirm(activity, activity.getString(R.string.clear_cookies),
                        activity.getString(R.string.clear_cookies_q),
                        activity.getString(R.string.delete), () -> {
                    clearCookies(d);
                    activity.toast(activity.getString(R.string.cleared));
                }));
        // The extra note appears only when WebTab.profilesWork() is false, the same test
        // clearCookies uses to decide whether per-profile cookie stores exist.
        if (!WebTab.profilesWork()) {
            col.addView(Ui.note(activity, activity.getString(R.string.profiles_share_warn)),
                    Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        }

        // ---- screen
        col.addView(Ui.heading(activity, activity.getString(R.string.screen_title)));
        col.addView(Ui.note(activity, activity.getString(R.string.screen_note)));
        LinearLayout sc = new LinearLayout(activity);
        String[] vals = {"auto", "phone", "tablet"};
        int[] scn = {R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet};
        for (int i = 0; i < vals.length; i++) {
            String val = vals[i];
            // Unlike the other chips, a layout choice does not call refresh(): it saves, rebuilds
            // the activity with build(), then reopens this overlay on top with showSettings(true).
            sc.addView(Ui.chip(activity, activity.getString(scn[i]), d.screen.equals(val), v -> {
                d.screen = val; Store.save(activity);
                activity.build(); activity.showSettings(true); // restart behind it
            }), Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1,
                    i == 0 ? 0 : 3, 0, i == vals.length - 1 ? 0 : 3, 0));
        }
        col.addView(sc, gap());

        // ---- update
        col.addView(Ui.heading(activity, activity.getString(R.string.set_update_title)));
        col.addView(Ui.note(activity, activity.getString(R.string.set_update_note)));
        // Label joins UpdateCheck.label and the version line with a middle dot; it is computed
        // only when the screen is rebuilt.
        btn(UpdateCheck.label(activity) + " · " + UpdateCheck.versionLine(activity),
                Ui.BTN, Ui.TEXT, v -> UpdateCheck.status(activity));

        // ---- help
        col.addView(Ui.heading(activity, activity.getString(R.string.help_title)));
        LinearLayout hb = new LinearLayout(activity);
        // Three equal-weight buttons with 4 between neighbours and 0 on the outer edges.
        hb.addView(Ui.button(activity, activity.getString(R.string.help), Ui.BTN, Ui.TEXT,
                v -> helpDialog()), Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT,
                1, 0, 0, 4, 0));
        hb.addView(Ui.button(activity, activity.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                v -> License.show(activity)), Ui.lpMargin(activity, 0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 4, 0));
        hb.addView(Ui.button(activity, activity.getString(R.string.about), Ui.BTN, Ui.TEXT, v ->
                About.show(activity, "🌐", activity.getString(R.string.app_name),
                        UpdateCheck.versionLine(activity), activity.getString(R.string.about_tagline))),
                Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(hb, gap());
    }

    /**
     * Wraps the help text in a padded TextView inside a ScrollView so long text scrolls within the
     * dialog; the close button has no listener and just dismisses it.
     */
    private void helpDialog() {
        TextView t = Ui.text(activity, activity.getString(R.string.help_text), 14, Ui.TEXT, false);
        t.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), Ui.dp(activity, 8));
        ScrollView s = new ScrollView(activity);
        s.addView(t);
        new android.app.AlertDialog.Builder(activity,
                android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.help).setView(s)
                .setPositiveButton(R.string.close, null).show();
    }

    /** Cookies in the default store and in every profile - each their own. */
    private static void clearCookies(Data d) {
        // Each store is cleared in its own try, so a failure on the default store doesn't stop the
        // profile stores from being cleared; removeAllCookies gets no callback and flush pushes
        // the removal to persistent storage.
        try {
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
        } catch (Throwable ignored) {}
        try {
            // Profile stores are looked up by WebTab.profileName(p.id) and a missing one (null) is
            // skipped; one try covers the whole loop, so an exception stops it at that profile.
            if (WebTab.profilesWork()) {
                for (Data.Profile p : d.profiles) {
                    androidx.webkit.Profile pr = androidx.webkit.ProfileStore
                            .getInstance().getProfile(WebTab.profileName(p.id));
                    if (pr != null) pr.getCookieManager().removeAllCookies(null);
                }
            }
        } catch (Throwable ignored) {}
    }

    // ---- sync ----------------------------------------------------------

    private void syncSection(Data d) {
        // Sync section: status card, pairing-code button, manual entry, and, only when configured,
        // sync-now, auto-sync and forget.
        col.addView(Ui.heading(activity, activity.getString(R.string.set_sync)));
        col.addView(Ui.note(activity, activity.getString(R.string.set_sync_note)));
        boolean on = SyncRunner.configured(d);
        LinearLayout card = Ui.card(activity, Ui.CARD);
        // Status text and its colour (GOOD or WARN) both come from SyncRunner.configured(d).
        card.addView(Ui.text(activity, on
                ? activity.getString(R.string.sync_status_on, SyncRunner.serverLabel(d))
                : activity.getString(R.string.sync_status_off),
                15, on ? Ui.GOOD : Ui.WARN, true));
        // syncAt is treated as epoch milliseconds; 0 or less means no sync yet and the line is
        // left out. The time is formatted in short date and time style for the default locale.
        if (on && d.syncAt > 0) {
            card.addView(Ui.note(activity, activity.getString(R.string.sync_last,
                    java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,
                            java.text.DateFormat.SHORT).format(new java.util.Date(d.syncAt)))));
        }
        // syncMsg must be non-null; an empty message adds nothing.
        if (on && !d.syncMsg.isEmpty()) card.addView(Ui.note(activity, d.syncMsg));
        col.addView(card, gap());

        // The pasted text goes to applyCode, which validates it before connecting.
        btn(activity.getString(R.string.sync_paste_code), Ui.ACCENT, Color.BLACK,
                v -> Dlg.inputCode(activity, activity.getString(R.string.sync_code_title),
                        activity.getString(R.string.sync_code_hint), this::applyCode));
        if (on) {
            // The label reflects SyncRunner.running() only when the screen is built; the refresh
            // after syncNow(false) re-reads it right after the sync is started.
            btn(activity.getString(SyncRunner.running() ? R.string.sync_syncing : R.string.sync_now),
                    Ui.BTN, Ui.TEXT, v -> { activity.syncNow(false); refresh(); });
            col.addView(Ui.text(activity, activity.getString(R.string.sync_auto), 15, Ui.TEXT,
                    false), Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10, 0, 0));
            onOff(d.autoSync, v -> { d.autoSync = v; Store.save(activity); });
        }
        // The dialog is prefilled with the stored address but always starts with an empty key.
        btn(activity.getString(R.string.sync_enter_manual), Ui.BTN, Ui.TEXT, v ->
                Dlg.input2(activity, activity.getString(R.string.sync_enter_manual),
                        activity.getString(R.string.sync_address), d.syncUrl,
                        activity.getString(R.string.sync_key), "", (url, key) -> {
                    // Rejects an address Sync.validUrl refuses or a key shorter than 8 characters;
                    // for example a 7-character key shows the bad-code toast and nothing is
                    // stored.
                    if (!Sync.validUrl(url) || key.length() < 8) {
                        activity.toast(activity.getString(R.string.sync_code_bad)); return;
                    }
                    connect(url, key);
                }));
        if (on) btn(activity.getString(R.string.sync_forget), Ui.BTN, Ui.BAD, v ->
                Dlg.confirm(activity, activity.getString(R.string.sync_forget),
                        activity.getString(R.string.sync_forget_q),
                        activity.getString(R.string.sync_forget), () -> {
                    // Forgetting passes an empty address and key to SyncRunner.setServer, then
                    // saves and rebuilds.
                    SyncRunner.setServer(d, "", "");
                    Store.save(activity); refresh();
                }));
    }

    /**
     * Turns pasted pairing text into a connection; Pairing.parse returns null for text it cannot
     * read.
     */
    private void applyCode(String text) {
        Pairing.Code c = Pairing.parse(text);
        if (c == null) { activity.toast(activity.getString(R.string.sync_code_bad)); return; }
        // A code with an empty app field is accepted; one naming any app other than "evsavan" is
        // refused.
        if (!c.app.isEmpty() && !c.app.equals("evsavan")) {
            activity.toast(activity.getString(R.string.sync_code_other_app)); return;
        }
        connect(c.url, c.key);
    }

    /** Store the server and sync once, right away. */
    private void connect(String url, String key) {
        Data d = activity.d;
        // setServer runs only when the address or key actually differs, so re-entering the same
        // values leaves the server setup alone.
        if (!url.equals(d.syncUrl) || !key.equals(d.syncKey)) SyncRunner.setServer(d, url, key);
        // Every successful connect switches auto-sync on, even if it was off before.
        d.autoSync = true;
        // Saved and redrawn before the first sync starts, so the stored server survives even if
        // that sync fails.
        Store.save(activity);
        refresh();
        activity.syncNow(false);
    }

    // ---- profiles ------------------------------------------------------

    private void profileSection(Data d) {
        // One card per profile, then a button to create a new one.
        col.addView(Ui.heading(activity, activity.getString(R.string.set_profiles)));
        col.addView(Ui.note(activity, activity.getString(R.string.set_profiles_note)));
        // Walks a copy, so the loop is unaffected if the profile list changes while rows are being
        // built.
        for (Data.Profile p : new ArrayList<>(d.profiles)) {
            LinearLayout row = Ui.card(activity, Ui.CARD);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.badge(activity, p, 30),
                    Ui.lpMargin(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10, 0));
            LinearLayout mid = new LinearLayout(activity);
            mid.setOrientation(VERTICAL);
            mid.addView(Ui.text(activity, p.name, 15, Ui.TEXT, true));
            // The note names the profile's origin and appends a "current" marker when its id
            // matches d.current().id.
            mid.addView(Ui.note(activity, (p.phoneOrigin ? activity.getString(R.string.profile_phone)
                    : activity.getString(R.string.profile_pc))
                    + (p.id.equals(d.current().id) ? " · "
                    + activity.getString(R.string.profile_current) : "")));
            row.addView(mid, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Tapping a row opens the per-profile menu.
            row.setOnClickListener(v -> profileMenu(p));
            col.addView(row, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 4));
        }
        // Empty names are ignored; otherwise the activity creates the profile and the list is
        // rebuilt.
        btn(activity.getString(R.string.profile_new), Ui.BTN, Ui.TEXT, v ->
                Dlg.input(activity, activity.getString(R.string.profile_new),
                        activity.getString(R.string.name_hint), "",
                        s -> { if (!s.isEmpty()) { activity.createProfile(s); refresh(); } }));
    }

    /**
     * items and acts are parallel lists: the index Dlg.choose returns runs the Runnable at the
     * same position, so entries must be added to both together.
     */
    private void profileMenu(Data.Profile p) {
        Data d = activity.d;
        List<String> items = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        items.add(activity.getString(R.string.profile_use));
        // Use is always the first entry.
        acts.add(() -> { activity.switchProfile(p.id); refresh(); });
        // Only profiles that came from the phone can be renamed or deleted; the others get an info
        // entry instead.
        if (p.phoneOrigin) {
            items.add(activity.getString(R.string.rename));
            acts.add(() -> Dlg.input(activity, activity.getString(R.string.rename),
                    activity.getString(R.string.name_hint), p.name, s -> {
                        if (s.isEmpty()) return;
                        p.name = s;
                        // The badge is the name's first code point uppercased with the root
                        // locale, so "work" gives "W" and a leading emoji made of a surrogate pair
                        // stays whole.
                        p.badge = s.substring(0,
                                s.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
                        Store.save(activity); activity.syncSoon();
                        activity.profilesChanged(); refresh();
                    }));
            items.add(activity.getString(R.string.delete));
            acts.add(() -> {
                // With fewer than two profiles the delete is refused, so at least one profile
                // always remains.
                if (d.profiles.size() < 2) {
                    activity.toast(activity.getString(R.string.profile_last)); return;
                }
                Dlg.confirm(activity, p.name,
                        activity.getString(R.string.profile_delete_q, p.name),
                        activity.getString(R.string.delete), () -> {
                            d.profiles.remove(p);
                            // Removing the profile also drops its tab entries, which are keyed by
                            // profile id.
                            d.tabs.remove(p.id); d.tabIndex.remove(p.id);
                            Store.save(activity); activity.syncSoon();
                            activity.profilesChanged(); refresh();
                        });
            });
        } else {
            items.add(activity.getString(R.string.profile_pc_info));
            acts.add(() -> Dlg.message(activity, p.name,
                    activity.getString(R.string.profile_pc_note)));
        }
        Dlg.choose(activity, p.name, items, i -> acts.get(i).run());
    }

    // ---- shortcuts -----------------------------------------------------

    private void shortcutSection(Data d) {
        col.addView(Ui.heading(activity, activity.getString(R.string.set_shortcuts)));
        col.addView(Ui.note(activity, activity.getString(R.string.set_shortcuts_note)));

        // Iterates a copy of the entries, so deletions made from a row's menu don't disturb this
        // loop.
        for (Map.Entry<String, String> e : new ArrayList<>(d.keywords.entrySet())) {
            LinearLayout row = Ui.card(activity, Ui.CARD);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView k = Ui.text(activity, e.getKey(), 15, Ui.ACCENT, true);
            // Keywords get a fixed 70 dp column so the hosts line up.
            row.addView(k, Ui.lp(Ui.dp(activity, 70), ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            // Only the host of the address is shown, on one line, cut off with an ellipsis.
            TextView u = Ui.text(activity, Addr.host(e.getValue()), 14, Ui.TEXT, false);
            u.setSingleLine(true);
            u.setEllipsize(android.text.TextUtils.TruncateAt.END);
            row.addView(u, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The menu receives the keyword and address captured when the row was built.
            row.setOnClickListener(v -> shortcutMenu(e.getKey(), e.getValue()));
            col.addView(row, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 3, 0, 3));
        }
        btn(activity.getString(R.string.sc_add), Ui.BTN, Ui.TEXT, v -> editShortcut("", ""));
        btn(activity.getString(R.string.sc_examples), Ui.BTN, Ui.TEXT, v -> {
            String[][] ex = {
                    {"y", "https://www.youtube.com"},
                    {"fb", "https://www.facebook.com"},
                    {"g", "https://www.google.com"},
                    {"w", "https://en.wikipedia.org"},
                    {"imdb", "https://www.imdb.com"},
                    {"maps", "https://maps.google.com"},
            };
            // Adds only keywords not already present, so a user's own mapping for, say, "g" is
            // kept; the save, sync and refresh run even if nothing was added.
            for (String[] e : ex) if (!d.keywords.containsKey(e[0])) d.keywords.put(e[0], e[1]);
            changedShortcuts();
        });
    }

    private void shortcutMenu(String kw, String url) {
        List<String> items = new ArrayList<>();
        items.add(activity.getString(R.string.sc_edit));
        items.add(activity.getString(R.string.delete));
        // The title shows the keyword, an arrow and the target's host; choice 0 edits and any
        // other choice deletes.
        Dlg.choose(activity, kw + "  →  " + Addr.host(url), items, i -> {
            if (i == 0) editShortcut(kw, url);
            else { activity.d.keywords.remove(kw); changedShortcuts(); }
        });
    }

    /**
     * An empty kw means a new shortcut; otherwise it is the keyword being edited.
     */
    private void editShortcut(String kw, String url) {
        Dlg.input2(activity, activity.getString(R.string.sc_add),
                activity.getString(R.string.sc_keyword), kw,
                activity.getString(R.string.sc_address), url, (k, u) -> {
                    // Keywords are trimmed and lowercased with the root locale, so "Y " becomes
                    // "y".
                    String key = k.trim().toLowerCase(Locale.ROOT);
                    String addr = u.trim();
                    if (!addr.isEmpty() && !addr.contains("://")) addr = "https://" + addr;
                    // Rejects an empty keyword, one with a space or a trailing dot, or an address
                    // Sync.validUrl refuses.
                    if (key.isEmpty() || key.contains(" ") || key.endsWith(".")
                            || !Sync.validUrl(addr)) {
                        activity.toast(activity.getString(R.string.sc_bad)); return;
                    }
                    // A rename removes the old keyword first; put then overwrites any existing
                    // entry with the new keyword, so editing into a taken name replaces that other
                    // shortcut.
                    if (!kw.isEmpty() && !kw.equals(key)) activity.d.keywords.remove(kw);
                    activity.d.keywords.put(key, addr);
                    changedShortcuts();
                });
    }

    /**
     * Shared tail of every shortcut change: persist, schedule a sync, redraw.
     */
    private void changedShortcuts() {
        Store.save(activity);
        activity.syncSoon();
        refresh();
    }
}
