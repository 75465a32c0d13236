package app.evsavan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The whole model, kept in one JSON file by Store. */
final class Data {

    /** Profile colours, handed out in turn to new profiles. */
    private static final String[] COLORS = {"#64B5F6", "#4CD98A", "#FFB300", "#FF7A7A", "#7C5CFF", "#26C6DA"};

    final List<Profile> profiles = new ArrayList<>();
    /** Id of the profile in use. */
    String currentId = "";
    final Map<String, String> keywords = new LinkedHashMap<>();
    /** Newest first. */
    final List<Visit> history = new ArrayList<>();
    String search = "google";
    boolean closePanels = true;
    boolean desktop;
    boolean freeze;
    boolean autoSync;
    String screen = "auto";
    String syncUrl = "";
    String syncKey = "";
    long since;
    long syncAt;
    String syncMsg = "";
    final Map<String, Known> known = new HashMap<>();
    final Set<String> src = new HashSet<>();
    final Map<String, List<TabState>> tabs = new HashMap<>();
    final Map<String, Integer> tabIndex = new HashMap<>();
    boolean damaged;

    static final class Profile {
        String id = "";
        String name = "";
        String color = COLORS[0];
        String badge = "?";
        boolean phoneOrigin;
        final List<Node> bar = new ArrayList<>();
        final List<Node> menu = new ArrayList<>();

        List<Node> area(String area) {
            return area.equals("bar") ? bar : menu;
        }
    }

    /** A link (kids null) or a folder (kids set, url empty). */
    static final class Node {
        String title = "";
        String url = "";
        List<Node> kids;
        /** Order as a peer sends it; -1 when none. */
        int ord = -1;

        boolean folder() {
            return kids != null;
        }

        static Node folder(String name) {
            Node n = new Node();
            n.title = name;
            n.kids = new ArrayList<>();
            return n;
        }

        static Node link(String title, String url) {
            Node n = new Node();
            n.title = title;
            n.url = url;
            return n;
        }

        /** Orders each list, folders' kids too, by ord; nodes without one keep their place. */
        static void sortLike(List<Node> list) {
            List<Integer> at = new ArrayList<>();
            List<Node> ordered = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Node n = list.get(i);
                if (n.folder()) sortLike(n.kids);
                if (n.ord >= 0) {
                    at.add(i);
                    ordered.add(n);
                }
            }
            ordered.sort((a, b) -> Integer.compare(a.ord, b.ord));
            for (int i = 0; i < at.size(); i++) list.set(at.get(i), ordered.get(i));
        }
    }

    static final class Visit {
        String url = "";
        String title = "";
    }

    /** What this device knows of a synced record: its hash, stamp and deletion. */
    static final class Known {
        String h = "";
        long u;
        boolean d;
    }

    static final class TabState {
        String url = "";
        String title = "";
        boolean pinned;
    }

    /** One [title, url] per link, the folder path in front of the title. */
    static void flatten(List<Node> nodes, String prefix, List<String[]> out) {
        for (Node n : nodes) {
            if (n.folder()) flatten(n.kids, prefix + n.title + " / ", out);
            else out.add(new String[]{prefix + n.title, n.url});
        }
    }

    Profile profile(String id) {
        for (Profile p : profiles) if (p.id.equals(id)) return p;
        return null;
    }

    Profile current() {
        Profile p = profile(currentId);
        return p != null || profiles.isEmpty() ? p : profiles.get(0);
    }

    /** There is always a profile and a current one; the first is named after the device model. */
    void ensureProfile(String model) {
        if (profiles.isEmpty()) newProfile(model.trim().isEmpty() ? "Phone" : model.trim());
        if (profile(currentId) == null) currentId = profiles.get(0).id;
    }

    /** A phone profile with a fresh id, the next colour and its badge letter. */
    Profile newProfile(String name) {
        Profile p = new Profile();
        p.id = "ph" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1296), 36);
        p.name = name;
        p.color = COLORS[profiles.size() % COLORS.length];
        p.badge = name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        p.phoneOrigin = true;
        profiles.add(p);
        return p;
    }

    // ---- JSON ----------------------------------------------------------

    /** Empty text gives a fresh model; text that does not parse a fresh one marked damaged. */
    static Data fromJson(String text) {
        Data d = new Data();
        if (text == null || text.trim().isEmpty()) return d;
        try {
            JSONObject o = new JSONObject(text);
            JSONArray ps = o.optJSONArray("profiles");
            for (int i = 0; ps != null && i < ps.length(); i++) {
                JSONObject j = ps.getJSONObject(i);
                Profile p = new Profile();
                p.id = j.getString("id");
                p.name = j.optString("name");
                p.color = j.optString("color", p.color);
                p.badge = j.optString("badge", "?");
                p.phoneOrigin = j.optBoolean("phone");
                readNodes(j.optJSONArray("bar"), p.bar);
                readNodes(j.optJSONArray("menu"), p.menu);
                d.profiles.add(p);
            }
            d.currentId = o.optString("current");
            JSONArray kw = o.optJSONArray("keywords");
            for (int i = 0; kw != null && i < kw.length(); i++)
                d.keywords.put(kw.getJSONArray(i).getString(0), kw.getJSONArray(i).getString(1));
            JSONArray hs = o.optJSONArray("history");
            for (int i = 0; hs != null && i < hs.length(); i++) {
                Visit v = new Visit();
                v.url = hs.getJSONObject(i).optString("url");
                v.title = hs.getJSONObject(i).optString("title");
                d.history.add(v);
            }
            d.search = o.optString("search", d.search);
            d.closePanels = o.optBoolean("closePanels", d.closePanels);
            d.desktop = o.optBoolean("desktop");
            d.freeze = o.optBoolean("freeze");
            d.autoSync = o.optBoolean("autoSync");
            d.screen = o.optString("screen", d.screen);
            d.syncUrl = o.optString("syncUrl");
            d.syncKey = o.optString("syncKey");
            d.since = o.optLong("since");
            d.syncAt = o.optLong("syncAt");
            d.syncMsg = o.optString("syncMsg");
            JSONObject kn = o.optJSONObject("known");
            for (Iterator<String> it = kn == null ? Collections.emptyIterator() : kn.keys(); it.hasNext(); ) {
                String rid = it.next();
                JSONObject j = kn.getJSONObject(rid);
                Known k = new Known();
                k.h = j.optString("h");
                k.u = j.optLong("u");
                k.d = j.optBoolean("d");
                d.known.put(rid, k);
            }
            JSONArray sr = o.optJSONArray("src");
            for (int i = 0; sr != null && i < sr.length(); i++) d.src.add(sr.getString(i));
            JSONObject ts = o.optJSONObject("tabs");
            for (Iterator<String> it = ts == null ? Collections.emptyIterator() : ts.keys(); it.hasNext(); ) {
                String pid = it.next();
                JSONArray a = ts.getJSONArray(pid);
                List<TabState> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    TabState s = new TabState();
                    s.url = a.getJSONObject(i).optString("url");
                    s.title = a.getJSONObject(i).optString("title");
                    s.pinned = a.getJSONObject(i).optBoolean("pinned");
                    list.add(s);
                }
                d.tabs.put(pid, list);
            }
            JSONObject ti = o.optJSONObject("tabIndex");
            for (Iterator<String> it = ti == null ? Collections.emptyIterator() : ti.keys(); it.hasNext(); ) {
                String pid = it.next();
                d.tabIndex.put(pid, ti.getInt(pid));
            }
            return d;
        } catch (Exception e) {
            Data fresh = new Data();
            fresh.damaged = true;
            return fresh;
        }
    }

    private static void readNodes(JSONArray a, List<Node> out) throws Exception {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            Node n = j.has("kids") ? Node.folder(j.optString("title")) : Node.link(j.optString("title"), j.optString("url"));
            n.ord = j.optInt("ord", -1);
            readNodes(j.optJSONArray("kids"), n.kids);
            out.add(n);
        }
    }

    private static JSONArray writeNodes(List<Node> nodes) throws Exception {
        JSONArray a = new JSONArray();
        for (Node n : nodes) {
            JSONObject j = new JSONObject().put("title", n.title).put("ord", n.ord);
            if (n.folder()) j.put("kids", writeNodes(n.kids));
            else j.put("url", n.url);
            a.put(j);
        }
        return a;
    }

    String toJson() {
        try {
            JSONObject o = new JSONObject();
            JSONArray ps = new JSONArray();
            for (Profile p : profiles)
                ps.put(new JSONObject().put("id", p.id).put("name", p.name).put("color", p.color)
                        .put("badge", p.badge).put("phone", p.phoneOrigin)
                        .put("bar", writeNodes(p.bar)).put("menu", writeNodes(p.menu)));
            o.put("profiles", ps).put("current", currentId);
            JSONArray kw = new JSONArray();
            for (Map.Entry<String, String> e : keywords.entrySet())
                kw.put(new JSONArray().put(e.getKey()).put(e.getValue()));
            o.put("keywords", kw);
            JSONArray hs = new JSONArray();
            for (Visit v : history) hs.put(new JSONObject().put("url", v.url).put("title", v.title));
            o.put("history", hs).put("search", search).put("closePanels", closePanels)
                    .put("desktop", desktop).put("freeze", freeze).put("autoSync", autoSync)
                    .put("screen", screen).put("syncUrl", syncUrl).put("syncKey", syncKey)
                    .put("since", since).put("syncAt", syncAt).put("syncMsg", syncMsg);
            JSONObject kn = new JSONObject();
            for (Map.Entry<String, Known> e : known.entrySet())
                kn.put(e.getKey(), new JSONObject().put("h", e.getValue().h)
                        .put("u", e.getValue().u).put("d", e.getValue().d));
            o.put("known", kn).put("src", new JSONArray(src));
            JSONObject ts = new JSONObject();
            for (Map.Entry<String, List<TabState>> e : tabs.entrySet()) {
                JSONArray a = new JSONArray();
                for (TabState s : e.getValue())
                    a.put(new JSONObject().put("url", s.url).put("title", s.title).put("pinned", s.pinned));
                ts.put(e.getKey(), a);
            }
            o.put("tabs", ts).put("tabIndex", new JSONObject(tabIndex));
            return o.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
