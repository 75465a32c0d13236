/*
 * Shows the current profile's bar and menu bookmark lists as an indented tree inside a scroll
 * view, rebuilt from activity.d whenever refresh() runs. Folders start collapsed; tapping one
 * toggles it in the open set and rebuilds the page, and fill() descends only into folders found in
 * that set. Bookmark rows open their address in the current tab through activity.openInThis. While
 * sync is not configured, a card at the bottom leads to the settings overlay.
 */
package app.evsavan;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * The start page: the current profile's bookmark areas as a tree with
 * collapsible folders, plus a sync hint while sync is not set up.
 */
final class StartPage extends ScrollView {

    private final MainActivity activity;
    /**
     * Column inside the scroll view that refresh() clears and refills.
     */
    private final LinearLayout col;

    /** A page full of folders gets long - show at most this many rows per level. */
    private static final int SHOW = 120;

    StartPage(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Ui.BG);
        col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 24));
        addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Folders currently unfolded, by identity. Collapsed by default. */
    private final java.util.Set<Data.Node> open =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    void refresh() {
        // Cleared first so rebuilding after a folder toggle doesn't duplicate rows.
        col.removeAllViews();
        Data d = activity.d;
        Data.Profile p = d.current();

        TextView t = Ui.text(activity, activity.getString(R.string.app_name), 24, Ui.ACCENT, true);
        col.addView(t);
        col.addView(Ui.note(activity, activity.getString(R.string.start_hint)),
                Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 8));

        // With no current profile only the title, hint and possibly the sync card appear.
        if (p != null) {
            // Pass 0 draws the bar list, pass 1 the menu list; an empty list is skipped together
            // with its heading.
            for (int s = 0; s < 2; s++) {
                List<Data.Node> nodes = (s == 0 ? p.bar : p.menu);
                if (nodes.isEmpty()) continue;
                col.addView(Ui.heading(activity, (p.name.isEmpty() ? "" : p.name + " · ")
                        + activity.getString(s == 0 ? R.string.area_bar : R.string.area_menu)));
                fill(nodes, 0);
            }
        }

        // The sync card is added after the tree, so it sits at the bottom of the page.
        if (!SyncRunner.configured(d)) {
            LinearLayout card = Ui.card(activity, Ui.CARD);
            card.addView(Ui.text(activity, activity.getString(R.string.start_sync_title),
                    16, Ui.TEXT, true));
            card.addView(Ui.note(activity, activity.getString(R.string.start_sync_text)));
            TextView b = Ui.button(activity, activity.getString(R.string.start_sync_button),
                    Ui.ACCENT, Color.BLACK, v -> activity.showSettings(true));
            card.addView(b, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10, 0, 0));
            col.addView(card, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 16, 0, 0));
        }
    }

    /** Add nodes as tree rows, the unfolded folders with their kids. */
    private void fill(List<Data.Node> nodes, int depth) {
        // shown is local to each call, so the SHOW limit of 120 applies per level: a folder's kids
        // are counted separately from its siblings.
        int shown = 0;
        for (Data.Node n : nodes) {
            // The count rises before the type checks, so bookmarks with an empty address count
            // toward the limit without drawing a row; the 121st node turns into a "more" note and
            // the rest of that level is skipped.
            if (shown++ >= SHOW) {
                col.addView(Ui.note(activity, activity.getString(R.string.start_more)),
                        Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                0, depth * 14 + 8, 4, 0, 4));
                return;
            }
            if (n.folder()) {
                // The open set compares by identity, so two folders with the same title toggle
                // separately, and folders in freshly loaded Node objects show collapsed again.
                boolean on = open.contains(n);
                LinearLayout row = Ui.card(activity, Ui.CARD);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(Ui.text(activity, on ? "▾  📁" : "▸  📁", 15, Ui.WARN, false));
                // The number in brackets counts only direct children, not everything nested below.
                TextView name = Ui.text(activity, "  " + n.title + "  (" + n.kids.size() + ")",
                        15, Ui.TEXT, true);
                name.setSingleLine(true);
                name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                row.addView(name, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.setOnClickListener(v -> {
                    // remove returns false when the folder wasn't open, and then it is added, so
                    // one tap toggles it.
                    if (!open.remove(n)) open.add(n);
                    refresh();
                });
                col.addView(row, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, depth * 14, 3, 0, 3));
                // Children of an unfolded folder follow directly beneath it, indented 14 more per
                // level.
                if (on) fill(n.kids, depth + 1);
            } else if (!n.url.isEmpty()) {
                LinearLayout row = Ui.card(activity, Ui.CARD);
                TextView name = Ui.text(activity,
                        n.title.isEmpty() ? n.url : n.title, 15, Ui.TEXT, true);
                name.setSingleLine(true);
                name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                row.addView(name);
                row.addView(Ui.note(activity, Addr.host(n.url)));
                row.setOnClickListener(v -> activity.openInThis(n.url));
                col.addView(row, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, depth * 14, 3, 0, 3));
            }
        }
    }
}
