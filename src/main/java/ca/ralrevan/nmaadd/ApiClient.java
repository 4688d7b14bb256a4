/*
 * Sends JSON requests to a configurable base URL, replaying a stored session cookie and updating
 * it from each response's Set-Cookie headers. Both get and post go through request, which writes
 * an optional JSON body, reads the response and parses it into a JSONObject. Non-2xx responses
 * raise ApiError with the status and the body's "error" text. The cookie lives in private
 * SharedPreferences, so it survives across ApiClient instances.
 */
package ca.ralrevan.nmaadd;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Tiny cookie-based JSON client. The server hands out an nma_session cookie;
 * we capture Set-Cookie, replay it on every subsequent request, and persist it
 * so the worker stays signed in.
 */
public class ApiClient {
    /**
     * The path is appended directly, so callers pass paths starting with "/".
     */
    public static final String BASE = System.getProperty("nma.api.base", "https://app.example");
    private static final String PREFS = "nma_add_prefs";
    private static final String KEY_COOKIE = "session_cookie";

    private final SharedPreferences prefs;

    public ApiClient(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public JSONObject get(String path) throws Exception { return request("GET", path, null); }
    public JSONObject post(String path, JSONObject body) throws Exception { return request("POST", path, body); }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Accept", "application/json");

        // Stored as the bare "nma_session=value" pair and sent back unchanged.
        String cookie = prefs.getString(KEY_COOKIE, null);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);

        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = c.getOutputStream()) { os.write(out); }
        }

        // Capture session cookie from Set-Cookie (may be multiple header values)
        for (int i = 1; ; i++) {
            // Reading header fields sends the request, so the body must already be written.
            // Indexing starts at 1 and stops at the first null key.
            String key = c.getHeaderFieldKey(i);
            if (key == null) break;
            if (key.equalsIgnoreCase("Set-Cookie")) {
                String v = c.getHeaderField(i);
                if (v != null && v.contains("nma_session=")) {
                    // Keeps only the name=value part, so "nma_session=abc; Path=/" becomes
                    // "nma_session=abc".
                    String pair = v.split(";", 2)[0].trim(); // nma_session=...
                    // An empty value means the server cleared the session, so the stored cookie is
                    // dropped rather than replaying an empty one.
                    if (pair.equals("nma_session=")) {
                        prefs.edit().remove(KEY_COOKIE).apply();
                    } else {
                        prefs.edit().putString(KEY_COOKIE, pair).apply();
                    }
                }
            }
        }

        int code = c.getResponseCode();
        // The error stream can be null, and readAll turns that into "".
        InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
        String text = readAll(is);
        JSONObject json = new JSONObject();
        try {
            // An empty or non-JSON body leaves an empty object.
            if (text != null && !text.trim().isEmpty()) json = new JSONObject(text);
        } catch (Exception ignored) { /* non-JSON body */ }
        if (code < 200 || code >= 300) {
            // Without an "error" field, a 404 gives the message "HTTP 404".
            String msg = json.optString("error", "HTTP " + code);
            throw new ApiError(code, msg);
        }
        return json;
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // readLine strips line breaks, so lines are joined with no separator.
            String line; while ((line = r.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    public static class ApiError extends Exception {
        public final int status;
        public ApiError(int status, String msg) { super(msg); this.status = status; }
    }
}
