package app.evsavan;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// Owns the app-private data file: loads it, hands out the model, and saves it back with
// an atomic write and a single .bak copy.
final class Store {

    static final String FILE = "evsavan.json";
    private Store() {}

    private static Data data;
    private static boolean pending;

    /**
     * Loads once per process. A missing or unreadable file passes an empty string to
     * Data.fromJson, and read errors are swallowed.
     */
    static synchronized Data data(Context context) {
        if (data == null) {
            String raw = "";
            try {
                File file = new File(context.getFilesDir(), FILE);
                if (file.exists())
                    raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
            data = Data.fromJson(raw);
            // A damaged file is copied aside under a timestamped name such as
            // evsavan-damaged-<millis>.json. Without this copy, the next save would rotate it
            // into .bak and the save after that would overwrite it.
            if (data.damaged) {
                try {
                    File file = new File(context.getFilesDir(), FILE);
                    Files.copy(file.toPath(),
                            new File(context.getFilesDir(),
                                    FILE.replace(".json", "-damaged-" + System.currentTimeMillis() + ".json"))
                                    .toPath());
                } catch (Exception ignored) {}
                // Cleared so the copy is made only once per load.
                data.damaged = false;
            }
            String model = Build.MODEL == null ? "" : Build.MODEL;
            // The device model, cut to 24 chars, goes to ensureProfile. A null model becomes an
            // empty string.
            data.ensureProfile(model.length() > 24 ? model.substring(0, 24) : model);
        }
        return data;
    }

    // Writes atomically into the app-private folder. The previous file is kept once as .bak.
    static synchronized void save(Context context) {
        if (data == null)
            return;
        // Cleared before writing, so a touch that arrives after this point schedules a fresh save
        // instead of being absorbed.
        pending = false;
        try {
            File dir = context.getFilesDir();
            File tmp = new File(dir, FILE + ".tmp");
            // The new content goes to .tmp first, so a failed write leaves the current file
            // untouched.
            Files.write(tmp.toPath(), data.toJson().getBytes(StandardCharsets.UTF_8));
            File cur = new File(dir, FILE);
            // Only the last previous version survives as .bak, because each save replaces it.
            if (cur.exists())
                Files.copy(cur.toPath(), new File(dir, FILE + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), cur.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            // Saving is best-effort; the next change will try again.
        }
    }

    // Batch rapid changes into one write a few seconds later.
    static void touch(Context context) {
        // Check-and-set under the class lock, so at most one delayed save is queued at a time.
        synchronized (Store.class) {
            if (pending)
                return;
            pending = true;
        }
        // The application context keeps the 3-second callback from holding on to an activity.
        Context app = context.getApplicationContext();
        Lib.MAIN.postDelayed(() -> save(app), 3000);
    }

    static synchronized void resetForTest() {
        data = null;
        pending = false;
    }
}
