// Stand-in for the SDK's server (which can't be had): one request the StubServer received, and its answer.
package abbi.io.stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Received {
    public final String method;
    /** The path after the base URL's "api/" (e.g. "events", "promotions/101"); "sdk/..." for assets. */
    public final String path;
    /** The raw query string ("" when none). */
    public final String query;
    /** WM-Origin-Url when the SDK came through AbbiApi.startProxyGateway, else null. */
    public final String origin;
    public final Map<String, List<String>> headers;
    public final byte[] bytes;
    public final String body;
    public int status;
    public String response;

    Received(String method, String path, String query, String origin, Map<String, List<String>> headers, byte[] bytes) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.origin = origin;
        this.headers = headers;
        this.bytes = bytes;
        this.body = new String(bytes, StandardCharsets.UTF_8);
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
        }
        return null;
    }

    public Map<String, String> queryParams() {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    /** The "data" the SDK posted ({"data": ...}): a JSONObject, a JSONArray (event batches), or null. */
    public Object data() {
        try {
            return new JSONObject(body).opt("data");
        } catch (Exception e) {
            return null;
        }
    }

    /** A field of the request: from the query (GET), else from the posted data object. */
    public String param(String key) {
        String v = queryParams().get(key);
        if (v == null && data() instanceof JSONObject && ((JSONObject) data()).has(key)) v = ((JSONObject) data()).opt(key).toString();
        return v;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    @Override
    public String toString() {
        return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (origin != null ? "  (via proxy, origin " + origin + ")" : "")
                + "\n  headers: " + headers + (body.isEmpty() ? "" : "\n  body: " + (String.valueOf(header("Content-Type")).startsWith("multipart") ? "<multipart, " + bytes.length + " bytes>" : body)) + "\n  -> " + status + " " + response;
    }
}
