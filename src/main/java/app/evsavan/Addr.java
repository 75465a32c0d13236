/*
 * Turns loadbox text into a navigable URL and builds dropdown suggestions from the shared Data.
 * resolve() tries, in order: a trailing-dot shorthand, an exact keyword, blocked schemes, a full
 * scheme URL, an IP or localhost address, a host-like name, and finally a search URL from
 * searchUrl(). suggest() merges keywords, bookmark and menu entries, then history, and keeps a
 * list of URLs already emitted so each URL appears at most once.
 */
package app.evsavan;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

// Address handling: decide whether the loadbox is a URL, a keyword, or a
// search query, and build suggestions for the dropdown.
final class Addr {

    private Addr() { }

    /**
     * Type codes stored in Item.type.
     */
    static final int KEYWORD  = 0;
    static final int BOOKMARK = 1;
    static final int HISTORY  = 2;
    static final int SEARCH   = 3;

    static final class Item {
        final int type; final String title; final String url;
        Item(int t, String ti, String u) { type = t; title = ti; url = u; }
    }

    private static final Pattern SCHEME  =
        Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*://\\S+$");
    /**
     * Needs a dot followed by a final label of two or more letters, with an optional port, path,
     * query or fragment. "abc.de/x" matches; "abc.d1" does not.
     */
    private static final Pattern HOSTLIKE =
        Pattern.compile("^[^\\s/?#]+\\.[A-Za-z]{2,}([:/?#]\\S*)?$");
    /**
     * Matches four dot-separated groups of 1 to 3 digits, or localhost, either with an optional
     * port or path. The match ignores case, so "LOCALHOST:8080" matches.
     */
    private static final Pattern IPLIKE  =
        Pattern.compile("^(\\d{1,3}\\.){3}\\d{1,3}([:/?#]\\S*)?$"
            + "|^localhost([:/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Any unrecognised or null engine falls back to the last base. The query is form-encoded as
     * UTF-8, so a space becomes '+'; the raw query is appended only if encoding throws.
     */
    static String searchUrl(String engine, String query) {
        String base;
        if ("duckduckgo".equals(engine))   base = "https://duckduckgo.com/?q=";
        else if ("bing".equals(engine))    base = "https://www.bing.com/search?q=";
        else                               base = "https://www.google.com/search?q=";
        try {
            return base + URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
            return base + query;
        }
    }

    // Turn what was typed into a navigable URL.
    static String resolve(String raw, Data data) {
        // Null or blank input returns the empty string rather than a URL.
        String input = raw == null ? "" : raw.trim();
        if (input.isEmpty()) return "";
        String lower = input.toLowerCase(Locale.ROOT);

        // Trailing-dot shorthand: "google." → https://google.com
        if (lower.endsWith(".") && !lower.contains(" ")) {
            String host = lower.replaceAll("\\.+$", "");
            if (!host.isEmpty()) {
                if (!host.contains(".")) host = host + ".com";
                return "https://" + host;
            }
        }

        // Keywords are looked up by the lowercased input, override every rule after this point,
        // and are returned exactly as stored.
        String kw = data.keywords.get(lower);
        if (kw != null) return kw;

        // Script, data and file schemes are never navigated to directly;
        // they are treated as search text.
        if (lower.startsWith("javascript:") || lower.startsWith("data:")
                || lower.startsWith("file:")) {
            // The original-case input, not the lowercased copy, becomes the search text.
            return searchUrl(data.search, input);
        }
        // These checks run on the original input, so the returned URL keeps its case. IP and
        // localhost input gets http; other host-like input gets https.
        if (SCHEME.matcher(input).matches()) return input;
        if (IPLIKE.matcher(input).matches()) return "http://" + input;
        if (HOSTLIKE.matcher(input).matches()) return "https://" + input;
        return searchUrl(data.search, input);
    }

    static String host(String url) {
        if (url == null) return "";
        String t = url.replaceFirst("^[a-zA-Z]+://", "");
        int slash = t.indexOf('/');
        if (slash >= 0) t = t.substring(0, slash);
        return t.startsWith("www.") ? t.substring(4) : t;
    }

    // Suggestions for the dropdown. Keywords first, then bookmarks/menu
    // entries, then history. Empty input yields nothing.
    static List<Item> suggest(Data d, String raw, int limit) {
        List<Item> out = new ArrayList<Item>();
        String q = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return out;
        // Holds the URLs already emitted; each later source skips URLs found here.
        List<String> seen = new ArrayList<String>();

        // Exact keyword match
        String exact = d.keywords.get(q);
        if (exact != null) {
            out.add(new Item(KEYWORD, q + "  →  " + host(exact), exact));
            seen.add(exact);
        }
        // At most three other keywords that start with the typed text
        int kwCount = 0;
        // Prefix matches follow the map's iteration order. limit is not checked here, so the exact
        // match plus up to three prefix matches can exceed it.
        for (Map.Entry<String, String> k : d.keywords.entrySet()) {
            if (k.getKey().equals(q)) continue;
            if (!k.getKey().startsWith(q)) continue;
            if (seen.contains(k.getValue())) continue;
            if (kwCount >= 3) break;
            out.add(new Item(KEYWORD, k.getKey() + "  →  " + host(k.getValue()), k.getValue()));
            seen.add(k.getValue());
            kwCount++;
        }

        // Bookmarks / menu manager entries
        Data.Profile p = d.current();
        if (p != null) {
            List<String[]> all = new ArrayList<String[]>();
            // Entries from bar come before entries from menu, so bar entries are offered first.
            // Each entry is used as [title, url] and matches on a substring of either field.
            Data.flatten(p.bar, "", all);
            Data.flatten(p.menu, "", all);
            for (String[] e : all) {
                if (out.size() >= limit) break;
                boolean match = e[0].toLowerCase(Locale.ROOT).contains(q)
                    || e[1].toLowerCase(Locale.ROOT).contains(q);
                if (match && !seen.contains(e[1])) {
                    out.add(new Item(BOOKMARK, e[0], e[1]));
                    seen.add(e[1]);
                }
            }
        }

        // History
        for (Data.Visit h : d.history) {
            // History is scanned in d.history order until out reaches limit. When a visit has a
            // blank title, its URL is used as the label.
            if (out.size() >= limit) break;
            boolean match = h.url.toLowerCase(Locale.ROOT).contains(q)
                || h.title.toLowerCase(Locale.ROOT).contains(q);
            if (match && !seen.contains(h.url)) {
                out.add(new Item(HISTORY, h.title.isEmpty() ? h.url : h.title, h.url));
                seen.add(h.url);
            }
        }
        return out;
    }
}
