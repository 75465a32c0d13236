/*
 * Holds the shared colour palette and factory helpers that build styled views in code for the
 * panels. Sizes through dp and text sizes through text are multiplied by the mutable static scale.
 * Because each value is computed when a view is built, changing scale affects only views built
 * afterwards. Corner radii go through dpFixed and ignore it. Most helpers pass through text for
 * typography and pressable for a rounded, rippled, clickable background, and Stepper combines
 * these into a bounded numeric control.
 */
package app.evsavan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** view building blocks + colours shared by the panel builders */
final class Ui {
    static final int BG       = Color.parseColor("#0F1419");
    static final int CARD     = Color.parseColor("#1B232C");
    static final int CARD_OFF = Color.parseColor("#151B22");
    static final int BTN      = Color.parseColor("#2A3440");
    static final int TEXT     = Color.parseColor("#E8EAED");
    static final int DIM      = Color.parseColor("#9AA5B1");
    static final int ACCENT   = Color.parseColor("#64B5F6");
    static final int GOOD     = Color.parseColor("#4CD98A");
    static final int WARN     = Color.parseColor("#FFB300");
    static final int BAD      = Color.parseColor("#FF7A7A");
    /**
     * Global size multiplier read by dp and text; at 1 they give plain density-based pixels and
     * sp.
     */
    static float scale = 1f;

    private Ui() {}

    /**
     * Multiplies scale, the value and the screen density, then rounds to whole pixels. With scale
     * 1.25 and density 2, dp(c, 8) = round(20.0) = 20.
     */
    static int dp(Context c, float v) {
        return Math.round(scale * v * c.getResources().getDisplayMetrics().density);
    }
    /** metrics always at real density, ignoring the scale factor */
    static int dpFixed(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // The radius uses dpFixed, so corners keep the same rounding when scale changes.
        g.setCornerRadius(dpFixed(c, radiusDp));
        return g;
    }

    /** a tappable surface: colour + pressed ripple */
    static View pressable(View v, int color, float radiusDp, Context c) {
        // Wraps the rounded colour fill in a translucent white ripple that shows while the view is
        // pressed.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(color, radiusDp, c), null));
        // Marking the view clickable lets it take the pressed state that drives the ripple, even
        // before a listener is attached.
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // Sizes are in sp scaled by scale; 15 at scale 1.2 gives 18sp.
        t.setTextSize(scale * sp);
        t.setTextColor(color);
        // Keeps the view's current typeface family and only adds the bold style.
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h, weight);
        // Margins are given in dp and converted through the scaled dp, so they grow with scale
        // like every other spacing.
        lp.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return lp;
    }

    static TextView button(Context c, CharSequence label, int bg, int fg, View.OnClickListener click) {
        TextView t = text(c, label, 15, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // The 44dp minimum height keeps a usable tap height even for short labels.
        t.setMinHeight(dp(c, 44));
        pressable(t, bg, 10, c);
        t.setOnClickListener(click);
        return t;
    }

    /** toolbar/panel icon tinted to the given colour */
    static ImageView icon(Context c, int res, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        // SRC_IN paints the given colour wherever the image has alpha, so the icon keeps its shape
        // but takes a single colour.
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** square icon button filling the whole tap target, rippled */
    static LinearLayout iconButton(Context c, int res, int sizeDp, View.OnClickListener click) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER);
        // The icon is drawn at sizeDp square inside a container of at least 44dp, so small icons
        // still get a full-size tap target.
        l.addView(icon(c, res, TEXT), new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        pressable(l, Color.TRANSPARENT, 22, c);
        l.setOnClickListener(click);
        l.setMinimumWidth(dp(c, 44));
        l.setMinimumHeight(dp(c, 44));
        return l;
    }

    /** rounded chip; on = accent fill */
    static TextView chip(Context c, CharSequence label, boolean on, View.OnClickListener click) {
        // An "on" chip has bold black text on an accent fill; an "off" chip has normal-weight
        // light text on BTN.
        TextView t = text(c, label, 14, on ? Color.BLACK : TEXT, on);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, on ? ACCENT : BTN, 20, c);
        t.setOnClickListener(click);
        return t;
    }

    static LinearLayout card(Context c, int color) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        pressable(l, color, 12, c);
        return l;
    }

    /** profile badge letter; "?" if unset, never crashes */
    static String badgeText(Data.Profile p) {
        // A null profile, a null badge and an empty badge each give "?".
        return p == null || p.badge == null || p.badge.isEmpty() ? "?" : p.badge;
    }

    /**
     * Any exception from Color.parseColor, such as one from a malformed string, yields the
     * fallback instead of propagating.
     */
    static int parseColor(String s, int fallback) {
        try {
            return Color.parseColor(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    static TextView badge(Context c, Data.Profile p, int sizeDp) {
        TextView t = text(c, badgeText(p), 15, Color.BLACK, true);
        t.setGravity(Gravity.CENTER);
        t.setMinWidth(dp(c, sizeDp));
        t.setMinHeight(dp(c, sizeDp));
        // A radius of half the size rounds the badge into a circle when it stays at its minimum
        // square; sizeDp 32 gives a radius of 16. A missing profile or an unparsable colour falls
        // back to ACCENT.
        pressable(t, p == null ? ACCENT : parseColor(p.color, ACCENT), sizeDp / 2f, c);
        return t;
    }

    static TextView heading(Context c, CharSequence s) {
        TextView t = text(c, s, 16, ACCENT, true);
        // 18dp of space above and 4dp below sets the heading apart from the block before it.
        t.setPadding(0, dp(c, 18), 0, dp(c, 4));
        return t;
    }

    static TextView note(Context c, CharSequence s) {
        return text(c, s, 13, DIM, false);
    }

    /** one-line settings control: label and bounded -/value/+. */
    static final class Stepper extends LinearLayout {
        private final int min, max, step;
        private final String unit;
        private final Runnable onChange;
        private final TextView val;
        /**
         * The current number, readable by callers, usually from inside onChange.
         */
        int value;

        Stepper(Context c, CharSequence label, int value, int min, int max,
                int step, String unit, Runnable onChange) {
            super(c);
            // The starting value is shown exactly as given; it is clamped only when a button is
            // pressed.
            this.value = value; this.min = min; this.max = max;
            this.step = step; this.unit = unit; this.onChange = onChange;
            setGravity(Gravity.CENTER_VERTICAL);
            addView(Ui.text(c, label, 15, TEXT, false), Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
            addView(Ui.button(c, "−", BTN, TEXT, v -> change(-this.step)),
                    Ui.lp(Ui.dp(c, 48), LayoutParams.WRAP_CONTENT, 0));
            val = Ui.text(c, "", 15, TEXT, true);
            val.setGravity(Gravity.CENTER);
            addView(val, Ui.lp(Ui.dp(c, 84), LayoutParams.WRAP_CONTENT, 0));
            addView(Ui.button(c, "+", BTN, TEXT, v -> change(this.step)),
                    Ui.lp(Ui.dp(c, 48), LayoutParams.WRAP_CONTENT, 0));
            show();
        }

        private void change(int delta) {
            // The new value is clamped into min..max. With min 0, max 10, step 3 and value 9, "+"
            // gives min(10, 12) = 10; pressing it again computes 10 again.
            int n = Math.max(min, Math.min(max, value + delta));
            if (n == value) return;            // already at the bound: no change
            value = n;
            show();
            // The callback runs after value and the label are updated, so it sees the new number.
            // A null callback is allowed.
            if (onChange != null) onChange.run();
        }

        private void show() {
            // unit serves as the format pattern with value as its only argument, so it needs an
            // integer conversion such as "%d px" for the number to appear.
            val.setText(String.format(Locale.getDefault(), unit, value));
        }
    }
}
