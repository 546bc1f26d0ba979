/*
 * Sends one HTTP request and hands the JSON reply to a JsonCallback, chosen by run between two
 * flows. doRequest builds a query string for GET or wraps the body as {"data": body} for POST and
 * PUT, accepts gzip, and passes on a 200 reply with headers or a 301 body. doMfaRequest also
 * accepts 201, forwards parsed error bodies, and turns a reply containing "MFA" into an mfa/b64
 * pair. Both flows send a lazily built X-ABBI-KEY shared by every instance, and with an override
 * URL they send to it while reporting the intended URL in a WM-Origin-Url header. Replies that are
 * not JSON are retried as Base64-encoded JSON.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.util.Base64;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask implements Runnable {


    public static enum HttpMethod {
        GET("GET"), POST("POST"), PUT("PUT");

        private String verb;

        HttpMethod(String verb) {
            this.verb = verb;
        }

        public String getVerb() {
            return verb;
        }
    }

    /**
     * Static, so the identity is computed on the first request of any instance and then reused by
     * all later ones.
     */
    private static String apiKey = null;
    private JsonCallback callback;
    private HttpMethod method;
    private Object body;
    private URL url;
    /**
     * When non-null, the request is sent here instead of url, and the intended URL travels in the
     * WM-Origin-Url header.
     */
    private String overrideUrl;
    private boolean mfaRequest;
    /**
     * Set only as a side effect of applying overrideUrl, so it stays null when no override is
     * given and the header is then skipped.
     */
    private String originUrl;

    /**
     * originUrl is not taken here; it is derived later from url and overrideUrl.
     */
    protected RequestTask(URL url, String overRideUrl,  Object body, HttpMethod method, boolean mfaRequest, JsonCallback callback) {
        this.body = body;
        this.method = method;
        this.callback = callback;
        this.mfaRequest = mfaRequest;
        this.url = url;
        this.overrideUrl = overRideUrl;
    }

    private void doRequest() {

        HttpURLConnection conn = null;

        try {
            // Opening the connection first matters: getGetUrl and getPostPutUrl fill originUrl,
            // which the header check below reads.
            conn = (HttpURLConnection) (method == HttpMethod.GET ? getGetUrl() : getPostPutUrl());

            // Redirects are not followed, so a 3xx status reaches the non-200 branch below, where
            // only a 301 body is handed to the callback.
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);

            if (apiKey == null) {
                apiKey = ActivityHelper.encodeIdentity();
            }

            if (!TextUtils.isEmpty(originUrl)) {
                conn.setRequestProperty("WM-Origin-Url", originUrl);
            }

            conn.setRequestProperty("X-ABBI-KEY", apiKey);
            conn.setRequestProperty("Accept-Encoding", "gzip");

            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestMethod(method.getVerb());
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();

            // The body is wrapped under a "data" key, so a body of {"x":1} is sent as
            // {"data":{"x":1}}.
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                JSONObject json = new JSONObject();
                json.put("data", body);
                osw.write(JSONObjectInstrumentation.toString(json));
                osw.flush();
                osw.close();
                AbbiLog.debug("HTTP " + method.getVerb() + " URL: " + url + " JSON: " + body);
            }

            // Because Accept-Encoding is set by hand, the platform leaves the stream compressed,
            // so it is unwrapped here only when the server reports gzip.
            String encoding = conn.getContentEncoding();
            // For error statuses such as 404 or 500, getInputStream throws, so those land in the
            // outer catch and the callback receives null.
            InputStream is = conn.getInputStream();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            if (is == null) {
                AbbiLog.error("run() input stream became null. request stopped.");
                callback.onResponse(null);
                return;
            }

            // A 204 ends before any reading or parsing, since there is no body to turn into JSON.
            if (conn.getResponseCode() == 204) {  // http.NO_CONTENT
                AbbiLog.debug("run() http result returned without content.");
                callback.onResponse(null);
                is.close();
                return;
            }

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body is joined into one string before
            // parsing or Base64 decoding.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            JSONObject result;
            String jsonString = builder.toString();
            is.close();

            // Reached only by codes that did not throw above, such as 3xx or 2xx other than 200
            // and 204; the body is parsed first, so a non-JSON body goes to the outer catch
            // instead.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result = JSONObjectInstrumentation.init(jsonString);
                AbbiLog.error("run() http result didn't went well. result: %s. request stopped.", conn.getResponseCode());
                if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                    callback.onResponse(result);
                } else {
                    callback.onResponse(null);
                }
                is.close();
                return;
            }

            // A 200 reply is first parsed as plain JSON, and only if that fails is it treated as
            // Base64 text holding JSON.
            try {
                result = JSONObjectInstrumentation.init(jsonString);
                AbbiLog.debug("Finished Request(" + method.getVerb() + ") to " + url + " with JSON: " + JSONObjectInstrumentation.toString(result));
                callback.onResponseWithHeaders(result, conn.getHeaderFields());
		    } catch (JSONException e) {
                byte[] data = Base64.decode(jsonString.getBytes(), Base64.DEFAULT);
                // If the decoded text is not JSON either, the JSONException goes to the outer
                // catch and the callback receives null.
                result = JSONObjectInstrumentation.init(new String(data, "UTF-8"));
                AbbiLog.debug("Finished Request(" + method.getVerb() + ") to " + url + " with JSON: " + JSONObjectInstrumentation.toString(result));
                callback.onResponseWithHeaders(result, conn.getHeaderFields());
            }

        } catch (Exception e) {
            // Every failure in setup, I/O or parsing ends here with a single null response, and
            // the finally block still disconnects.
            AbbiLog.logException(e);
            AbbiLog.error("Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, body, e.getMessage());
            callback.onResponse(null);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private void doMfaRequest() {

        HttpURLConnection conn = null;
        try {

            // The override is applied before the connection opens, so url now points at the
            // override, and originUrl keeps the intended address for the header.
            if (overrideUrl != null) {
                originUrl = url.toString();
                url = new URL(overrideUrl);
            }
            // Unlike doRequest, GET here sends no query string built from body; the URL is
            // requested as it stands.
            if (method == HttpMethod.GET)
                conn = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url.toString()).openConnection());
            else {

                conn = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
                conn.setDoOutput(true);
            }

            if (apiKey == null) {
                apiKey = ActivityHelper.encodeIdentity();
            }

            if (!TextUtils.isEmpty(originUrl)) {
                conn.setRequestProperty("WM-Origin-Url", originUrl);
            }

            conn.setRequestProperty("X-ABBI-KEY", apiKey);

            conn.setInstanceFollowRedirects(false);

            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestMethod(method.getVerb());
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();

            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                JSONObject json = new JSONObject();
                json.put("data", body);

                osw.write(JSONObjectInstrumentation.toString(json));
                osw.flush();
                osw.close();
                if (body instanceof JSONObject && ((JSONObject) body).optString("password") != null) {
                    AbbiLog.debug("HTTP " + method.getVerb() + " URL: " + url);
                } else {
                    AbbiLog.debug("HTTP " + method.getVerb() + " URL: " + url + " JSON: " + json );
                }
            }

            int responseCode = conn.getResponseCode();

            InputStream is = null;
            // Both 200 and 201 count as success; any other status reads the error stream, so the
            // server's error body can be passed on.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || responseCode == 201) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            // getErrorStream can give null when the server sent no error body, which ends the
            // request with a null response.
            if (is == null) {
                AbbiLog.error("run() input stream became null. request stopped.");
                callback.onResponse(null);
                return;
            }


            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            JSONObject jsonResult;
            String jsonString = builder.toString();
            is.close();

            // Failed statuses still reach the callback with the parsed error body through
            // onResponse, rather than with null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != 201) {
                AbbiLog.error("run() http result didn't went well. result: %s. request stopped.", conn.getResponseCode());
                JSONObject errorResult;
                try {
                    errorResult = JSONObjectInstrumentation.init(jsonString);
                } catch (Exception e) {
                    errorResult = JSONObjectInstrumentation.init("");
                }
                callback.onResponse(errorResult);
                is.close();
                return;
            }

            try {

                // An MFA reply is not JSON but text split on "=": "MFA=abc" becomes
                // {"mfa":"MFA","b64":"abc"}. With no "=", split[1] throws, the error is logged,
                // and only "mfa" is set.
                if (jsonString.contains("MFA")) {

                    jsonResult = new JSONObject();
                    String[] split = jsonString.split("=");
                    try {
                        jsonResult.put("mfa", split[0]);
                        jsonResult.put("b64", split[1]);
                    } catch (Exception e) {
                        AbbiLog.debug("parsing error. message: %s", e.getMessage());
                    }

                } else {
                    jsonResult = JSONObjectInstrumentation.init(jsonString);
                }
                callback.onResponseWithHeaders(jsonResult, conn.getHeaderFields());

            } catch (JSONException e) {

				// Only non-MFA replies can reach here, since the MFA branch builds its object by
				// hand and does not parse.
				AbbiLog.debug("Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", e.getMessage(), jsonString);
                byte[] data = Base64.decode(jsonString.getBytes(), Base64.DEFAULT);
                JSONObject result = JSONObjectInstrumentation.init(new String(data, "UTF-8"));
                callback.onResponseWithHeaders(result, conn.getHeaderFields());

			}

        } catch (FileNotFoundException e) {
            // This catch keeps a FileNotFoundException out of the general handler below, so it
            // yields a plain null.
            callback.onResponse(null);
        } catch (Exception e) {
            AbbiLog.error("Failed to fetch request url '%s'.\nerror: %s.", url, e.getMessage());
            JSONObject jsonResult = null;
            try {
                // The general failure path tries to hand back an object built from an empty
                // string, and passes null when that parse fails.
                jsonResult = JSONObjectInstrumentation.init("");
            } catch (JSONException parseError) {
                AbbiLog.logException(parseError);
            }
            callback.onResponse(jsonResult);
        } finally {

            if (conn != null)
                conn.disconnect();
        }
    }

    private URLConnection getGetUrl() throws Exception {
        if (body == null || !(body instanceof JSONObject))
            return null;

        StringBuilder sb = new StringBuilder();
        JSONObject json = (JSONObject) body;
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            if (sb.length() == 0 && !url.toString().contains("?")) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            String key = iter.next();
            try {
                // URLEncoder turns spaces into "+", so they are switched to %20; a literal "+" in
                // a value is already %2B at this point.
                String encoded = URLEncoder.encode(json.get(key).toString(), "utf-8");
                sb.append(key)
                        .append("=")
                        .append(encoded.replace("+", "%20"));

                // Each session_id gets a crc parameter hashed from its encoded value and the
                // current time, so two calls seldom produce the same crc.
                if (key != null && key.equals("session_id")) {
                    sb.append("&").append("crc").append("=").append(Crc32Hasher.hash(encoded + ";" + System.currentTimeMillis()));
                }

            } catch (Exception e) {
                // A failing key is skipped, but its separator is already appended, so the query
                // keeps a stray "&" or "?".
                AbbiLog.error("error when trying to decode: %s\nkey: %s", e.getMessage(), key);
            }
        }

        String getUrl = url.toString() + sb.toString();
        AbbiLog.debug("HTTP " + method.getVerb() + " : " + getUrl);
        // Applied to the whole URL, base and keys included, since keys are appended without
        // encoding.
        getUrl = getUrl.replaceAll(" ", "%20").replaceAll("\\+", "%2B");
        if (overrideUrl != null) {
            // With an override, the full query URL goes only into the WM-Origin-Url header, and
            // the override URL is requested without it.
            originUrl = getUrl;
            getUrl = overrideUrl;
        }

        return HttpInstrumentation.openConnection(new URL(getUrl).openConnection());
    }

    private URLConnection getPostPutUrl() throws IOException {
        if (overrideUrl != null) {
            originUrl = url.toString();
            url = new URL(overrideUrl);
        }

        URLConnection conn = HttpInstrumentation.openConnection(url.openConnection());
        // setDoOutput is needed so doRequest can write the JSON body for POST and PUT.
        conn.setDoOutput(true);
        return conn;

    }

    @Override
    public void run() {
        try {

            // The mfaRequest flag from the constructor picks the flow; each flow reports its own
            // outcome through the callback.
            if (mfaRequest) {
                doMfaRequest();
            } else {
                doRequest();
            }

        } catch (Exception e) {
            // Anything that escapes a flow, such as an exception thrown by a callback inside a
            // catch block, is logged here and not rethrown, so the worker thread does not crash.
            AbbiLog.error("error when trying to inspect dt/rt apis: : %s", e.getMessage());
        }
    }
}
