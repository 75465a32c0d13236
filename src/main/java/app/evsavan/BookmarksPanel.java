/*
 * Builds a side panel that shows the current profile's bookmark lists as tappable rows and lets
 * the user open, copy, rename, delete and create entries. Each change to a filter keystroke,
 * folder toggle or edit goes through refresh, which clears the list and rebuilds every row from
 * the profile's bar and menu lists. fill walks the tree recursively, expanding only folders held
 * in the open set, and emits rows through folderRow and linkRow. Menu actions mutate the node
 * lists in place, then call changed, which reports to the activity before redrawing.
 */
package app.evsavan;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Browse-and-manage view of the bookmark tree: tap to open, long-press for
 *  rename / delete, filter box, inline folder creation. */
final class BookmarksPanel extends LinearLayout {

    private final MainActivity activity;
    private final LinearLayout list;
    private final FixedCursorEditText filter;
    private final TextView title;
    /**
     * Expanded folders, compared by identity rather than equals, so two folders with equal
     * contents toggle independently; kept across refresh calls so the tree keeps its expanded
     * state while rebuilt.
     */
    private final Set<Data.Node> open = Collections.newSetFromMap(new IdentityHashMap<>());

    BookmarksPanel(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.CARD_OFF);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 14), Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 4));
        title = Ui.text(a, "", 18, Ui.TEXT, true);
        head.addView(title, Ui.lp(0, WRAP_CONTENT, 1));
        TextView x = Ui.text(a, "", 20, Ui.TEXT, true);
        x.setGravity(Gravity.CENTER);
        Ui.pressable(x, Color.TRANSPARENT, 22, a);
        x.setOnClickListener(v -> activity.closePanels());
        head.addView(x, Ui.lp(Ui.dp(a, 44), Ui.dp(a, 44), 0));
        addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout acts = new LinearLayout(a);
        acts.setPadding(Ui.dp(a, 10), 0, Ui.dp(a, 10), Ui.dp(a, 4));
        acts.addView(Ui.button(a, activity.getString(R.string.bm_add_this),
                Ui.ACCENT, Color.BLACK, v -> activity.bookmarkThisPage()),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
        acts.addView(Ui.button(a, activity.getString(R.string.bm_new_folder),
                Ui.BTN, Ui.TEXT, v -> newFolder()),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
        addView(acts, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        filter = Dlg.field(a, activity.getString(R.string.bm_filter), "", false);
        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int af) { }
            // Redraws on every keystroke, so the filtered view follows the text as it is typed.
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { refresh(); }
            @Override public void afterTextChanged(Editable e) { }
        });
        addView(filter, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 10, 4, 10, 4));

        ScrollView sv = new ScrollView(a);
        list = new LinearLayout(a);
        list.setOrientation(VERTICAL);
        list.setPadding(Ui.dp(a, 8), 0, Ui.dp(a, 8), Ui.dp(a, 12));
        sv.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Rebuilds the whole panel from scratch; with no current profile it shows only the bare title
     * and an empty list.
     */
    void refresh() {
        Data.Profile p = activity.d.current();
        title.setText(activity.getString(R.string.bm_title) + (p == null ? "" : "" + p.name));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        list.removeAllViews();
        if (p == null) {
            return;
        }
        // Trimmed and lower-cased with Locale.ROOT, matching how fill lower-cases labels and URLs,
        // so matching ignores case without locale-specific rules.
        String q = filter.getText().toString().trim().toLowerCase(Locale.ROOT);
        boolean any = false;
        // Pass 0 renders the bar list and pass 1 the menu list, each under its own heading; an
        // empty list gets no heading.
        for (int s = 0; s < 2; s++) {
            List<Data.Node> nodes = s == 0 ? p.bar : p.menu;
            if (nodes.isEmpty()) {
                continue;
            }
            any = true;
            list.addView(Ui.heading(activity, activity.getString(
                    s == 0 ? R.string.area_bar : R.string.area_menu)));
            fill(nodes, nodes, 0, q);
        }
        // Only when both lists are empty is the empty note shown; a filter that matches nothing
        // still leaves the headings with no rows beneath them.
        if (!any) {
            list.addView(Ui.note(activity, activity.getString(R.string.bm_empty)),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 6, 12, 6, 0));
        }
    }

    /** Renders [nodes] (whose containing list is [owner]) at [depth], or all
     *  matches flattened when a filter is active. */
    private void fill(List<Data.Node> nodes, List<Data.Node> owner, int depth, String q) {
        // With a filter, each section is flattened into label/URL pairs and shown as a flat list
        // at depth 0, ignoring folder expansion; the rows carry a null node, so their menus offer
        // no rename or delete.
        if (!q.isEmpty()) {
            List<String[]> flat = new ArrayList<>();
            Data.flatten(nodes, "", flat);
            for (String[] b : flat) {
                if (b[0].toLowerCase(Locale.ROOT).contains(q)
                        || b[1].toLowerCase(Locale.ROOT).contains(q)) {
                    linkRow(b[0], b[1], null, owner, 0);
                }
            }
            return;
        }
        // An expanded folder's children are rendered straight after its own row at depth + 1, with
        // the folder's kids list as their owner, so deletes from their menus remove from the
        // correct list.
        for (Data.Node n : new ArrayList<>(nodes)) {
            if (n.folder()) {
                boolean on = open.contains(n);
                folderRow(n, nodes, depth, on);
                if (on) {
                    fill(n.kids, n.kids, depth + 1, q);
                }
            } else {
                linkRow(n.title.isEmpty() ? n.url : n.title, n.url, n, nodes, depth);
            }
        }
    }

    private LinearLayout row(int depth) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Left padding grows with depth to show nesting: depth 0 gives 8 dp, depth 2 gives 8 + 2 *
        // 14 = 36 dp.
        row.setPadding(Ui.dp(activity, 8 + depth * 14), Ui.dp(activity, 2),
                Ui.dp(activity, 2), Ui.dp(activity, 2));
        Ui.pressable(row, Ui.CARD_OFF, 8, activity);
        return row;
    }

    private void folderRow(Data.Node n, List<Data.Node> owner, int depth, boolean on) {
        LinearLayout row = row(depth);
        row.setOnClickListener(v -> {
            // Toggles expansion: remove returns false when the folder was closed, in which case it
            // is added instead.
            if (!open.remove(n)) {
                open.add(n);
            }
            refresh();
        });
        row.setOnLongClickListener(v -> {
            nodeMenu(n, owner);
            return true;
        });
        row.addView(Ui.text(activity, on ? "" : "", 15, Ui.WARN, false),
                Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        // The count is the number of direct children only, not all nested entries.
        TextView t = Ui.text(activity, "  " + n.title + "  (" + n.kids.size() + ")", 15,
                Ui.TEXT, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(t, Ui.lp(0, WRAP_CONTENT, 1));
        row.addView(more(v -> nodeMenu(n, owner)),
                Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 40), 0));
        list.addView(row, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 1, 0, 1));
    }

    private void linkRow(String label, String url, Data.Node n, List<Data.Node> owner,
            int depth) {
        LinearLayout row = row(depth);
        row.setOnClickListener(v -> activity.openFromPanel(url));
        row.setOnLongClickListener(v -> {
            linkMenu(label, url, n, owner);
            return true;
        });
        LinearLayout mid = new LinearLayout(activity);
        mid.setOrientation(VERTICAL);
        mid.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 4), 0, Ui.dp(activity, 4));
        TextView t = Ui.text(activity, label, 15, Ui.TEXT, false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(t);
        // A second line shows the host from Addr.host under the label.
        TextView h = Ui.note(activity, Addr.host(url));
        h.setSingleLine(true);
        mid.addView(h);
        row.addView(mid, Ui.lp(0, WRAP_CONTENT, 1));
        row.addView(more(v -> linkMenu(label, url, n, owner)),
                Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 40), 0));
        list.addView(row, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 1, 0, 1));
    }

    /**
     * Small trailing tap target that opens the same menu as a long press on the row.
     */
    private TextView more(View.OnClickListener c) {
        TextView t = Ui.text(activity, "", 18, Ui.DIM, true);
        t.setGravity(Gravity.CENTER);
        Ui.pressable(t, Color.TRANSPARENT, 20, activity);
        t.setOnClickListener(c);
        return t;
    }

    private void linkMenu(String label, String url, Data.Node n, List<Data.Node> owner) {
        List<String> items = new ArrayList<>();
        items.add(activity.getString(R.string.open_this));
        items.add(activity.getString(R.string.open_new));
        items.add(activity.getString(R.string.copy_link));
        // Rename and delete appear only for rows backed by a real node; filtered rows pass null,
        // so indices 3 and 4 are never offered for them and n.title is not read on null.
        if (n != null) {
            items.add(activity.getString(R.string.rename));
            items.add(activity.getString(R.string.delete));
        }
        Dlg.choose(activity, label, items, i -> {
            if (i == 0) {
                activity.openFromPanel(url);
            } else if (i == 1) {
                activity.openNewFromPanel(url);
            } else if (i == 2) {
                Dlg.copy(activity, url);
                activity.toast(activity.getString(R.string.copied));
            } else if (i == 3) {
                // An empty name from the input dialog is ignored, so a title is never cleared this
                // way.
                Dlg.input(activity, activity.getString(R.string.rename),
                        activity.getString(R.string.name_hint), n.title, s -> {
                            if (!s.isEmpty()) {
                                n.title = s;
                                changed();
                            }
                        });
            } else {
                // The final branch is index 4, delete; it removes the node from the list that
                // contained it.
                owner.remove(n);
                changed();
            }
        });
    }

    private void nodeMenu(Data.Node n, List<Data.Node> owner) {
        List<String> items = new ArrayList<>();
        items.add(activity.getString(R.string.rename));
        items.add(activity.getString(R.string.bm_new_folder_in));
        items.add(activity.getString(R.string.delete));
        // Index 0 renames, 1 adds a subfolder, anything else deletes.
        Dlg.choose(activity, n.title, items, i -> {
            if (i == 0) {
                Dlg.input(activity, activity.getString(R.string.rename),
                        activity.getString(R.string.name_hint), n.title, s -> {
                            if (!s.isEmpty()) {
                                n.title = s;
                                changed();
                            }
                        });
            } else if (i == 1) {
                Dlg.input(activity, activity.getString(R.string.bm_new_folder),
                        activity.getString(R.string.name_hint), "", s -> {
                            if (!s.isEmpty()) {
                                n.kids.add(Data.Node.folder(s));
                                // Expands the parent so the new subfolder is visible after the
                                // redraw.
                                open.add(n);
                                changed();
                            }
                        });
            } else if (n.kids.isEmpty()) {
                owner.remove(n);
                changed();
            } else {
                Dlg.confirm(activity, n.title,
                        activity.getString(R.string.bm_delete_folder, n.kids.size()),
                        activity.getString(R.string.delete), () -> {
                            owner.remove(n);
                            changed();
                        });
            }
        });
    }

    /**
     * Asks for the name first, then lets the user pick the target list within the current profile;
     * an empty name stops before the picker opens.
     */
    private void newFolder() {
        Data.Profile p = activity.d.current();
        if (p == null) {
            return;
        }
        Dlg.input(activity, activity.getString(R.string.bm_new_folder),
                activity.getString(R.string.name_hint), "", s -> {
                    if (s.isEmpty()) {
                        return;
                    }
                    Dlg.pickFolder(activity, p, list -> {
                        Data.Node f = Data.Node.folder(s);
                        list.add(f);
                        // The new folder starts expanded, though it has no children yet.
                        open.add(f);
                        changed();
                    });
                });
    }

    /**
     * Reports the change to the activity before rebuilding the panel, so the activity learns of
     * each edit made here.
     */
    private void changed() {
        activity.bookmarksChanged();
        refresh();
    }
}
