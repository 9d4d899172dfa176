// Stand-in for the mod's own API server: players and roles, PWs, themes, zones, theme categories, shops, waypoints.
package stubapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubapi.ApiServer.Req;
import stubapi.ApiServer.Resp;

class ModApi {

    static final long SCAN_COOLDOWN_MS = 10 * 60 * 1000;

    static class Player {
        String uuid, username, role = "none", pw, apiKey;
        List<String[]> additional = new ArrayList<>();   // {pw, role}
        List<String> permissions = new ArrayList<>();
        Integer zoneColour, textColour, borderColour;
    }

    static class PwState {
        JsonElement theme = JsonNull.INSTANCE;
        boolean locked;
        JsonObject zones = new JsonObject();
    }

    static class Shop {
        String server, seller, type, item, pw, section;
        int x, y, z, quantity;
        double price;
        long lastScan;
    }

    static class Style {
        String id, name;
        JsonElement theme;
        List<String> locked_to = new ArrayList<>();
    }

    static class Category {
        String id, name;
        List<String> assigned_pws = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
    }

    private final String adminKey;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> profiles = new LinkedHashMap<>();   // uuid -> name (Mojang accounts)
    private final Map<String, PwState> pws = new LinkedHashMap<>();
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> waypoints = new LinkedHashMap<>();
    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final JsonObject modConfig;
    private final JsonObject shopSettings = new JsonObject();
    private int nextShopId = 1, nextWaypointId = 1, nextCategoryId = 1, nextStyleId = 1;

    ModApi(String adminKey, JsonObject seed) {
        this.adminKey = adminKey;
        if (seed.has("players")) for (JsonElement e : seed.getAsJsonArray("players")) {
            JsonObject o = e.getAsJsonObject();
            Player p = new Player();
            p.uuid = dashed(o.get("uuid").getAsString());
            p.username = o.get("username").getAsString();
            p.role = o.has("role") ? o.get("role").getAsString() : "none";
            p.pw = str(o, "pw");
            p.apiKey = str(o, "api_key");
            p.permissions = ApiServer.strings(o.get("permissions"));
            if ("manager".equals(p.role) && p.apiKey == null) p.apiKey = newKey();
            players.put(p.uuid, p);
            profiles.put(p.uuid, p.username);
        }
        if (seed.has("profiles")) for (JsonElement e : seed.getAsJsonArray("profiles")) {
            JsonObject o = e.getAsJsonObject();
            profiles.put(dashed(o.get("uuid").getAsString()), o.get("username").getAsString());
        }
        for (String pw : ApiServer.strings(seed.get("pws"))) pws.put(pw, new PwState());
        modConfig = seed.has("mod_config") ? seed.getAsJsonObject("mod_config") : new JsonObject();
        shopSettings.addProperty("browser_enabled", true);
        shopSettings.addProperty("others_submit", true);
        shopSettings.addProperty("discovery_enabled", true);
    }

    /** {uuid, name} of a Mojang account by name (any case), or null. */
    synchronized String[] profileByName(String name) {
        for (Map.Entry<String, String> e : profiles.entrySet())
            if (e.getValue().equalsIgnoreCase(name)) return new String[]{e.getKey(), e.getValue()};
        return null;
    }

    // ── Routing ──────────────────────────────────────────────────────────────

    synchronized Resp handle(Req r) {
        String[] s = r.seg;
        String m = r.method;
        int n = s.length;
        if (n == 0) return Resp.ok(obj("status", "ok"));
        switch (s[0]) {
            case "role":
                if (n == 2 && m.equals("GET")) return getRole(s[1]);
                if (n == 1 && m.equals("POST")) return postRole(r);
                if (n == 2 && m.equals("DELETE")) return deleteRole(r, s[1]);
                break;
            case "players":
                if (n == 1 && m.equals("GET")) return getPlayers(r);
                break;
            case "player":
                if (n == 3 && s[2].equals("additional_role") && m.equals("POST")) return addRole(r, s[1]);
                if (n == 3 && s[2].equals("additional_role") && m.equals("DELETE")) return removeRole(r, s[1]);
                if (n == 3 && s[2].equals("colours") && m.equals("POST")) return setColours(r, s[1]);
                break;
            case "restocker":
                if (n == 1 && m.equals("POST")) return addRestocker(r);
                if (n == 3 && s[2].equals("permissions") && m.equals("PATCH")) return setPermissions(r, s[1]);
                break;
            case "pws":
                if (n == 1 && m.equals("GET")) return getPws();
                break;
            case "pw":
                if (n == 1 && m.equals("POST")) return addPw(r);
                if (n == 2 && m.equals("DELETE")) return deletePw(r, s[1]);
                if (n == 3) return pwCall(r, s[1], s[2]);
                break;
            case "theme-categories":
                return categoryCall(r);
            case "shop":
                return shopCall(r);
            case "shops":
                if (n == 1 && m.equals("GET")) return listShops(false);
                if (n == 2 && s[1].equals("unconfirmed") && m.equals("GET"))
                    return isAdmin(r) ? listShops(true) : forbidden();
                break;
            case "waypoints":
                if (n == 1 && m.equals("GET")) return isAdmin(r) ? Resp.ok(waypointsJson()) : forbidden();
                if (n == 3 && m.equals("DELETE")) return deleteWaypoints(r, s[1], s[2]);
                break;
            case "waypoint":
                if (n == 1 && m.equals("POST")) return addWaypoint(r);
                break;
            case "mod_config":
                if (n == 1 && m.equals("GET")) return Resp.ok(modConfig);
                break;
        }
        return null;
    }

    // ── Keys ─────────────────────────────────────────────────────────────────

    private boolean isAdmin(Req r) {
        String k = r.header("X-Admin-Key");
        return k != null && k.equals(adminKey);
    }

    /** The manager whose api_key came in X-Manager-Key, or null. */
    private Player manager(Req r) {
        String k = r.header("X-Manager-Key");
        if (k == null || k.isBlank()) return null;
        for (Player p : players.values()) if (k.equals(p.apiKey)) return p;
        return null;
    }

    private static boolean manages(Player p, String pw) {
        if (p == null || pw == null) return false;
        if ("manager".equals(p.role) && pw.equals(p.pw)) return true;
        for (String[] a : p.additional) if (a[0].equals(pw) && a[1].equals("manager")) return true;
        return false;
    }

    private boolean adminOrManager(Req r, String pw) {
        return isAdmin(r) || manages(manager(r), pw);
    }

    private static Resp forbidden() { return Resp.error(403, "forbidden"); }

    // ── Players and roles ────────────────────────────────────────────────────

    private Resp getRole(String uuid) {
        Player p = players.get(dashed(uuid));
        JsonObject o = new JsonObject();
        o.addProperty("role", p == null ? "none" : p.role);
        o.addProperty("pw", p == null ? null : p.pw);
        o.add("additional_roles", p == null ? new JsonArray() : additionalJson(p));
        o.addProperty("api_key", p == null ? null : p.apiKey);
        o.add("permissions", ApiServer.GSON.toJsonTree(p == null ? List.of() : p.permissions));
        o.addProperty("zoneColour", p == null ? null : p.zoneColour);
        o.addProperty("textColour", p == null ? null : p.textColour);
        o.addProperty("borderColour", p == null ? null : p.borderColour);
        return Resp.ok(o);
    }

    private Resp postRole(Req r) {
        if (!isAdmin(r)) return forbidden();
        JsonObject b = r.json();
        Player p = player(b.get("uuid").getAsString(), str(b, "username"));
        p.role = b.get("role").getAsString();
        p.pw = str(b, "pw");
        if ("manager".equals(p.role) && p.apiKey == null) p.apiKey = newKey();
        return Resp.ok(obj("status", "ok"));
    }

    private Resp deleteRole(Req r, String uuid) {
        Player p = players.get(dashed(uuid));
        if (isAdmin(r)) {
            if (p == null) return Resp.error(404, "unknown player");
            players.remove(p.uuid);
            return Resp.ok(obj("status", "removed"));
        }
        Player mgr = manager(r);
        if (mgr == null || p == null) return forbidden();
        if (p.pw != null && manages(mgr, p.pw)) {
            players.remove(p.uuid);
            return Resp.ok(obj("status", "removed"));
        }
        if (p.additional.removeIf(a -> manages(mgr, a[0]))) return Resp.ok(obj("status", "removed"));
        return forbidden();
    }

    private Resp getPlayers(Req r) {
        String key = r.query.get("key");
        if (key == null || !key.equals(adminKey)) return forbidden();
        JsonObject out = new JsonObject();
        for (Player p : players.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("username", p.username);
            o.addProperty("role", p.role);
            o.addProperty("pw", p.pw);
            if (p.zoneColour != null) o.addProperty("zoneColour", p.zoneColour);
            if (p.textColour != null) o.addProperty("textColour", p.textColour);
            if (p.borderColour != null) o.addProperty("borderColour", p.borderColour);
            o.add("additional_roles", additionalJson(p));
            out.add(p.uuid, o);
        }
        return Resp.ok(out);
    }

    private Resp addRole(Req r, String uuid) {
        if (!isAdmin(r)) return forbidden();
        Player p = players.get(dashed(uuid));
        if (p == null) return Resp.error(404, "unknown player");
        JsonObject b = r.json();
        String pw = b.get("pw").getAsString(), role = b.get("role").getAsString();
        p.additional.removeIf(a -> a[0].equals(pw));
        p.additional.add(new String[]{pw, role});
        if ("manager".equals(role) && p.apiKey == null) p.apiKey = newKey();
        return Resp.ok(obj("status", "ok"));
    }

    private Resp removeRole(Req r, String uuid) {
        if (!isAdmin(r)) return forbidden();
        Player p = players.get(dashed(uuid));
        if (p == null) return Resp.error(404, "unknown player");
        String pw = r.json().get("pw").getAsString();
        if (!p.additional.removeIf(a -> a[0].equals(pw))) return Resp.error(404, "no role on " + pw);
        return Resp.ok(obj("status", "removed"));
    }

    private Resp setColours(Req r, String uuid) {
        if (!isAdmin(r)) return forbidden();
        Player p = players.get(dashed(uuid));
        if (p == null) return Resp.error(404, "unknown player");
        JsonObject b = r.json();
        p.zoneColour = intOrNull(b, "zoneColour");
        p.textColour = intOrNull(b, "textColour");
        p.borderColour = intOrNull(b, "borderColour");
        return Resp.ok(obj("status", "ok"));
    }

    private Resp addRestocker(Req r) {
        JsonObject b = r.json();
        String pw = str(b, "pw");
        if (!adminOrManager(r, pw)) return forbidden();
        Player p = player(b.get("uuid").getAsString(), str(b, "username"));
        if (p.role.equals("none") || (p.role.equals("restocker") && (p.pw == null || p.pw.equals(pw)))) {
            p.role = "restocker";
            p.pw = pw;
        } else if (!pw.equals(p.pw)) {
            p.additional.removeIf(a -> a[0].equals(pw));
            p.additional.add(new String[]{pw, "restocker"});
        }
        p.permissions = ApiServer.strings(b.get("permissions"));
        return Resp.ok(obj("status", "ok"));
    }

    private Resp setPermissions(Req r, String uuid) {
        Player p = players.get(dashed(uuid));
        if (p == null) return isAdmin(r) ? Resp.error(404, "unknown player") : forbidden();
        if (!isAdmin(r) && !restocksFor(p, manager(r))) return forbidden();
        p.permissions = ApiServer.strings(r.json().get("permissions"));
        return Resp.ok(obj("status", "ok"));
    }

    private static boolean restocksFor(Player p, Player mgr) {
        if (mgr == null) return false;
        if ("restocker".equals(p.role) && manages(mgr, p.pw)) return true;
        for (String[] a : p.additional) if (a[1].equals("restocker") && manages(mgr, a[0])) return true;
        return false;
    }

    // ── PWs ──────────────────────────────────────────────────────────────────

    private Resp getPws() {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, PwState> e : pws.entrySet()) {
            JsonObject o = new JsonObject();
            String mgr = null;
            for (Player p : players.values()) if (manages(p, e.getKey())) { mgr = p.uuid; break; }
            o.addProperty("manager", mgr);
            out.add(e.getKey(), o);
        }
        return Resp.ok(out);
    }

    private Resp addPw(Req r) {
        if (!isAdmin(r)) return forbidden();
        String name = r.json().get("name").getAsString().trim();
        if (name.isEmpty() || pws.containsKey(name)) return Resp.error(409, "PW exists or has no name");
        pws.put(name, new PwState());
        return Resp.ok(obj("status", "created"));
    }

    private Resp deletePw(Req r, String name) {
        if (!isAdmin(r)) return forbidden();
        if (pws.remove(name) == null) return Resp.error(404, "unknown PW");
        return Resp.ok(obj("status", "deleted"));
    }

    private Resp pwCall(Req r, String pw, String what) {
        PwState st = pws.get(pw);
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        switch (what) {
            case "restockers": {
                if (!get) return null;
                if (!adminOrManager(r, pw)) return forbidden();
                JsonObject out = new JsonObject();
                for (Player p : players.values()) {
                    boolean here = "restocker".equals(p.role) && pw.equals(p.pw);
                    for (String[] a : p.additional) if (a[0].equals(pw) && a[1].equals("restocker")) here = true;
                    if (!here) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("username", p.username);
                    o.add("permissions", ApiServer.GSON.toJsonTree(p.permissions));
                    o.addProperty("zoneColour", p.zoneColour);
                    o.addProperty("textColour", p.textColour);
                    o.addProperty("borderColour", p.borderColour);
                    out.add(p.uuid, o);
                }
                return Resp.ok(out);
            }
            case "theme": {
                if (get) {
                    JsonObject o = new JsonObject();
                    o.add("theme", st == null ? JsonNull.INSTANCE : st.theme);
                    return Resp.ok(o);
                }
                if (!post) return null;
                if (!adminOrManager(r, pw)) return forbidden();
                if (st == null) return Resp.error(404, "unknown PW");
                JsonElement t = r.json().get("theme");
                st.theme = t == null ? JsonNull.INSTANCE : t;
                return Resp.ok(obj("status", "ok"));
            }
            case "theme-lock": {
                if (get) {
                    JsonObject o = new JsonObject();
                    o.addProperty("locked", st != null && st.locked);
                    return Resp.ok(o);
                }
                if (!post) return null;
                if (!isAdmin(r)) return forbidden();
                if (st == null) return Resp.error(404, "unknown PW");
                st.locked = r.json().get("locked").getAsBoolean();
                JsonObject o = new JsonObject();
                o.addProperty("locked", st.locked);
                return Resp.ok(o);
            }
            case "zones": {
                if (get) {
                    JsonObject o = new JsonObject();
                    o.add("zones", st == null ? new JsonObject() : st.zones);
                    return Resp.ok(o);
                }
                if (!post) return null;
                if (!adminOrManager(r, pw)) return forbidden();
                if (st == null) return Resp.error(404, "unknown PW");
                JsonElement z = r.json().get("zones");
                st.zones = z != null && z.isJsonObject() ? z.getAsJsonObject() : new JsonObject();
                return Resp.ok(obj("status", "ok"));
            }
            case "theme-categories": {
                if (!get) return null;
                JsonObject out = new JsonObject();
                for (Category c : categories.values())
                    if (c.assigned_pws.contains(pw)) out.add(c.id, ApiServer.GSON.toJsonTree(c));
                return Resp.ok(out);
            }
            case "theme-category": {
                if (!post) return null;
                if (!adminOrManager(r, pw)) return forbidden();
                String cid = str(r.json(), "category_id");
                if (st == null || cid == null || !categories.containsKey(cid)) return Resp.error(404, "unknown PW or category");
                return Resp.ok(obj("status", "ok"));
            }
        }
        return null;
    }

    // ── Theme categories ─────────────────────────────────────────────────────

    private Resp categoryCall(Req r) {
        String[] s = r.seg;
        String m = r.method;
        int n = s.length;
        if (n == 1 && m.equals("GET")) {
            if (!isAdmin(r)) return forbidden();
            return Resp.ok(ApiServer.GSON.toJsonTree(categories));
        }
        if (n == 1 && m.equals("POST")) {
            if (!isAdmin(r)) return forbidden();
            JsonObject b = r.json();
            Category c = new Category();
            c.id = "cat" + nextCategoryId++;
            c.name = b.get("name").getAsString();
            c.assigned_pws = ApiServer.strings(b.get("assigned_pws"));
            categories.put(c.id, c);
            return Resp.ok(ApiServer.GSON.toJsonTree(c));
        }
        if (n < 2) return null;
        Category c = categories.get(s[1]);
        if (n == 2 && m.equals("DELETE")) {
            if (!isAdmin(r)) return forbidden();
            if (c == null) return Resp.error(404, "unknown category");
            categories.remove(c.id);
            return Resp.ok(obj("status", "deleted"));
        }
        if (n < 3 || !s[2].equals("styles")) return null;
        if (c == null) return isAdmin(r) ? Resp.error(404, "unknown category") : forbidden();
        if (!isAdmin(r)) {
            Player mgr = manager(r);
            if (c.assigned_pws.stream().noneMatch(pw -> manages(mgr, pw))) return forbidden();
        }
        if (n == 3 && m.equals("POST")) {
            JsonObject b = r.json();
            Style st = new Style();
            st.id = "style" + nextStyleId++;
            st.name = str(b, "name");
            st.theme = b.get("theme");
            st.locked_to = ApiServer.strings(b.get("locked_to"));
            c.styles.add(st);
            return Resp.ok(ApiServer.GSON.toJsonTree(st));
        }
        if (n != 4) return null;
        Style st = c.styles.stream().filter(x -> x.id.equals(s[3])).findFirst().orElse(null);
        if (m.equals("PUT")) {
            if (st == null) return Resp.error(404, "unknown style");
            JsonObject b = r.json();
            if (b.has("name")) st.name = str(b, "name");
            if (b.has("theme")) st.theme = b.get("theme");
            if (b.has("locked_to") && !b.get("locked_to").isJsonNull()) st.locked_to = ApiServer.strings(b.get("locked_to"));
            return Resp.ok(ApiServer.GSON.toJsonTree(st));
        }
        if (m.equals("DELETE")) {
            if (st == null) return Resp.error(404, "unknown style");
            c.styles.remove(st);
            return Resp.ok(obj("status", "deleted"));
        }
        return null;
    }

    // ── Shops ────────────────────────────────────────────────────────────────

    private Resp shopCall(Req r) {
        String[] s = r.seg;
        String m = r.method;
        int n = s.length;
        if (!isAdmin(r)) return n <= 3 ? forbidden() : null;
        if (n == 1 && m.equals("POST")) return postShop(r.json());
        if (n == 2 && s[1].equals("settings")) {
            if (m.equals("GET")) return Resp.ok(shopSettings);
            if (!m.equals("POST")) return null;
            for (Map.Entry<String, JsonElement> e : r.json().entrySet())
                if (shopSettings.has(e.getKey())) shopSettings.addProperty(e.getKey(), e.getValue().getAsBoolean());
            return Resp.ok(shopSettings);
        }
        if (n == 2 && s[1].equals("resetscan") && m.equals("POST")) {
            int reset = 0;
            long now = System.currentTimeMillis();
            for (Shop sh : shops.values())
                if (sh.lastScan > now - SCAN_COOLDOWN_MS) { sh.lastScan = 0; reset++; }
            JsonObject o = new JsonObject(); o.addProperty("reset", reset);
            return Resp.ok(o);
        }
        if (n == 2 && s[1].equals("clear") && m.equals("POST")) {
            int before = shops.size();
            shops.values().removeIf(sh -> sh.pw == null);
            JsonObject o = new JsonObject(); o.addProperty("removed", before - shops.size());
            return Resp.ok(o);
        }
        Shop sh;
        try { sh = shops.get(Integer.parseInt(s[1])); } catch (NumberFormatException e) { return null; }
        if (sh == null) return Resp.error(404, "unknown shop");
        if (n == 2 && m.equals("DELETE")) {
            shops.values().remove(sh);
            return Resp.ok(obj("status", "deleted"));
        }
        if (n == 2 && m.equals("PATCH")) {
            sh.price = r.json().get("price").getAsDouble();
            return Resp.ok(obj("status", "updated"));
        }
        if (n == 3 && s[2].equals("confirm") && m.equals("POST")) {
            String pw = str(r.json(), "pw");
            if (pw == null || !pws.containsKey(pw)) return Resp.error(404, "unknown PW");
            sh.pw = pw;
            return Resp.ok(obj("status", "confirmed"));
        }
        return null;
    }

    private Resp postShop(JsonObject b) {
        String pw = str(b, "pw");
        if (pw != null && !pws.containsKey(pw)) return Resp.error(404, "unknown PW");
        String server = b.get("server").getAsString();
        int x = b.get("x").getAsInt(), y = b.get("y").getAsInt(), z = b.get("z").getAsInt();
        long now = System.currentTimeMillis();
        Shop sh = null;
        for (Shop o : shops.values())
            if (o.server.equals(server) && o.x == x && o.y == y && o.z == z) { sh = o; break; }
        String status;
        if (sh == null) {
            sh = new Shop();
            shops.put(nextShopId++, sh);
            status = pw == null ? "queued" : "added";
        } else if (pw == null && sh.lastScan > now - SCAN_COOLDOWN_MS) {
            return Resp.ok(obj("status", "cooldown"));
        } else {
            status = "updated";
        }
        sh.server = server; sh.x = x; sh.y = y; sh.z = z;
        sh.seller = b.get("seller").getAsString();
        sh.type = b.get("type").getAsString();
        sh.item = b.get("item").getAsString();
        sh.quantity = b.get("quantity").getAsInt();
        sh.price = b.get("price").getAsDouble();
        if (pw != null) { sh.pw = pw; sh.section = str(b, "section"); }
        sh.lastScan = now;
        return Resp.ok(obj("status", status));
    }

    private Resp listShops(boolean unconfirmed) {
        if (!unconfirmed && !shopSettings.get("browser_enabled").getAsBoolean()) return Resp.error(403, "browser disabled");
        JsonObject out = new JsonObject();
        for (Map.Entry<Integer, Shop> e : shops.entrySet()) {
            Shop sh = e.getValue();
            if ((sh.pw == null) != unconfirmed) continue;
            JsonObject o = new JsonObject();
            if (!unconfirmed) o.addProperty("pw", sh.pw);
            o.addProperty("server", sh.server);
            o.addProperty("item", sh.item);
            o.addProperty("seller", sh.seller);
            if (!unconfirmed) o.addProperty("section", sh.section);
            o.addProperty("type", sh.type);
            o.addProperty("quantity", sh.quantity);
            o.addProperty("price", sh.price);
            o.addProperty("x", sh.x);
            o.addProperty("y", sh.y);
            o.addProperty("z", sh.z);
            out.add(String.valueOf(e.getKey()), o);
        }
        return Resp.ok(out);
    }

    // ── Waypoints ────────────────────────────────────────────────────────────

    private JsonObject waypointsJson() {
        JsonObject out = new JsonObject();
        for (Map.Entry<Integer, JsonObject> e : waypoints.entrySet()) out.add(String.valueOf(e.getKey()), e.getValue());
        return out;
    }

    private Resp addWaypoint(Req r) {
        if (!isAdmin(r)) return forbidden();
        JsonObject b = r.json();
        JsonObject w = new JsonObject();
        for (String k : new String[]{"server", "pw", "section"}) w.addProperty(k, b.get(k).getAsString());
        for (String k : new String[]{"x", "y", "z"}) w.addProperty(k, b.get(k).getAsInt());
        w.addProperty("label", str(b, "label"));
        int order = 0;
        for (JsonObject o : waypoints.values())
            if (same(o, w, "server") && same(o, w, "pw") && same(o, w, "section")) order++;
        w.addProperty("order", order);
        w.addProperty("activation", str(b, "activation"));
        w.addProperty("range", b.has("range") ? b.get("range").getAsInt() : 5);
        int id = nextWaypointId++;
        waypoints.put(id, w);
        JsonObject o = new JsonObject(); o.addProperty("id", id);
        return Resp.ok(o);
    }

    private Resp deleteWaypoints(Req r, String pw, String section) {
        if (!isAdmin(r)) return forbidden();
        String server = r.query.get("server");
        int before = waypoints.size();
        waypoints.values().removeIf(w -> w.get("pw").getAsString().equals(pw)
                && w.get("section").getAsString().equals(section)
                && (server == null || w.get("server").getAsString().equals(server)));
        JsonObject o = new JsonObject(); o.addProperty("removed", before - waypoints.size());
        return Resp.ok(o);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private Player player(String uuid, String username) {
        Player p = players.computeIfAbsent(dashed(uuid), k -> { Player np = new Player(); np.uuid = k; return np; });
        if (username != null) { p.username = username; profiles.putIfAbsent(p.uuid, username); }
        if (p.username == null) p.username = profiles.getOrDefault(p.uuid, p.uuid);
        return p;
    }

    private static JsonArray additionalJson(Player p) {
        JsonArray arr = new JsonArray();
        for (String[] a : p.additional) {
            JsonObject o = new JsonObject();
            o.addProperty("pw", a[0]);
            o.addProperty("role", a[1]);
            arr.add(o);
        }
        return arr;
    }

    /** A UUID with or without dashes, in the dashed lower-case form. */
    static String dashed(String uuid) {
        String h = uuid.replace("-", "").toLowerCase();
        if (h.length() != 32) return uuid;
        return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-"
                + h.substring(16, 20) + "-" + h.substring(20);
    }

    private static String newKey() { return "mgr-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16); }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static Integer intOrNull(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : null;
    }

    private static boolean same(JsonObject a, JsonObject b, String k) {
        return a.get(k).getAsString().equals(b.get(k).getAsString());
    }

    private static JsonObject obj(String k, String v) {
        JsonObject o = new JsonObject(); o.addProperty(k, v); return o;
    }
}
