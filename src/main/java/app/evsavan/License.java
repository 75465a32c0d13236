package app.evsavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** The full terms of use, matching About's summary. */
final class License {

    private License() {}

    private static final String TERMS =
        "Terms of use\n\n"
        + "1. Licence. This software is provided free of charge for personal, non-commercial use only. "
        + "You may install it on the devices you own and use it for your own browsing.\n\n"
        + "2. Commercial use. Use within a business, resale, or bundling with a paid product requires "
        + "a separate commercial license. Contact %s to purchase one.\n\n"
        + "3. Your data. Bookmarks, shortcuts, history and settings stay on your device. When you set up "
        + "sync, bookmarks, shortcuts and profiles are sent to the sync server that you chose, and to "
        + "nothing else.\n\n"
        + "4. No warranty. The software is provided \"as is\", without warranty of any kind. The author "
        + "is not liable for any damage or loss arising from its use.\n\n"
        + "5. Changes. These terms may change with a new version of the app; the version you use shows "
        + "the terms that apply to it.\n\n"
        + "Questions: %s";

    static void show(Activity a) {
        String mail = a.getString(R.string.contact_email);
        TextView t = Ui.text(a, String.format(Locale.US, TERMS, mail, mail), 14, Ui.TEXT, false);
        t.setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), Ui.dp(a, 8));
        ScrollView s = new ScrollView(a);
        s.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.terms).setView(s)
                .setPositiveButton(R.string.close, null).show();
    }
}
