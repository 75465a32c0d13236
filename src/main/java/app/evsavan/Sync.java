/*
 * Turns the local profiles, bookmarks and keyword shortcuts into flat JSON records keyed by a
 * hashed id, and merges records from a sync server back into the same model. gather walks the
 * model into records; makePush compares each record's fingerprint with the sync state in
 * data.known and produces the changed and deleted records; commit stores that state once a push
 * has been accepted; pull applies incoming records newer than the known ones and advances
 * data.since. sync runs these in order: an empty pull, then a push built from the merged model,
 * then a pull of the push's answer.
 */
package app.evsavan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Standalone sync step: build the local record set, take a pull+push answer and apply
// remote changes as simple records.
final class Sync {

    private Sync() {}

    /**
     * Profile ids allowed in records: 1 to 40 letters, digits, underscores or hyphens.
     */
    private static final Pattern PID = Pattern.compile("^[A-Za-z0-9_\\-]{1,40}$");
    /**
     * Accepts only http or https URLs with no whitespace anywhere after the scheme.
     */
    private static final Pattern URL = Pattern.compile("^https?://\\S+$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns the first length hex characters of the SHA-1 of the UTF-8 text; a digest has 40, so
     * a larger length fails in substring and comes out as IllegalStateException.
     */
    static String sha(String text, int length) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte widens to a signed int, so the mask is needed: byte -1 becomes 255 and
            // prints as "ff" rather than a negative value.
            for (int byteValue : digest)
                out.append(String.format("%02x", byteValue & 0xFF));
            return out.substring(0, length);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static String ridProfile(String id) {
        return "p_" + sha(id, 16);
    }

    static String ridKeyword(String keyword) {
        return "k_" + sha(keyword, 16);
    }

    /**
     * The id depends on profile, area, folder path and URL, so moving a bookmark to another folder
     * gives it a new id; makePush then sends a deletion for the old id and an addition for the new
     * one.
     */
    static String ridBookmark(String profile, String area, List<String> folders, String url) {
        return "b_" + sha(profile + "\n" + area + "\n" + String.join("\u001F", folders) + "\n" + url, 20);
    }

    // Canonical fingerprint: hash every field except the metadata
    // (u=timestamp, d=deletion flag, x=order, q and id) in sorted order.
    static String hash(JSONObject record) {
        // The TreeMap sorts keys, so the fingerprint does not depend on the order in which the
        // JSON object lists them. Strings are quoted, so the string "1" and the number 1 hash
        // differently. The s field is not in the skip list and counts.
        TreeMap<String, String> map = new TreeMap<>();
        Iterator<String> it = record.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals("u") || key.equals("q") || key.equals("d")
                    || key.equals("id") || key.equals("x"))
                continue;
            Object value = record.opt(key);
            map.put(key, value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
        }
        return sha(map.toString(), 16);
    }

    static boolean validUrl(String url) {
        return url != null && URL.matcher(url).matches();
    }

    // All live, valid items as a map rid -> record (without u), with origin status s.
    static Map<String, JSONObject> gather(Data data) {
        // Insertion-ordered; a second item with the same id replaces the first in place, so two
        // identical URLs in the same folder path of one area become one record.
        Map<String, JSONObject> out = new LinkedHashMap<>();
        try {
            for (Data.Profile profile : data.profiles) {
                // A profile with an invalid id is skipped together with all of its bookmarks.
                if (!PID.matcher(profile.id).matches())
                    continue;
                // The badge keeps only its first code point, so a surrogate-pair emoji is not cut
                // in half; an empty badge is sent as "?".
                out.put(ridProfile(profile.id), new JSONObject()
                        .put("k", "p").put("pid", profile.id).put("n", profile.name)
                        .put("c", profile.color)
                        .put("b", profile.badge.isEmpty() ? "?"
                                : profile.badge.substring(0, profile.badge.offsetByCodePoints(0, 1)))
                        .put("o", profile.phoneOrigin ? "phone" : "pc"));
                for (String area : new String[] { "bar", "menu" })
                    walk(profile.area(area), profile.id, area, new ArrayList<>(), out);
            }
            for (Map.Entry<String, String> entry : data.keywords.entrySet()) {
                if (!validUrl(entry.getValue()) || entry.getKey().contains(" "))
                    continue;
                out.put(ridKeyword(entry.getKey()), new JSONObject()
                        .put("k", "k").put("w", entry.getKey()).put("url", entry.getValue()));
            }
            // s is "p" for ids listed in data.src or never synced, else "c". A new local bookmark
            // is therefore "p", while one first received from the server with another s is "c".
            for (Map.Entry<String, JSONObject> entry : out.entrySet())
                entry.getValue().put("s",
                        data.src.contains(entry.getKey()) || !data.known.containsKey(entry.getKey())
                                ? "p" : "c");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return out;
    }

    /**
     * folders works as a stack holding the path to the current node; it is popped after each
     * recursion so siblings see their own path.
     */
    private static void walk(List<Data.Node> nodes, String pid, String area,
                             List<String> folders, Map<String, JSONObject> out) throws Exception {
        for (Data.Node node : nodes) {
            if (node.folder()) {
                folders.add(node.title);
                walk(node.kids, pid, area, folders, out);
                folders.remove(folders.size() - 1);
            } else if (validUrl(node.url)) {
                JSONArray folderArray = new JSONArray();
                for (String folder : folders)
                    folderArray.put(folder);
                out.put(ridBookmark(pid, area, folders, node.url), new JSONObject()
                        .put("k", "b").put("p", pid).put("a", area).put("f", folderArray)
                        .put("t", node.title.isEmpty() ? node.url : node.title).put("url", node.url));
            }
        }
    }

    // Applying changes. Kinds are sorted so that b-records only appear in an already
    // synced profile; a record is only applied when its u is newer than the known one.
    static final class Stats {
        /**
         * Counters filled by pull; sent is set only by sync, and changed says whether the tree or
         * keyword map was modified.
         */
        int added;
        int removed;
        int shortcuts;
        int profiles;
        int sent;
        boolean changed;
    }

    static Stats pull(Data data, JSONObject answer) {
        Stats stats = new Stats();
        JSONObject recs = answer == null ? null : answer.optJSONObject("recs");
        if (recs != null) {
            List<String> rids = new ArrayList<>();
            Iterator<String> it = recs.keys();
            while (it.hasNext())
                rids.add(it.next());
            // The subtraction cannot overflow because order returns only 0 to 3.
            Collections.sort(rids, (a, b) ->
                    order(recs.optJSONObject(a)) - order(recs.optJSONObject(b)));
            for (String rid : rids) {
                JSONObject rec = recs.optJSONObject(rid);
                if (rec == null)
                    continue;
                long u = rec.optLong("u");
                Data.Known known = data.known.get(rid);
                // Equal timestamps are skipped too. A record without u reads as 0, so it is
                // applied only when its id is still unknown.
                if (known != null && u <= known.u)
                    continue;
                // Without a k field the kind comes from the id prefix, as in "b_…".
                String kind = rec.optString("k", rid.substring(0, 1));
                if (rec.optInt("d") != 0)
                    applyDelete(data, rid, kind, stats);
                else
                    applyRecord(data, rid, kind, rec, stats);
                // The sync state is stored even when applyRecord rejected the record, so the same
                // version is not applied again on a later pull.
                Data.Known record = new Data.Known();
                record.h = rec.optInt("d") != 0 ? "" : hash(rec);
                record.u = u;
                record.d = rec.optInt("d") != 0;
                data.known.put(rid, record);
                if (!record.d && "p".equals(rec.optString("s")))
                    data.src.add(rid);
            }
            // Runs after all records so bookmarks that received an ord are put into order once per
            // pull.
            if (stats.changed)
                for (Data.Profile profile : data.profiles) {
                    Data.Node.sortLike(profile.bar);
                    Data.Node.sortLike(profile.menu);
                }
        }
        // A seq that is present but not a number leaves data.since unchanged.
        if (answer != null && answer.has("seq"))
            data.since = answer.optLong("seq", data.since);
        return stats;
    }

    /**
     * Profiles go first and bookmarks last, so a bookmark that arrives with its new profile finds
     * that profile in place.
     */
    private static int order(JSONObject rec) {
        String kind = rec == null ? "" : rec.optString("k");
        return kind.equals("p") ? 0 : kind.equals("k") ? 1 : kind.equals("b") ? 2 : 3;
    }

    private static void applyRecord(Data data, String rid, String kind, JSONObject rec, Stats stats) {
        if (kind.equals("p")) {
            String pid = rec.optString("pid");
            if (!PID.matcher(pid).matches())
                return;
            // Only a newly created profile increases stats.profiles; an existing one is updated in
            // place.
            Data.Profile profile = data.profile(pid);
            if (profile == null) {
                profile = new Data.Profile();
                profile.id = pid;
                data.profiles.add(profile);
                stats.profiles++;
            }
            // clip counts UTF-16 units, not code points.
            profile.name = clip(rec.optString("n", pid), 60);
            profile.color = clip(rec.optString("c", "#7C5CFF"), 9);
            String badge = rec.optString("b", "?");
            profile.badge = badge.isEmpty() ? "?"
                    : badge.substring(0, badge.offsetByCodePoints(0, 1));
            profile.phoneOrigin = "phone".equals(rec.optString("o"));
            stats.changed = true;
        } else if (kind.equals("k")) {
            // The keyword is trimmed and lower-cased with the ROOT locale, so "Wiki " is stored as
            // "wiki". Overwriting an existing word still counts as a shortcut.
            String word = rec.optString("w").trim().toLowerCase(Locale.ROOT);
            String url = rec.optString("url");
            if (word.isEmpty() || word.contains(" ") || !validUrl(url))
                return;
            data.keywords.put(word, url);
            stats.shortcuts++;
            stats.changed = true;
        } else if (kind.equals("b")) {
            String pid = rec.optString("p");
            String area = rec.optString("a");
            String url = rec.optString("url");
            String title = rec.optString("t");
            JSONArray folders = rec.optJSONArray("f");
            Data.Profile profile = data.profile(pid);
            // A bookmark whose profile is missing, whose area is neither bar nor menu, or whose
            // URL is invalid is dropped here, but pull still records its timestamp.
            if (profile == null || !(area.equals("bar") || area.equals("menu"))
                    || folders == null || !validUrl(url))
                return;
            List<Data.Node> list = profile.area(area);
            // Each path segment reuses the first folder with that title at that level and creates
            // it when there is none.
            for (int i = 0; i < folders.length(); i++) {
                String name = folders.optString(i);
                Data.Node folder = null;
                for (Data.Node node : list)
                    if (node.folder() && node.title.equals(name)) {
                        folder = node;
                        break;
                    }
                if (folder == null) {
                    folder = Data.Node.folder(name);
                    list.add(folder);
                }
                list = folder.kids;
            }
            int ord = rec.optInt("x", -1);
            // A link with the same URL already in the target folder is updated rather than
            // duplicated and does not count as added.
            for (Data.Node node : list)
                if (!node.folder() && node.url.equals(url)) {
                    if (!title.isEmpty())
                        node.title = title;
                    if (ord >= 0)
                        node.ord = ord;
                    stats.changed = true;
                    return;
                }
            Data.Node node = Data.Node.link(title.isEmpty() ? url : title, url);
            // A record without x leaves ord at -1.
            node.ord = ord;
            list.add(node);
            stats.added++;
            stats.changed = true;
        }
    }

    private static String clip(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }

    private static void applyDelete(Data data, String rid, String kind, Stats stats) {
        if (kind.equals("p")) {
            // Walks backwards so removing by index does not skip the following profile. The
            // profile's bookmarks go with it, and its tab entries are dropped as well.
            for (int i = data.profiles.size() - 1; i >= 0; i--)
                if (ridProfile(data.profiles.get(i).id).equals(rid)) {
                    data.tabs.remove(data.profiles.get(i).id);
                    data.tabIndex.remove(data.profiles.get(i).id);
                    data.profiles.remove(i);
                    stats.removed++;
                    stats.changed = true;
                }
        } else if (kind.equals("b")) {
            // Stops at the first match across all profiles and areas.
            for (Data.Profile profile : data.profiles)
                for (String area : new String[] { "bar", "menu" })
                    if (strip(profile.area(area), profile.id, area, new ArrayList<>(), rid)) {
                        stats.removed++;
                        stats.changed = true;
                        return;
                    }
        } else if (kind.equals("k"))
            for (String word : new ArrayList<>(data.keywords.keySet()))
                if (ridKeyword(word).equals(rid)) {
                    data.keywords.remove(word);
                    stats.removed++;
                    stats.changed = true;
                }
    }

    private static boolean strip(List<Data.Node> nodes, String pid, String area,
                                 List<String> folders, String rid) {
        // Iterates a copy so the matching node can be removed from the live list.
        for (Data.Node node : new ArrayList<>(nodes)) {
            if (node.folder()) {
                folders.add(node.title);
                if (strip(node.kids, pid, area, folders, rid))
                    return true;
                folders.remove(folders.size() - 1);
            } else if (ridBookmark(pid, area, folders, node.url).equals(rid)) {
                nodes.remove(node);
                return true;
            }
        }
        return false;
    }

    // Records that changed since the last sync, plus deletions for known records that are gone locally.
    static Pending makePush(Data data, long now) {
        Pending pending = new Pending();
        Map<String, JSONObject> local = gather(data);
        try {
            for (Map.Entry<String, JSONObject> entry : local.entrySet()) {
                String hash = hash(entry.getValue());
                Data.Known known = data.known.get(entry.getKey());
                // Unchanged records are not sent; a record whose known state is a deletion is sent
                // again as a new record.
                if (known != null && !known.d && known.h.equals(hash))
                    continue;
                // The new timestamp is always above the last known one, even with a slow clock:
                // known u 5000 and now 4000 give 5001.
                long u = Math.max(now, known == null ? 0 : known.u + 1);
                // Copied through its JSON text, so adding u leaves the gathered record untouched.
                JSONObject rec = new JSONObject(entry.getValue().toString());
                rec.put("u", u);
                pending.push.put(entry.getKey(), rec);
                Data.Known record = new Data.Known();
                record.h = hash;
                record.u = u;
                pending.known.put(entry.getKey(), record);
            }
            // Known ids missing locally and not already deleted become deletions; the kind is the
            // first character of the id.
            for (Map.Entry<String, Data.Known> entry : data.known.entrySet())
                if (!local.containsKey(entry.getKey()) && !entry.getValue().d) {
                    long u = Math.max(now, entry.getValue().u + 1);
                    pending.push.put(entry.getKey(), new JSONObject()
                            .put("k", entry.getKey().substring(0, 1)).put("d", 1).put("u", u));
                    Data.Known record = new Data.Known();
                    record.u = u;
                    record.d = true;
                    pending.known.put(entry.getKey(), record);
                }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return pending;
    }

    static final class Pending {
        /**
         * Records to send, in gathering order.
         */
        final Map<String, JSONObject> push = new LinkedHashMap<>();
        /**
         * Sync state to store for each sent id, applied by commit.
         */
        final Map<String, Data.Known> known = new HashMap<>();
    }

    // What was pushed arrived safely -> sync state, own items are now "c".
    static void commit(Data data, Pending pending) {
        // Overwrites any older state for the same ids.
        data.known.putAll(pending.known);
        for (Map.Entry<String, JSONObject> entry : pending.push.entrySet())
            if ("p".equals(entry.getValue().optString("s")))
                data.src.add(entry.getKey());
    }

    static interface Post {
        /**
         * Sends the records changed since the given sequence and returns the server's answer,
         * which pull reads for recs and seq.
         */
        JSONObject post(long since, JSONObject recs) throws IOException;
    }

    // Full sync trip over injected POST: read -> build -> push -> apply.
    static Stats sync(Data data, Post post, long now) throws IOException {
        // Pulling first merges remote changes and advances data.since, so makePush only sends what
        // still differs after that merge.
        Stats first = pull(data, post.post(data.since, new JSONObject()));
        Pending pending = makePush(data, now);
        if (!pending.push.isEmpty()) {
            JSONObject recs = new JSONObject();
            try {
                for (Map.Entry<String, JSONObject> entry : pending.push.entrySet())
                    recs.put(entry.getKey(), entry.getValue());
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
            // If this post throws IOException, commit is skipped and the known state stays as it
            // was, so the same records are pushed again on the next trip.
            JSONObject answer = post.post(data.since, recs);
            // Only record the sync state once the server has accepted it.
            commit(data, pending);
            Stats second = pull(data, answer);
            first.added += second.added;
            first.removed += second.removed;
            first.shortcuts += second.shortcuts;
            first.profiles += second.profiles;
            first.changed |= second.changed;
        }
        // sent is 0 when nothing differed and no push was made.
        first.sent = pending.push.size();
        return first;
    }
}
