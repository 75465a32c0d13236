/*
 * Sends one sync request as a JSON POST of a since value and a recs object, authorized with a
 * bearer key, and returns the server's parsed answer. HTTP status codes become Fail codes, and any
 * other non-IO exception is wrapped in an IOException, so callers handle a single exception type.
 */
package app.evsavan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The sync POST: {"since", "recs"} out, {"seq", "recs"} back. */
final class Net {

    private Net() {}

    /** A failure the server gave, by its code: key, many, big, http or answer. */
    static final class Fail extends IOException {
        final String code;

        Fail(String code) {
            super(code);
            this.code = code;
        }
    }

    static JSONObject post(String url, String key, long since, JSONObject recs) throws IOException {
        HttpURLConnection c = null;
        try {
            byte[] body = new JSONObject().put("since", since).put("recs", recs).toString()
                    .getBytes(StandardCharsets.UTF_8);
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + key);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is built in full before connecting, so its exact length is known and the
            // request is sent with that Content-Length in one write.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int code = c.getResponseCode();
            // The specific codes are checked before the general range, so 413 gives "big" and not
            // "http".
            if (code == 401 || code == 403) throw new Fail("key");
            if (code == 429) throw new Fail("many");
            if (code == 413) throw new Fail("big");
            if (code < 200 || code > 299) throw new Fail("http");
            JSONObject answer;
            try (InputStream in = c.getInputStream()) {
                answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (org.json.JSONException e) {
                throw new Fail("answer");
            }
            // A successful result always holds a seq key and a recs object, so callers can read
            // both without checking.
            if (!answer.has("seq") || answer.optJSONObject("recs") == null) throw new Fail("answer");
            return answer;
        } catch (IOException e) {
            // IOException, including every Fail thrown above, passes through unchanged; only other
            // exceptions reach the wrapping branch below.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // This runs on success and on every failure path, so the connection is released
            // whichever code is thrown.
            if (c != null) c.disconnect();
        }
    }
}
