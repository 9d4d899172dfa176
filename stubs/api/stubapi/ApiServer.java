// Stand-in for the mod's API server and the outside services it calls (Discord webhooks, GitHub gists, Modrinth, Mojang).
package stubapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One POST that arrived at a webhook or the bot alert endpoint. */
    public static class Received {
        public final String path, secret, body;
        Received(String path, String secret, String body) { this.path = path; this.secret = secret; this.body = body; }
        public JsonObject json() { return JsonParser.parseString(body).getAsJsonObject(); }
        @Override public String toString() { return path + " " + body; }
    }

    /** A parsed request: path segments are URL-decoded. */
    static class Req {
        String method, rawPath, body;
        String[] seg;
        Map<String, String> query = new HashMap<>();
        Headers headers;
        String header(String name) { return headers.getFirst(name); }
        JsonObject json() {
            if (body == null || body.isBlank()) return new JsonObject();
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** An answer: code and JSON body (null body = no content). */
    static class Resp {
        final int code; final String body;
        Resp(int code, JsonElement body) { this.code = code; this.body = body == null ? null : GSON.toJson(body); }
        static Resp ok(JsonElement body) { return new Resp(200, body); }
        static Resp error(int code, String msg) {
            JsonObject o = new JsonObject(); o.addProperty("error", msg); return new Resp(code, o);
        }
    }

    public final List<Received> webhookPosts = new CopyOnWriteArrayList<>();
    public final List<Received> botAlerts = new CopyOnWriteArrayList<>();
    /** "METHOD /raw/path" of requests a test wants failed: the next one is answered 500, once. */
    public final Set<String> failOnce = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final HttpServer server;
    private final ExecutorService pool;
    private final ModApi api;
    private final Map<String, JsonObject> gists = new LinkedHashMap<>();
    private final Map<String, JsonArray> modrinth = new LinkedHashMap<>();
    private final Set<String> rateLimited = new HashSet<>();

    private ApiServer(int port, String adminKey, JsonObject seed) throws IOException {
        api = new ModApi(adminKey, seed);
        if (seed.has("modrinth"))
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("modrinth").entrySet())
                modrinth.put(e.getKey(), e.getValue().getAsJsonArray());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port), seeded from system property api.seed. */
    public static ApiServer start(int port, String adminKey) {
        Path seedPath = Path.of(System.getProperty("api.seed", "stubs/api/seed.json"));
        try {
            JsonObject seed = JsonParser.parseString(Files.readString(seedPath)).getAsJsonObject();
            return new ApiServer(port, adminKey, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String adminKey = args.length > 1 ? args[1] : "admin-key";
        ApiServer s = start(port, adminKey);
        System.out.println("[api-stub] Listening on " + s.baseUrl() + " (admin key: " + adminKey + ")");
        System.out.println("[api-stub] Point the mod at it: apiUrl=" + s.baseUrl() + ", webhookUrl=" + s.baseUrl()
                + "/webhook/test, -Dgalrarel.githubApi=" + s.baseUrl() + " -Dgalrarel.modrinthApi=" + s.baseUrl()
                + " -Dgalrarel.mojangApi=" + s.baseUrl());
    }

    // ── Plumbing ─────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.rawPath = ex.getRequestURI().getRawPath();
            req.headers = ex.getRequestHeaders();
            req.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String trimmed = req.rawPath.replaceAll("^/+", "").replaceAll("/+$", "");
            String[] parts = trimmed.isEmpty() ? new String[0] : trimmed.split("/", -1);
            req.seg = new String[parts.length];
            for (int i = 0; i < parts.length; i++) req.seg[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String kv : rawQuery.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq < 0) req.query.put(URLDecoder.decode(kv, StandardCharsets.UTF_8), "");
                    else req.query.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            resp = failOnce.remove(req.method + " " + req.rawPath) ? Resp.error(500, "failed as a test asked") : outside(req);
            if (resp == null) resp = api.handle(req);
            if (resp == null) resp = Resp.error(404, "not found");
            System.out.println("[api-stub] " + req.method + " " + ex.getRequestURI() + " -> " + resp.code);
        } catch (Exception e) {
            System.out.println("[api-stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 400 " + e);
            resp = Resp.error(400, String.valueOf(e.getMessage()));
        }
        byte[] out = resp.body == null ? new byte[0] : resp.body.getBytes(StandardCharsets.UTF_8);
        if (resp.body != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(resp.code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
    }

    // ── Outside services ─────────────────────────────────────────────────────

    private synchronized Resp outside(Req r) {
        String[] s = r.seg;
        String m = r.method;
        // Discord webhook: any path under /webhook/
        if (s.length >= 1 && s[0].equals("webhook") && m.equals("POST")) {
            // A path under /webhook/ratelimited/ answers 429 the first time, as Discord does when rate limited
            if (s.length >= 2 && s[1].equals("ratelimited") && rateLimited.add(r.rawPath))
                return Resp.error(429, "You are being rate limited.");
            webhookPosts.add(new Received(r.rawPath, null, r.body));
            System.out.println("[api-stub] Webhook " + r.rawPath + ": " + r.body);
            // Each post under /webhook/ gets 204 with no body, and its content is not checked.
            // Discord, by contrast, answers with the created message when wait=true is asked and
            // refuses an empty message with 400.
            return new Resp(204, null);
        }
        // Bot alert endpoint
        if (s.length == 2 && s[0].equals("galrarel") && s[1].equals("alert") && m.equals("POST")) {
            botAlerts.add(new Received(r.rawPath, r.header("X-ST-Secret"), r.body));
            System.out.println("[api-stub] Bot alert (secret " + r.header("X-ST-Secret") + "): " + r.body);
            JsonObject o = new JsonObject(); o.addProperty("ok", true);
            return Resp.ok(o);
        }
        // GitHub gists
        if (s.length == 1 && s[0].equals("gists") && m.equals("POST")) {
            String auth = r.header("Authorization");
            // Any non-blank Authorization header is accepted here; GitHub rejects a token it
            // cannot verify with 401.
            if (auth == null || auth.isBlank()) return Resp.error(401, "Requires authentication");
            JsonObject in = r.json();
            String id = UUID.randomUUID().toString().replace("-", "");
            JsonObject gist = new JsonObject();
            gist.addProperty("id", id);
            gist.add("description", in.get("description"));
            gist.add("public", in.get("public"));
            // A gist without files is stored with none here, while GitHub refuses to create a gist
            // without files.
            gist.add("files", in.has("files") ? in.get("files") : new JsonObject());
            gists.put(id, gist);
            // Only id, description, public and the files as sent come back, far fewer fields than
            // GitHub's answer has.
            return new Resp(201, gist);
        }
        if (s.length == 2 && s[0].equals("gists") && m.equals("GET")) {
            JsonObject gist = gists.get(s[1]);
            return gist == null ? Resp.error(404, "Not Found") : Resp.ok(gist);
        }
        // Modrinth versions, newest first
        if (s.length == 4 && s[0].equals("v2") && s[1].equals("project") && s[3].equals("version") && m.equals("GET")) {
            // Query filters such as loaders and game_versions are ignored and the whole seeded
            // list is returned, while Modrinth filters on them.
            JsonArray versions = modrinth.get(s[2]);
            return versions == null ? Resp.error(404, "not found") : Resp.ok(versions);
        }
        // Mojang profile lookup
        if (s.length == 4 && s[0].equals("users") && s[1].equals("profiles") && s[2].equals("minecraft") && m.equals("GET")) {
            String[] profile = api.profileByName(s[3]);
            if (profile == null) return Resp.error(404, "Couldn't find any profile with name " + s[3]);
            JsonObject o = new JsonObject();
            o.addProperty("id", profile[0].replace("-", ""));
            o.addProperty("name", profile[1]);
            return Resp.ok(o);
        }
        return null;
    }

    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }
}
