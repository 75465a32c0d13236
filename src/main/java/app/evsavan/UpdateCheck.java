/*
 * Checks an update feed for a newer build and posts a notice naming the running version after the
 * app was replaced. status reads the feed JSON on Lib.BG, then hands the result to Lib.MAIN, where
 * show builds the dialog. The dialog offers a download button only when a package address is
 * given, and that button queues the file with DownloadManager. All user text comes from a
 * per-language table, picked by the device language.
 */
package app.evsavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Checks the update feed named by Cfg, and tells after the app was replaced. */
final class UpdateCheck {

    private UpdateCheck() {}

    /** The notification icon; set at start, and by UpdateReceiver. */
    static int SMALL_ICON;

    /**
     * Each row is one language, and an index means the same message in every row: 1 takes %s for
     * the version name and %d for the code, and 4 and 7 take one %s each.
     */
    private static final String[][] TEXT = {
        // 0 = eng (default)
        {
            "Check for updates",
            "Version %s (%d)",
            "No update source is set in this build.",
            "You have the newest version.",
            "Version %s is ready to download.",
            "Download",
            "Could not check for updates.",
            "Updated: now running %s"
        },
        // 1 = swe (Swedish)
        {
            "Sök efter uppdateringar",
            "Version %s (%d)",
            "Ingen uppdateringskälla är angiven i den här versionen.",
            "Du har den senaste versionen.",
            "Version %s finns att hämta.",
            "Hämta",
            "Kunde inte söka efter uppdateringar.",
            "Uppdaterad: kör nu %s"
        },
        // 2 = rus (Russian)
        {
            "Проверить обновления",
            "Версия %s (%d)",
            "В этой сборке не задан источник обновлений.",
            "У вас самая новая версия.",
            "Версия %s готова к загрузке.",
            "Скачать",
            "Не удалось проверить обновления.",
            "Обновлено: теперь работает %s"
        }
    };

    private static String localText(int idx) {
        String lang = Locale.getDefault().getLanguage();
        // For example, "sv" picks row 1 and "ru" picks row 2, while any other language, such as
        // "de", falls back to English in row 0.
        return TEXT["sv".equals(lang) ? 1 : "ru".equals(lang) ? 2 : 0][idx];
    }

    static String label(Context c) {
        return localText(0);
    }

    static String versionLine(Context c) {
        // Locale.US keeps the digits ASCII on every device, giving for example "Version 1.4 (14)".
        return String.format(Locale.US, localText(1), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
    }

    /** Shows what the feed says: no source, up to date, a newer version to download, or a failure. */
    static void status(Activity a) {
        String feed = Cfg.feed();
        // With no feed there is nothing to fetch, so the answer is shown at once without going to
        // a background thread.
        if (feed.isEmpty()) {
            show(a, localText(2), null);
            return;
        }
        Lib.BG.execute(() -> {
            JSONObject f = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(feed).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                try (InputStream in = c.getInputStream()) {
                    f = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignored) {}
            JSONObject got = f;
            Lib.MAIN.post(() -> {
                if (got == null || !got.has("code")) show(a, localText(6), null);
                else if (got.optLong("code") <= BuildConfig.VERSION_CODE) show(a, localText(3), null);
                else show(a, String.format(Locale.US, localText(4), got.optString("version")), got.optString("url"));
            });
        });
    }

    /** A dialog with the text; with a package address it offers to download it. */
    private static void show(Activity a, String text, String url) {
        // The fetch can outlast the activity, so no dialog is opened on one that is already
        // finishing.
        if (a.isFinishing()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(label(a)).setMessage(text + "\n\n" + versionLine(a))
                .setNegativeButton(R.string.close, null);
        if (url != null) b.setPositiveButton(localText(5), (d, i) -> {
            try {
                Uri uri = Uri.parse(url);
                // The package MIME type marks the file as an app package, and the completion
                // notification stays visible after the download ends.
                DownloadManager.Request r = new DownloadManager.Request(uri)
                        .setMimeType("application/vnd.android.package-archive")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                ((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
                Toast.makeText(a, a.getString(R.string.downloading, uri.getLastPathSegment()),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // A malformed address or a refused enqueue ends in a short notice rather than an
                // uncaught exception.
                Toast.makeText(a, R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
        });
        b.show();
    }

    /** After the app was replaced: a notice that it now runs this version. */
    static void afterReplaced(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a channel must exist before notify, and creating one that already
        // exists with the same id does not add a second channel.
        nm.createNotificationChannel(new NotificationChannel("updates", label(c),
                NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 1 makes a later notice replace an earlier one. SMALL_ICON must already be
        // set, and auto-cancel removes the notice when it is tapped.
        nm.notify(1, new Notification.Builder(c, "updates").setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText(String.format(Locale.US, localText(7), versionLine(c)))
                .setAutoCancel(true).build());
    }
}
