/*
 * Builds the tab switcher: a header with a tab count and close button, a profile selector, a
 * scrolling list with one row per open tab, and a bottom bar to open a blank tab or close the
 * others. The constructor only lays out this frame. refresh fills the header text, profile label
 * and rows from activity.tabs, activity.cur and activity.d.current(), and rebuilds them from
 * scratch each time. Every tap is handed to the activity, by tab index where a tab is involved, so
 * the panel keeps no tab state of its own.
 */
package app.evsavan;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** the tab list: switch by tapping, open new, close others. */
final class TabsPanel extends LinearLayout {

    private final MainActivity activity;
    /**
     * The header label and profile button start with empty text; only refresh gives them content.
     */
    private final TextView title;
    private final TextView profile;
    /**
     * Holds the tab rows, which every refresh clears and refills.
     */
    private final LinearLayout list;

    TabsPanel(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.CARD_OFF);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 4));
        title = Ui.text(activity, "", 18, Ui.TEXT, true);
        // Zero width with weight 1 lets the title take all spare width, pushing the close button
        // to the right edge.
        head.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView x = Ui.text(activity, "✕", 20, Ui.TEXT, true);
        x.setGravity(Gravity.CENTER);
        Ui.pressable(x, Color.TRANSPARENT, 22, activity);
        x.setOnClickListener(v -> activity.closePanels());
        // A fixed 44dp square with no weight keeps the close target its full size however long the
        // title gets.
        head.addView(x, Ui.lp(Ui.dp(activity, 44), Ui.dp(activity, 44), 0));
        addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        profile = Ui.text(activity, "", 14, Ui.TEXT, true);
        profile.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
                Ui.dp(activity, 12), Ui.dp(activity, 10));
        Ui.pressable(profile, Ui.BTN, 10, activity);
        profile.setOnClickListener(v -> activity.pickProfile());
        // Weight 0, then margins of 10 left, 2 top, 10 right and 6 bottom, each converted through
        // Ui.dp.
        addView(profile, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 2, 10, 6));

        ScrollView scroll = new ScrollView(activity);
        list = new LinearLayout(activity);
        list.setOrientation(VERTICAL);
        list.setPadding(Ui.dp(activity, 8), 0, Ui.dp(activity, 8), Ui.dp(activity, 8));
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll area fill what is left between the profile
        // row and the bottom bar, so the buttons stay on screen with any number of tabs.
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setPadding(Ui.dp(activity, 8), Ui.dp(activity, 6),
                Ui.dp(activity, 8), Ui.dp(activity, 8));
        bottom.addView(Ui.button(activity, activity.getString(R.string.new_tab_btn), Ui.ACCENT,
                        Color.BLACK, v -> activity.newBlankTab()),
                Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bottom.addView(Ui.button(activity, activity.getString(R.string.close_others), Ui.BTN, Ui.TEXT,
                        v -> activity.closeOthers(activity.cur)),
                Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        addView(bottom, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** rebuild the list from the live tab set */
    void refresh() {
        // The profile may be null. badgeText then gives "?" and the name part becomes empty, so
        // the label still reads as a badge and an arrow.
        Data.Profile p = activity.d.current();
        title.setText(activity.getString(R.string.tabs_title, activity.tabs.size()));
        profile.setText(Ui.badgeText(p) + "  " + (p == null ? "" : p.name) + "  ▾");
        // Old rows must be removed first; otherwise each refresh would append a second copy of the
        // list.
        list.removeAllViews();
        for (int i = 0; i < activity.tabs.size(); i++) {
            // Listeners capture the index as it is now. If tabs are added or removed without
            // another refresh, taps act on whichever tab then holds that index.
            final int idx = i;
            WebTab t = activity.tabs.get(i);
            boolean now = i == activity.cur;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 4), Ui.dp(activity, 2), Ui.dp(activity, 4));
            // The current tab's row gets the lighter CARD fill, while the others use CARD_OFF, the
            // panel's own background.
            Ui.pressable(row, now ? Ui.CARD : Ui.CARD_OFF, 10, activity);
            row.setOnClickListener(v -> activity.chooseTab(idx));
            // A long press opens the same menu as the ⋯ button. Returning true consumes the
            // gesture, so the row's click does not also fire.
            row.setOnLongClickListener(v -> { activity.tabMenu(idx); return true; });

            TextView mark = Ui.text(activity, t.st.pinned ? "📌" : "•", 14,
                    now ? Ui.ACCENT : Ui.DIM, true);
            mark.setGravity(Gravity.CENTER);
            row.addView(mark, Ui.lp(Ui.dp(activity, 26), ViewGroup.LayoutParams.WRAP_CONTENT, 0));

            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(VERTICAL);
            // This local shadows the header field. It is the row label, drawn bold and in the
            // accent colour only for the current tab.
            TextView title = Ui.text(activity, activity.tabTitle(t), 15,
                    now ? Ui.ACCENT : Ui.TEXT, now);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title);
            TextView url = Ui.note(activity, Addr.host(t.url()));
            url.setSingleLine(true);
            url.setEllipsize(TextUtils.TruncateAt.END);
            // The host line is always built, but it is only attached when the URL is non-empty, so
            // blank tabs show just a title.
            if (!t.url().isEmpty()) labels.addView(url);
            row.addView(labels, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            row.addView(small("⋯", v -> activity.tabMenu(idx)),
                    Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 40), 0));
            // Pinned tabs get no close button and can only be acted on through the ⋯ menu.
            if (!t.st.pinned) {
                row.addView(small("✕", v -> activity.closeTabAt(idx)),
                        Ui.lp(Ui.dp(activity, 40), Ui.dp(activity, 40), 0));
            }
            list.addView(row, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 2, 0, 2));
        }
    }

    /**
     * Makes a borderless glyph button with a round ripple; callers give it its 40dp square size.
     */
    private TextView small(String label, View.OnClickListener click) {
        TextView t = Ui.text(activity, label, 18, Ui.TEXT, true);
        t.setGravity(Gravity.CENTER);
        Ui.pressable(t, Color.TRANSPARENT, 20, activity);
        t.setOnClickListener(click);
        return t;
    }
}
