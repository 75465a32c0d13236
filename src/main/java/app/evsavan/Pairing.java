package app.evsavan;

import org.json.JSONObject;

/** A pairing code: {"app": "evsavan", "url": sync address, "key": key}. */
final class Pairing {

    private Pairing() {}

    static final class Code {
        final String app, url, key;

        Code(String app, String url, String key) {
            this.app = app;
            this.url = url;
            this.key = key;
        }
    }

    /** Null for text that is not such an object, a bad address or a key shorter than 8. */
    static Code parse(String text) {
        try {
            JSONObject o = new JSONObject(text.trim());
            Code c = new Code(o.optString("app"), o.optString("url").trim(), o.optString("key").trim());
            return Sync.validUrl(c.url) && c.key.length() >= 8 ? c : null;
        } catch (Exception e) {
            return null;
        }
    }
}
