// Stand-in for the SDK's server (which can't be had): answers the SDK's requests from a folder of JSON files.
package abbi.io.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bound to 127.0.0.1; reach it with {@code AbbiApi.startProxyGateway(server.baseUrl())} (every request comes here and
 * its real URL is read from the WM-Origin-Url header) or {@code AbbiApi.startSelfHosted(server.baseUrl())} (rt-api at
 * {@code <base>api/}, assets at {@code <base>sdk/}). Routes are the path after "api/".
 * <p>
 * Data folder (each file optional; "{server}" in any JSON file stands for {@link #baseUrl()}):
 * <pre>
 * apps.json              GET apps: the app definition (AppDefinition's JSON)
 * promotions.json        {"__ctx__": {"app": {...}, "user": {...}}}: the context of GET promotions
 * campaigns/&lt;id&gt;.json    a stored campaign: its list fields (_id, name, enabled, cap, priority, trigger, type, key,
 *                        revision_id, frequency, actions, campaign_labels, ...) + "content" (the campaign JSON)
 *                        + optional "filter" ({"expression"}), "context", "uri_stats" ({viewPath: {ctr, median}})
 * translations/&lt;lang&gt;.json  a flat {key: text} map, served at translations/&lt;lang&gt;
 * account.json           {"email", "password", "account_id", "app_id", "is_integrated"}: the one power-mode account
 * segmentations.json     {"elements": {id: {id, name, data, fe_flags}}, "views": [{id, name, data}], "goals": [{id, name, type, enabled}]}
 * labels.json            {labelId: {...}}: campaign labels
 * assets/&lt;file&gt;          served as is at sdk/&lt;file&gt;
 * </pre>
 * Endpoints: GET apps; GET promotions | promotionsSelfHosted (list assembled from campaigns/, "*" = list fields,
 * __ctx__.promotions = each filter; x-abbi-pmode promotion_ids narrow it); GET promotions/{id} ({"content": Base64 of
 * the campaign's content with its key and frequency, revision_id, steps_filter, start_point, elements}); GET translations/{lang};
 * POST events | users | logs | pm_events ({}); POST auth (sign-in: only account.json's email and password, password
 * sha512-hex when password_version is 2; gives a token and the capture/app/integration URLs; else 401 {"data":{"msg"}});
 * private/whoAmI/{token} (200 for a token given out, else 401). With a valid auth (query, data or "auth" header):
 * private/apps/{app}/segmentations?categories=[...] (lists) or with a posted "category" (a capture: element / view stored,
 * walkthrough stored as a new campaign, a step per captured element on its view_id; /segmentations/{id} recaptures,
 * {"status":101} if the item is "blocked"); private/apps/{app}/promotions (saves a walkthrough's content);
 * protected/promotions[/{id}], protected/campaignlabels, protected/languages; uploads (multipart) to
 * private/screenshot/..., private/apps/{app}/logs and .../integrate (marks the app integrated) answer {}.
 * Everything received is kept: {@link #received()}.
 */
public class StubServer {
    private final File folder;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final TreeMap<Long, JSONObject> campaigns = new TreeMap<>();
    private final TreeMap<String, JSONObject> translations = new TreeMap<>();
    private JSONObject app, context, account, segmentations, labels;
    private HttpServer http;
    private ExecutorService executor;
    private String base;
    private long lastId;
    private Consumer<Received> listener;

    public StubServer(String dataFolder) {
        this.folder = new File(dataFolder);
    }

    /** Binds 127.0.0.1:port (0 = a free port), loads the data folder and starts serving. */
    public StubServer start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        load();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return base;
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    public List<Received> received(String pathPrefix) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(pathPrefix)) result.add(r);
        }
        return result;
    }

    /** Waits until at least count requests under pathPrefix came in (or the time is up) and returns them. */
    public List<Received> await(String pathPrefix, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received(pathPrefix).size() < count && System.currentTimeMillis() < end) Thread.sleep(20);
        return received(pathPrefix);
    }

    public void clearReceived() {
        received.clear();
    }

    public void onReceive(Consumer<Received> listener) {
        this.listener = listener;
    }

    private void load() throws Exception {
        app = read(new File(folder, "apps.json"));
        context = read(new File(folder, "promotions.json")).optJSONObject("__ctx__");
        account = read(new File(folder, "account.json"));
        segmentations = read(new File(folder, "segmentations.json"));
        labels = read(new File(folder, "labels.json"));
        File[] files = new File(folder, "campaigns").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            JSONObject c = read(f);
            campaigns.put(c.optLong("_id"), c);
        }
        files = new File(folder, "translations").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            translations.put(f.getName().replace(".json", ""), read(f));
        }
        lastId = campaigns.isEmpty() ? 0 : campaigns.lastKey();
        JSONObject elements = segmentations.optJSONObject("elements");
        for (Iterator<String> it = elements == null ? new HashSet<String>().iterator() : elements.keys(); it.hasNext(); ) lastId = Math.max(lastId, Long.parseLong(it.next()));
        if (context == null) context = new JSONObject();
    }

    private JSONObject read(File f) throws Exception {
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{server}", base)) : new JSONObject();
    }

    private void handle(HttpExchange ex) throws IOException {
        String origin = ex.getRequestHeaders().getFirst("WM-Origin-Url");
        String target = origin != null ? origin.replaceFirst("^[a-zA-Z]+://[^/]*", "") : ex.getRequestURI().getRawPath()
                + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        int api = path.indexOf("/api/");
        path = api >= 0 ? path.substring(api + 5) : path.replaceFirst("^/", "");
        Received r = new Received(ex.getRequestMethod(), path, q < 0 ? "" : target.substring(q + 1), origin,
                new LinkedHashMap<>(ex.getRequestHeaders()), ex.getRequestBody().readAllBytes());
        byte[] out;
        String type = "application/json; charset=UTF-8";
        File asset = new File(folder, "assets/" + path.replaceFirst("^sdk/", ""));
        if (path.startsWith("sdk/") && asset.isFile() && !path.contains("..")) {
            r.status = 200;
            r.response = "<" + asset.getName() + ">";
            out = Files.readAllBytes(asset.toPath());
            type = Files.probeContentType(asset.toPath());
        } else {
            try {
                answer(r);
            } catch (Exception e) {
                r.status = 500;
                r.response = "{\"data\":{\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}}";
            }
            out = r.response.getBytes(StandardCharsets.UTF_8);
        }
        received.add(r);
        if (listener != null) listener.accept(r);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized void answer(Received r) throws Exception {
        String[] p = r.path.split("/");
        JSONObject data = r.data() instanceof JSONObject ? (JSONObject) r.data() : new JSONObject();
        if (r.path.equals("apps")) {
            reply(r, 200, app);
        } else if (r.path.equals("promotions") || r.path.equals("promotionsSelfHosted")) {
            reply(r, 200, campaignList(r));
        } else if (p[0].equals("promotions") && p.length == 2) {
            JSONObject c = campaigns.get(Long.parseLong(p[1]));
            if (c == null) {
                reply(r, 404, new JSONObject());
                return;
            }
            JSONObject content = c.has("content") ? new JSONObject(c.getJSONObject("content").toString()).putOpt("key", c.opt("key")).putOpt("frequency", c.opt("frequency")) : null;
            JSONObject res = new JSONObject().put("content", encode(content)).put("revision_id", c.optString("revision_id", "1"));
            for (String key : new String[]{"steps_filter", "start_point", "elements"}) res.putOpt(key, c.opt(key));
            reply(r, 200, res);
        } else if (p[0].equals("translations") && p.length == 2) {
            reply(r, translations.containsKey(p[1]) ? 200 : 404, translations.getOrDefault(p[1], new JSONObject()));
        } else if (r.path.equals("events") || r.path.equals("users") || r.path.equals("logs") || r.path.equals("pm_events")) {
            reply(r, 200, new JSONObject());
        } else if (r.path.equals("auth")) {
            signIn(r, data);
        } else if (r.path.startsWith("private/whoAmI/")) {
            boolean alive = tokens.contains(p[p.length - 1]);
            reply(r, alive ? 200 : 401, alive ? new JSONObject().put("data", new JSONArray().put(user()))
                    : new JSONObject().put("data", new JSONObject().put("msg", "Token expired")));
        } else if ((p[0].equals("private") || p[0].equals("protected")) && !tokens.contains(String.valueOf(r.param("auth") != null ? r.param("auth") : r.header("auth")))) {
            reply(r, 401, new JSONObject().put("data", new JSONObject().put("msg", "Unauthorized")));
        } else if (r.path.startsWith("private/screenshot/") || (p[0].equals("private") && p.length == 4 && (p[3].equals("logs") || p[3].equals("integrate")))) {
            if (p.length == 4 && p[3].equals("integrate")) account.put("is_integrated", true);
            reply(r, 200, new JSONObject());
        } else if (p[0].equals("private") && p.length >= 4 && p[3].equals("segmentations")) {
            if (data.has("category")) capture(r, data, p.length > 4 ? Long.parseLong(p[4]) : data.optLong("_id", 0));
            else reply(r, 200, segmentationList(new JSONArray(r.param("categories"))));
        } else if (p[0].equals("private") && p.length == 4 && p[3].equals("promotions")) {
            JSONObject c = campaigns.get(data.optLong("_id"));
            c = c != null ? c : newCampaign(data.optString("name"), new JSONObject());
            c.put("name", data.optString("name", c.optString("name"))).put("context", data.optJSONObject("context"))
                    .put("content", new JSONObject(new String(Base64.getMimeDecoder().decode(data.optString("content")), StandardCharsets.UTF_8)))
                    .put("revision_id", String.valueOf(Long.parseLong(c.optString("revision_id", "0")) + 1));
            reply(r, 200, new JSONObject().put("data", new JSONArray().put(record(c))));
        } else if (r.path.startsWith("protected/promotions")) {
            JSONArray list = new JSONArray();
            for (JSONObject c : campaigns.values()) {
                if (p.length < 3 || p[2].equals(c.optString("_id"))) list.put(record(c));
            }
            reply(r, 200, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("promotions", list))));
        } else if (r.path.equals("protected/campaignlabels")) {
            reply(r, 200, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("campaignLabels", new JSONArray().put(labels)))));
        } else if (r.path.equals("protected/languages")) {
            JSONArray languages = new JSONArray();
            for (String lang : translations.keySet()) languages.put(new JSONObject().put("name", lang).put("url", base + "api/translations/" + lang));
            reply(r, 200, new JSONObject().put("languages", languages));
        } else {
            reply(r, 404, new JSONObject().put("data", new JSONObject().put("msg", "Not found")));
        }
    }

    private JSONObject campaignList(Received r) throws Exception {
        Set<String> only = new HashSet<>();
        if (r.param("x-abbi-pmode") != null) {
            JSONObject pmode = new JSONObject(new String(Base64.getMimeDecoder().decode(r.param("x-abbi-pmode")), StandardCharsets.UTF_8));
            JSONArray ids = pmode.optJSONArray("promotion_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) only.add(ids.get(i).toString());
        }
        JSONObject ctx = new JSONObject(context.toString());
        JSONObject filters = new JSONObject();
        JSONArray list = new JSONArray();
        JSONObject res = new JSONObject().put("__ctx__", ctx.put("promotions", filters)).put("*", list);
        for (JSONObject c : campaigns.values()) {
            String id = c.optString("_id");
            if (!only.isEmpty() && !only.contains(id)) continue;
            list.put(meta(c));
            filters.put(id, new JSONObject().put("filter", c.has("filter") ? c.getJSONObject("filter") : new JSONObject().put("expression", "")));
            res.putOpt(id, c.optJSONObject("uri_stats"));
        }
        return res;
    }

    private JSONObject segmentationList(JSONArray categories) throws Exception {
        JSONObject item = new JSONObject();
        for (int i = 0; i < categories.length(); i++) {
            String cat = categories.optString(i);
            String key = cat.equals("element") ? "elements" : cat + "s";
            item.put(key, segmentations.has(key) ? segmentations.get(key) : cat.equals("element") ? new JSONObject() : new JSONArray());
        }
        return new JSONObject().put("data", new JSONArray().put(item));
    }

    private void capture(Received r, JSONObject data, long id) throws Exception {
        String category = data.optString("category");
        String name = data.optString("name");
        if (category.equals("walkthrough")) {
            JSONArray captured = data.optJSONArray("client_ctx");
            JSONArray steps = new JSONArray();
            for (int i = 0; captured != null && i < captured.length(); i++) {
                JSONObject elem = captured.getJSONObject(i);
                JSONObject step = new JSONObject().put("step_uuid", i).put("elementid", i + 1).put("filter_view", elem.optString("view_id")).put("elements", new JSONObject().put(String.valueOf(i + 1),
                        new JSONObject().put("id", String.valueOf(i + 1)).put("name", elem.optString("artifact_label")).put("data", elem.optString("artifact_data"))));
                if (i + 1 < captured.length()) step.put("next_step_id", i + 1);
                steps.put(step);
            }
            JSONObject content = new JSONObject().put("cls", data.optBoolean("convertToSWT") ? "SWT" : "WALKTHROUGH").put("version", 1)
                    .put("name", name).put("steps", steps).put("initial_step_id", 0);
            reply(r, 200, new JSONObject().put("data", new JSONArray().put(record(newCampaign(name, content)))));
            return;
        }
        boolean element = category.equals("element");
        JSONObject elements = segmentations.optJSONObject("elements");
        JSONArray views = segmentations.optJSONArray("views");
        if (elements == null) segmentations.put("elements", elements = new JSONObject());
        if (views == null) segmentations.put("views", views = new JSONArray());
        JSONObject item = null;
        for (int i = 0; !element && i < views.length(); i++) {
            if (views.getJSONObject(i).optLong("id") == id) item = views.getJSONObject(i);
        }
        if (element) item = elements.optJSONObject(String.valueOf(id));
        if (item != null && item.optBoolean("blocked")) {
            reply(r, 200, new JSONObject().put("status", 101));
            return;
        }
        if (item == null) {
            id = id != 0 ? id : ++lastId;
            item = new JSONObject().put("id", String.valueOf(id));
            if (element) elements.put(String.valueOf(id), item.put("fe_flags", new JSONObject()));
            else views.put(item);
        }
        item.put("name", name).put("data", element ? data.optString("client_ctx") : data.optString("value"));
        reply(r, 200, new JSONObject().put("data", new JSONArray().put(new JSONObject(item.toString()).put("_id", id).put("category", category))));
    }

    private void signIn(Received r, JSONObject data) throws Exception {
        String password = account.optString("password");
        if ("2".equals(data.optString("password_version"))) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(password.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            password = hex.toString();
        }
        if (account.optString("email").isEmpty() || !account.optString("email").equals(data.optString("username")) || !password.equals(data.optString("password"))) {
            reply(r, 401, new JSONObject().put("data", new JSONObject().put("msg", "Wrong email or password")));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        String appPath = base + "api/private/apps/" + account.optString("app_id") + "/";
        JSONObject sdk = new JSONObject().put("app_id", account.optString("app_id")).put("capture_url", appPath + "segmentations?qsrc=sdk")
                .put("app_url", appPath + "${ROUTE}").put("integration_url", appPath + "integrate?qsrc=sdk")
                .put("is_integrated", account.optBoolean("is_integrated", true));
        reply(r, 200, new JSONObject().put("token", token).put("user", user().put("sdk", sdk)));
    }

    private JSONObject user() throws Exception {
        return new JSONObject().put("email", account.optString("email")).put("account_id", account.optString("account_id"));
    }

    private JSONObject newCampaign(String name, JSONObject content) throws Exception {
        JSONObject c = new JSONObject().put("_id", ++lastId).put("name", name).put("enabled", false).put("cap", 1).put("priority", 1)
                .put("trigger", 1).put("type", 0).put("revision_id", "0").put("content", content);
        campaigns.put(lastId, c);
        return c;
    }

    private JSONObject meta(JSONObject c) throws Exception {
        JSONObject m = new JSONObject(c.toString());
        for (String key : new String[]{"content", "filter", "uri_stats", "context"}) m.remove(key);
        return m;
    }

    private JSONObject record(JSONObject c) throws Exception {
        return meta(c).put("content", encode(c.optJSONObject("content"))).put("context", c.opt("context"))
                .put("revision_id", c.optString("revision_id", "1"));
    }

    private static String encode(JSONObject json) {
        return Base64.getEncoder().encodeToString(String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(Received r, int status, JSONObject body) {
        r.status = status;
        r.response = body.toString();
    }

    /** args: data folder [port]; prints the base URL, then each request it receives. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args[0]).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.onReceive(r -> System.out.println(r + "\n"));
        System.out.println("Stand-in server on " + server.baseUrl() + " serving " + new File(args[0]).getAbsolutePath());
        Thread.currentThread().join();
    }
}
