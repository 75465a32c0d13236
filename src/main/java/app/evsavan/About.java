/*
 * Builds and shows the About dialog entirely in code, with no layout resources. show() stacks
 * labels, link rows and action rows into one vertical column, wraps it in a scroll view inside an
 * AlertDialog, and finally adds a close button that dismisses that same dialog. The small
 * factories below share the dp conversion and the palette constants, so every row is sized and
 * coloured alike. Fixed UI text comes from a per-language table that is chosen from the device
 * locale on each lookup. Rows for the two payment apps appear only when the payment helper reports
 * them available.
 */
package app.evsavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Holds only static members; the private constructor stops anyone creating an instance.
 */
public final class About {

    private About() { }

    // About content. Localized by Android locale: English is the primary
    // fallback; Swedish and Russian are provided. Any other locale falls back
    // to English.
    private static final String[][] TEXT = {
        // 0 = eng (default)
        {
            "Created by  Alex \"Nova\" Berg",
            "View documentation",
            "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
            "Close",
            "No app can open the link.",
            "Swish is not installed on this phone.",
            "Vipps is not installed on this phone.",
            "Vipps opened. Paste the number as the recipient (long-press the number field > Paste).",
            "Terms of use (full text)",
            "Check for updates",
            "Could not open the app."
        },
        // 1 = swe (Swedish)
        {
            "Skapad av  Alex \"Nova\" Berg",
            "Visa dokumentation",
            "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
            "Stäng",
            "Ingen app kan öppna länken.",
            "Swish är inte installerat på den här telefonen.",
            "Vipps är inte installerat på den här telefonen.",
            "Vipps öppnades. Klistra in numret som mottagare (håll länge i nummerfältet > Klistra in).",
            "Användarvillkor (hela texten)",
            "Sök efter uppdateringar",
            "Kunde inte öppna appen."
        },
        // 2 = rus (Russian)
        {
            "Автор:  Alex \"Nova\" Berg",
            "Открыть документацию",
            "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
            "Закрыть",
            "Нет приложения для открытия ссылки.",
            "Swish не установлен на этом телефоне.",
            "Vipps не установлен на этом телефоне.",
            "Vipps открыт. Вставьте номер как получателя (долгое нажатие в поле номера > Вставить).",
            "Условия использования (полный текст)",
            "Проверить обновления",
            "Не удалось открыть приложение."
        }
    };

    /**
     * Picks row 1 for Swedish, row 2 for Russian and row 0 for any other language. The default
     * locale is read on every call, so a locale change shows at the next lookup. idx must be 0 to
     * 10, because each row holds eleven entries; any other value throws.
     */
    private static String localText(int idx) {
        String lang = Locale.getDefault().getLanguage();
        int i = "sv".equals(lang) ? 1 : "ru".equals(lang) ? 2 : 0;
        return TEXT[i][idx];
    }

    private static final String DOC_URL =
        "https://docs.google.com/document/d/DOCUMENT_ID/edit?usp=sharing";

    /**
     * Not localized. show() fills the %s with the contact_email string resource, formatting with
     * Locale.US.
     */
    private static final String TERMS_EN =
        "This software is provided free of charge for personal, non-commercial use only. Commercial use \u2014 including use within a business, resale, or bundling with a paid product \u2014 requires a separate license. Contact %s to purchase a commercial license.";

    // Donation / support links.
    private static final String REVOLUT_URL = "https://revolut.me/alexberg";
    private static final String PAYPAL_URL  = "https://paypal.me/alexberg";
    private static final String WISE_URL    = "https://wise.com/pay/me/alexberg";

    // Palette
    private static final int BG     = Color.parseColor("#1E1E2E");
    private static final int FG     = Color.parseColor("#E0E0E0");
    private static final int DIM    = Color.parseColor("#9090A8");
    private static final int ACCENT = Color.parseColor("#89B4FA");
    private static final int SEP    = Color.parseColor("#3A3A4E");
    private static final int BOX    = Color.parseColor("#252535");

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel; for example,
     * 16dp at density 2.75 gives 44px.
     */
    private static int dp(Activity a, float v) {
        return Math.round(a.getResources().getDisplayMetrics().density * v);
    }

    private static TextView label(Activity a, CharSequence c, float sp, int color, boolean bold, boolean italic) {
        TextView t = new TextView(a);
        t.setText(c);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        // The two flags combine into one style, so bold and italic together give BOLD_ITALIC.
        // setTypeface keeps the current family and applies only the style.
        int style = bold && italic ? Typeface.BOLD_ITALIC :
                    bold           ? Typeface.BOLD        :
                    italic         ? Typeface.ITALIC      : Typeface.NORMAL;
        t.setTypeface(t.getTypeface(), style);
        return t;
    }

    /** Tappable link that opens url in any app that handles it. */
    private static TextView link(final Activity a, String text, final String url) {
        TextView t = label(a, text, 15, ACCENT, false, false);
        t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // A 44dp minimum height and the side padding give each link a large touch target.
        t.setMinHeight(dp(a, 44));
        t.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        t.setClickable(true);
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // ACTION_VIEW lets the system choose the handling app. If no app is installed
                    // for it, startActivity throws, and the user sees a short toast with text 4
                    // instead of a crash.
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(a, localText(4), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return t;
    }

    /** Tappable action link (runs custom code instead of opening a url). */
    private static TextView action(final Activity a, String text, final Runnable what) {
        // Styled the same way as link(), so action rows and URL rows look identical; only the
        // click handler differs.
        TextView t = label(a, text, 15, ACCENT, false, false);
        t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        t.setMinHeight(dp(a, 44));
        t.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        t.setClickable(true);
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { what.run(); }
        });
        return t;
    }

    /** A 1dp horizontal divider. */
    private static View separator(Activity a, int topDp) {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(a, 1)));
        lp.setMargins(dp(a, 20), dp(a, topDp), dp(a, 20), 0);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Full width with 16dp side margins; top and bottom margins are given in dp.
     */
    private static LinearLayout.LayoutParams margin(Activity a, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(a, 16), dp(a, top), dp(a, 16), dp(a, bottom));
        return lp;
    }

    /**
     * The name appears in the header, is inserted into the support text and is passed to the first
     * payment call. The method creates views and a dialog, so it belongs on the UI thread.
     */
    public static void show(final Activity a, String emoji, final String name, String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        GradientDrawable box = new GradientDrawable();
        box.setColor(BG);
        box.setCornerRadius(dp(a, 16));
        col.setBackground(box);
        col.setPadding(0, dp(a, 14), 0, dp(a, 14));

        // Emblem
        TextView e = label(a, emoji, 40, ACCENT, false, false);
        col.addView(e, margin(a, 4, 0));

        // Name
        col.addView(label(a, name, 24, ACCENT, true, false), margin(a, 0, 0));

        // Tagline + version
        String sub = version.isEmpty() ? tagline : tagline + "\n" + version;
        // sub is the tagline alone when version is empty, otherwise the tagline and version on two
        // lines. A null version would throw at isEmpty.
        col.addView(label(a, sub, 13, DIM, false, true), margin(a, 2, 12));

        col.addView(separator(a, 0));

        // Creator
        col.addView(label(a, localText(0), 15, FG, true, false), margin(a, 14, 0));

        // Documentation link
        col.addView(link(a, "\uD83D\uDCC4  " + localText(1), DOC_URL), margin(a, 6, 2));
        // Next comes the support text. It is formatted with Locale.US, so the %s substitution does
        // not depend on the device locale.
        col.addView(separator(a, 10));

        // Support wording
        col.addView(label(a, "\u2615  " + String.format(Locale.US, localText(2), name), 13, DIM, false, true),
            margin(a, 12, 6));

        // Donation block — dark panel with clickable providers
        LinearLayout donate = new LinearLayout(a);
        // A nested panel with its own darker rounded background. All of its provider rows are
        // added before the panel itself joins col.
        donate.setOrientation(LinearLayout.VERTICAL);
        donate.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable dbg = new GradientDrawable();
        dbg.setColor(BOX);
        dbg.setCornerRadius(dp(a, 10));
        donate.setBackground(dbg);
        donate.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
        // Availability is checked once, when the dialog is built, and is not checked again when
        // the row is tapped.
        if (Pay.swishAvailable()) {
            donate.addView(action(a, "Swish", new Runnable() {
                @Override public void run() {
                    int r = Pay.openSwish(a, name);
                    // Result 0 shows nothing. Result 1 shows the not-installed text (5), and any
                    // other non-zero value shows the generic could-not-open text (10).
                    if (r != 0) Toast.makeText(a, localText(r == 1 ? 5 : 10), Toast.LENGTH_LONG).show();
                }
            }));
        }
        if (Pay.vippsAvailable()) {
            donate.addView(action(a, "Vipps", new Runnable() {
                @Override public void run() {
                    int vr = Pay.openVipps(a);
                    // Unlike the first provider, this one shows a toast for every outcome. Result
                    // 0 shows the paste-the-number hint (7), result 1 shows not-installed (6), and
                    // anything else shows the generic failure text (10).
                    Toast.makeText(a, localText(vr == 0 ? 7 : vr == 1 ? 6 : 10),
                        Toast.LENGTH_LONG).show();
                }
            }));
        }
        // These three providers are plain web links and are always shown, whatever apps are
        // installed.
        donate.addView(link(a, "Revolut", REVOLUT_URL));
        donate.addView(link(a, "PayPal", PAYPAL_URL));
        donate.addView(link(a, "Wise", WISE_URL));
        col.addView(donate, margin(a, 0, 8));

        col.addView(separator(a, 6));

        // Terms of Use summary
        col.addView(label(a, String.format(Locale.US, TERMS_EN, a.getString(R.string.contact_email)),
            11, DIM, false, false),
            margin(a, 10, 0));
        // The full terms and the update check are action rows that call into other classes with
        // the activity. Nothing here dismisses this dialog when they are tapped.
        col.addView(action(a, localText(8), new Runnable() {
            @Override public void run() { License.show(a); }
        }), margin(a, 2, 0));
        col.addView(action(a, localText(9), new Runnable() {
            @Override public void run() { UpdateCheck.status(a); }
        }), margin(a, 0, 8));

        // The scroll view lets a tall column fit on small screens. The close button is added to
        // col later, so it scrolls with the rest of the content.
        ScrollView sv = new ScrollView(a);
        sv.addView(col);

        // The dialog is created before the close button because the button's listener must capture
        // d. Adding the button to col afterwards still works, since the dialog has not been shown
        // yet.
        final AlertDialog d = new AlertDialog.Builder(a).setView(sv).create();

        // Close button (big, tappable)
        TextView close = label(a, localText(3), 15, FG, true, false);
        close.setMinHeight(dp(a, 44));
        close.setMinWidth(dp(a, 120));
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(SEP);
        cbg.setCornerRadius(dp(a, 10));
        close.setBackground(cbg);
        close.setPadding(dp(a, 24), dp(a, 10), dp(a, 24), dp(a, 10));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Wrap-content width plus horizontal centering keep the button at its 120dp minimum width,
        // instead of stretching across like the other rows.
        clp.gravity = Gravity.CENTER_HORIZONTAL;
        clp.topMargin = dp(a, 4);
        col.addView(close, clp);

        // A transparent window background replaces the default dialog frame, so the column's
        // rounded corners stay visible.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.show();
    }
}
