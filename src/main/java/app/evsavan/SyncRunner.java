package app.evsavan;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

// Runs the read+push sync trip on a worker thread and reports the result.
final class SyncRunner {

    private SyncRunner() {}

    static interface Done {
        void done(boolean ok, String message, boolean changed);
    }

    /**
     * Both URL and key must be non-empty.
     */
    static boolean configured(Data data) {
        return !data.syncUrl.isEmpty() && !data.syncKey.isEmpty();
    }

    /**
     * Cleared only in finish, fail and the dropped-answer branches. A path that reaches none of
     * them blocks every later trip.
     */
    private static boolean running;

    /** True while a sync trip is in flight. */
    static boolean running() {
        return running;
    }

    static String describe(Context context, Exception error) {
        // Unknown failure codes and any other exception get the generic network message.
        if (error instanceof Net.Fail)
            switch (((Net.Fail) error).code) {
                case "key": return context.getString(R.string.sync_err_key);
                case "many": return context.getString(R.string.sync_err_many);
                case "big": return context.getString(R.string.sync_err_big);
                case "http": return context.getString(R.string.sync_err_http);
                case "answer": return context.getString(R.string.sync_err_answer);
                default: return context.getString(R.string.sync_err_net);
            }
        return context.getString(R.string.sync_err_net);
    }

    // Sequence: pull (worker) -> apply + build push (main) -> push (worker) -> commit + apply (main).
    static void run(Context context, Done done) {
        Context app = context.getApplicationContext();
        Data data = Store.data(app);
        if (!configured(data)) {
            if (done != null)
                done.done(false, app.getString(R.string.sync_not_set), false);
            return;
        }
        if (running)
            // Only one sync trip at a time.
            return;
        running = true;
        // URL, key and since are copied before the worker starts, so the worker never reads data
        // and step2 can detect changed settings.
        String url = data.syncUrl;
        String key = data.syncKey;
        long since = data.since;
        JSONObject empty = new JSONObject();
        // Step 1: empty pull to find out what the server has + current seq.
        Lib.BG.execute(() -> {
            try {
                JSONObject answer = Net.post(url, key, since, empty);
                Lib.MAIN.post(() -> step2(app, data, url, key, answer, done));
            } catch (IOException error) {
                Lib.MAIN.post(() -> fail(app, data, error, done));
            }
        });
    }

    private static void step2(Context app, Data data, String url, String key,
                              JSONObject pullAnswer, Done done) {
        try {
            // The server settings may have changed while the pull was in flight; then this
            // answer belongs to another server and is dropped, and the trip starts again with
            // the settings as they are now.
            if (!url.equals(data.syncUrl) || !key.equals(data.syncKey)) {
                running = false;
                run(app, done);
                return;
            }
            Sync.Stats stats = Sync.pull(data, pullAnswer);
            Sync.Pending pending = Sync.makePush(data, System.currentTimeMillis());
            if (pending.push.isEmpty()) {
                // Nothing to send, so the trip ends with sent 0.
                finish(app, data, stats, 0, done);
                return;
            }
            JSONObject recs = new JSONObject();
            for (Map.Entry<String, JSONObject> e : pending.push.entrySet())
                recs.put(e.getKey(), e.getValue());
            // Read again because the pull above may have advanced since.
            long since = data.since;
            Lib.BG.execute(() -> {
                try {
                    JSONObject second = Net.post(url, key, since, recs);
                    Lib.MAIN.post(() -> {
                        try {
                            // Likewise for the push: its records stay pending for the new server.
                            if (!url.equals(data.syncUrl) || !key.equals(data.syncKey)) {
                                running = false;
                                run(app, done);
                                return;
                            }
                            // Commit happens only after the second post has returned.
                            Sync.commit(data, pending);
                            Sync.Stats extra = Sync.pull(data, second);
                            stats.added += extra.added;
                            stats.removed += extra.removed;
                            stats.shortcuts += extra.shortcuts;
                            stats.profiles += extra.profiles;
                            stats.changed |= extra.changed;
                            finish(app, data, stats, pending.push.size(), done);
                        } catch (RuntimeException error) {
                            // Runtime errors while applying are wrapped, so fail reports the
                            // generic network message.
                            fail(app, data, new IOException(error), done);
                        }
                    });
                } catch (IOException error) {
                    Lib.MAIN.post(() -> fail(app, data, error, done));
                }
            });
        } catch (Exception error) {
            fail(app, data, error, done);
        }
    }

    private static void finish(Context app, Data data, Sync.Stats stats, int sent, Done done) {
        running = false;
        // syncAt is set only on success; fail leaves it unchanged.
        data.syncAt = System.currentTimeMillis();
        data.syncMsg = app.getString(R.string.sync_ok, sent,
                stats.added + stats.shortcuts + stats.profiles, stats.removed);
        Store.save(app);
        if (done != null)
            done.done(true, data.syncMsg, stats.changed);
    }

    private static void fail(Context app, Data data, Exception error, Done done) {
        running = false;
        // The failure text is stored and saved like a success message, and changed is always
        // reported as false.
        data.syncMsg = describe(app, error);
        Store.save(app);
        if (done != null)
            done.done(false, data.syncMsg, false);
    }

    // Settings shortcut: strip the scheme, keep just the host (blank when not configured).
    static String serverLabel(Data data) {
        if (!configured(data))
            return "";
        String rest = data.syncUrl.replaceFirst("^[a-zA-Z]+://", "");
        int slash = rest.indexOf('/');
        return slash > 0 ? rest.substring(0, slash) : rest;
    }

    // Setting or changing the server resets the sync state; the next trip
    // will fetch everything from scratch.
    static void setServer(Data data, String url, String key) {
        data.syncUrl = url;
        data.syncKey = key;
        // since 0 and an empty known make every local record look new, so the next trip pushes
        // everything and pulls from seq 0.
        data.since = 0;
        data.known.clear();
        data.src.clear();
        data.syncAt = 0;
        data.syncMsg = "";
    }
}
