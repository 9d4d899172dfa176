package com.galrarel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-only holder of the one active Theme. Every getter below reads from it, so replacing
 * active changes every later read.
 */
@Environment(EnvType.CLIENT)
public class ThemeManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final java.nio.file.Path THEME_PATH =
            FabricLoader.getInstance().getConfigDir().resolve("galrarel_theme.json");

    /**
     * Starts as a copy, so edits to active never alter the shared Theme held by the DEFAULT
     * preset.
     */
    private static volatile Theme active = Preset.DEFAULT.theme.copy();

    // ─── Colors ──────────────────────────────────────────────────────────────
    public static int bg()          { return active.bg; }
    public static int panel()       { return active.panel; }
    public static int header()      { return active.header; }
    public static int border()      { return active.border; }
    public static int accent()      { return active.accent; }
    public static int text()        { return active.text; }
    public static int textDim()     { return active.textDim; }
    public static int mapBg()       { return active.mapBg; }
    public static int zoneEmpty()   { return active.zoneEmpty; }
    public static int zoneLow()     { return active.zoneLow; }
    public static int zoneDefault() { return active.zoneDefault; }
    public static int zoneGood()    { return active.zoneGood; }
    public static int zoneMax()     { return active.zoneMax; }
    public static int rowA()        { return active.rowA; }
    public static int rowB()        { return active.rowB; }
    public static int btnPrimary()  { return active.btnPrimary; }
    public static int btnDanger()   { return active.btnDanger; }
    public static int btnSuccess()  { return active.btnSuccess; }
    public static boolean boldText()    { return active.boldText; }
    public static boolean italicText()  { return active.italicText; }

    // ─── Style settings ──────────────────────────────────────────────────────
    /** UI opacity 0–255. 255=fully opaque. */
    public static int uiOpacity()       { return active.uiOpacity; }
    /** Border thickness in GUI pixels. */
    public static int borderThickness() { return active.borderThickness; }
    /** Glow intensity 0–255. 0=off. */
    public static int glowIntensity()   { return active.glowIntensity; }
    /** Elite Dangerous style flag. */
    public static boolean edStyle()     { return active.edStyle; }

    /**
     * Returns the live instance, not a copy. Field changes show up at once but reach disk only on
     * the next save().
     */
    public static Theme getActive() { return active; }

    public static void apply(Theme theme) {
        // Copies so later edits to the caller's object don't leak into active, then writes the
        // result to disk straight away.
        active = theme.copy();
        save();
    }

    public static void applyPreset(Preset preset) {
        apply(preset.theme);
    }

    /**
     * Prefix a string with bold/italic formatting codes according to the active theme.
     */
    public static String fmt(String name) {
        // § codes are Minecraft formatting: l is bold, o is italic. With both flags set, "Shop"
        // becomes "§l§oShop".
        if (active.boldText && active.italicText) return "§l§o" + name;
        if (active.boldText)   return "§l" + name;
        if (active.italicText) return "§o" + name;
        return name;
    }

    /**
     * Apply UI opacity to an ARGB color. Multiplies the alpha channel by uiOpacity/255.
     */
    public static int withOpacity(int argb) {
        // At full opacity the color is returned untouched.
        if (active.uiOpacity >= 255) return argb;
        // The shift is signed, so the mask is needed to keep alpha in 0–255 for colors whose top
        // bit is set.
        int a = (argb >> 24) & 0xFF;
        // Integer math truncates. Alpha 0xFF with uiOpacity 245 gives 245, and alpha 0x66 (102)
        // with uiOpacity 128 gives 51.
        int newA = a * active.uiOpacity / 255;
        return (argb & 0x00FFFFFF) | (newA << 24);
    }

    // ─── Pre-preview snapshot ─────────────────────────────────────────────────
    // Snapshot of the theme that was active before previewing, so it can be restored.
    private static Theme prePreviewTheme = null;

    /**
     * Stores the currently active theme as the restore point.
     */
    public static void savePrePreviewTheme() {
        // Copy, so tweaks made to active while previewing don't change the restore point. A second
        // call overwrites an earlier snapshot.
        prePreviewTheme = active.copy();
    }

    /**
     * Restore the stored snapshot, if any, and clear it after restoring.
     */
    public static void restorePrePreviewTheme() {
        // No-op without a snapshot. Otherwise the snapshot is used once, cleared, and the restored
        // theme saved.
        if (prePreviewTheme != null) {
            active = prePreviewTheme.copy();
            prePreviewTheme = null;
            save();
        }
    }

    /** Returns true if a pre-preview snapshot exists. */
    public static boolean hasPrePreviewTheme() {
        return prePreviewTheme != null;
    }

    // ─── Persistence ─────────────────────────────────────────────────────────

    public static void load() {
        // A missing file, a read or parse error, or a null parse result all end at the default
        // preset below.
        if (THEME_PATH.toFile().exists()) {
            try (Reader r = new FileReader(THEME_PATH.toFile())) {
                Theme loaded = GSON.fromJson(r, Theme.class);
                if (loaded != null) {
                    // Migrate old zone values without "good" state
                    if (loaded.zoneGood == 0) loaded.zoneGood = 0x6600CC55;
                    if (loaded.zoneMax  == 0) loaded.zoneMax  = 0x664488FF;
                    // Clamp style fields to sane ranges (guards against missing JSON fields → 0)
                    if (loaded.uiOpacity < 20)       loaded.uiOpacity = 255;
                    if (loaded.borderThickness <= 0) loaded.borderThickness = 1;
                    // Kept without saving; the fixes above reach disk only on the next save().
                    active = loaded;
                    return;
                }
            } catch (Exception e) {
                System.err.println("[GalraRel] Failed to load theme: " + e.getMessage());
            }
        }
        // Falls back and writes the default, so a missing or unreadable file is replaced on disk.
        active = Preset.DEFAULT.theme.copy();
        save();
    }

    public static void save() {
        // Rewrites the whole file from active. Failures are only logged and the in-memory theme
        // stays as it is.
        try (Writer w = new FileWriter(THEME_PATH.toFile())) {
            GSON.toJson(active, w);
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to save theme: " + e.getMessage());
        }
    }

    // ─── API integration ──────────────────────────────────────────────────────

    /**
     * Fetch theme for a specific PW from the API in a background thread.
     * The fetched theme is written to active and cached as a local preset so it persists
     * across offline sessions.
     */
    public static void fetchThemeForPw(String pwName, GalraRelConfig config) {
        // Returns at once, with no worker thread, when there is no API URL or PW name.
        if (!config.hasApiUrl() || pwName == null) return;
        // One new thread per call. The result replaces active from that thread and is not written
        // to the theme file.
        new Thread(() -> {
            try {
                String encodedPw = java.net.URLEncoder
                        .encode(pwName, java.nio.charset.StandardCharsets.UTF_8)
                        .replace("+", "%20");
                // Removes one trailing slash so that a base ending in "/" doesn't produce "//pw/".
                String url = config.apiUrl.replaceAll("/$", "") + "/pw/" + encodedPw + "/theme";
                java.net.HttpURLConnection conn =
                        (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                // Connect and read each wait up to 5 seconds before throwing into the catch
                // fallback.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // Only 200 counts as success. Any other status, including other 2xx codes, takes
                // the fallback branch.
                if (conn.getResponseCode() == 200) {
                    String body = RoleManager.readStream(conn.getInputStream());
                    com.google.gson.JsonObject json =
                            com.google.gson.JsonParser.parseString(body).getAsJsonObject();
                    // An explicit null "theme" leaves active unchanged. An absent key makes get()
                    // return null and ends in the catch fallback.
                    if (!json.get("theme").isJsonNull()) {
                        Theme fetched = new Gson()
                                .fromJson(json.get("theme"), Theme.class);
                        if (fetched != null) {
                            // Same zero-as-absent zone fix as load().
                            if (fetched.zoneGood == 0) fetched.zoneGood = 0x6600CC55;
                            if (fetched.zoneMax  == 0) fetched.zoneMax  = 0x664488FF;
                            active = fetched;
                            // Cache under its own name so it shows in the preset picker
                            ThemePresetManager.savePreset(pwName,
                                    fetched.name.isEmpty() ? "PW Theme" : fetched.name, fetched);
                            System.out.println("[GalraRel] Applied PW theme: " + fetched.name);
                        }
                    }
                } else {
                    // API returned non-200 (server down, etc.) — fall back to latest saved preset
                    Theme fallback = ThemePresetManager.loadLatest(pwName);
                    if (fallback != null) {
                        active = fallback;
                        System.out.println("[GalraRel] API unavailable — loaded fallback preset: " + fallback.name);
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                System.err.println("[GalraRel] Failed to fetch PW theme: " + e.getMessage());
                // Fall back to latest saved preset so the screen still looks right offline
                Theme fallback = ThemePresetManager.loadLatest(pwName);
                if (fallback != null) {
                    active = fallback;
                    System.out.println("[GalraRel] Exception fallback — loaded preset: " + fallback.name);
                }
            }
        }, "GalraRel-ThemeFetch").start();
    }

    /**
     * Push a theme to the API for the given PW (synchronous, manager/admin only).
     */
    public static boolean pushThemeToPw(Theme theme, String pwName, GalraRelConfig config) {
        // Runs on the calling thread and can block it for up to the connect and read timeouts.
        if (!config.hasApiUrl() || pwName == null) return false;
        // Admins send the configured admin key and others the key from RoleManager. The header
        // name follows the same choice.
        String key = RoleManager.isAdmin() ? config.adminApiKey : RoleManager.getApiKey();
        String header = RoleManager.isAdmin() ? "X-Admin-Key" : "X-Manager-Key";
        // No request is made without a key.
        if (key == null || key.isBlank()) return false;
        try {
            String encodedPw = java.net.URLEncoder
                    .encode(pwName, java.nio.charset.StandardCharsets.UTF_8)
                    .replace("+", "%20");
            String url = config.apiUrl.replaceAll("/$", "") + "/pw/" + encodedPw + "/theme";
            java.net.HttpURLConnection conn =
                    (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty(header, key);
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            // Wrapped under "theme", the same shape fetchThemeForPw reads back.
            body.add("theme", new Gson().toJsonTree(theme));
            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // Only 200 counts as success. Errors are logged and reported as false.
            int status = conn.getResponseCode();
            conn.disconnect();
            return status == 200;
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to push PW theme: " + e.getMessage());
            return false;
        }
    }

    // ─── Theme data class ────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public static class Theme {
        /**
         * These field defaults match the DEFAULT preset's values.
         */
        public String name         = "Custom";
        public int bg          = 0xFF1A1A1A;
        public int panel       = 0xFF252525;
        public int header      = 0xFF2D2D2D;
        public int border      = 0xFF444444;
        public int accent      = 0xFF4A90D9;
        public int text        = 0xFFE0E0E0;
        public int textDim     = 0xFF888888;
        public int mapBg       = 0xFF0A0A0A;
        public int zoneEmpty   = 0x66CC4444;
        public int zoneLow     = 0x66CCAA22;
        public int zoneDefault = 0x6644AA44;
        public int zoneGood    = 0x6600CC55;
        public int zoneMax     = 0x664488FF;

        public int rowA        = 0xFF222222;
        public int rowB        = 0xFF1E1E1E;
        public int btnPrimary  = 0xFF224466;
        public int btnDanger   = 0xFF662222;
        public int btnSuccess  = 0xFF226622;

        public boolean boldText   = false;
        public boolean italicText = false;

        // Style settings
        /** UI opacity 0–255 (255 = fully opaque). */
        public int uiOpacity        = 255;
        /** Border thickness in pixels. */
        public int borderThickness  = 1;
        /** Glow intensity 0–255. 0=off. */
        public int glowIntensity    = 0;
        /** Elite Dangerous style flag. */
        public boolean edStyle      = false;


        /**
         * Field-by-field copy. A field added to Theme but not listed here silently resets to its
         * default in every copy.
         */
        public Theme copy() {
            Theme t = new Theme();
            t.name = name; t.bg = bg; t.panel = panel; t.header = header;
            t.border = border; t.accent = accent; t.text = text; t.textDim = textDim;
            t.mapBg = mapBg;
            t.zoneEmpty = zoneEmpty; t.zoneLow = zoneLow;
            t.zoneDefault = zoneDefault; t.zoneGood = zoneGood; t.zoneMax = zoneMax;
            t.rowA = rowA; t.rowB = rowB;
            t.btnPrimary = btnPrimary; t.btnDanger = btnDanger; t.btnSuccess = btnSuccess;
            t.boldText = boldText; t.italicText = italicText;
            t.uiOpacity = uiOpacity; t.borderThickness = borderThickness; t.glowIntensity = glowIntensity;
            t.edStyle = edStyle;
            return t;
        }

        /**
         * Returns null for a null object or any parse error, and applies the same fixes as load().
         */
        public static Theme fromJson(com.google.gson.JsonObject obj) {
            if (obj == null) return null;
            try {
                Theme t = new Gson().fromJson(obj, Theme.class);
                if (t != null) {
                    if (t.zoneGood == 0) t.zoneGood = 0x6600CC55;
                    if (t.zoneMax  == 0) t.zoneMax  = 0x664488FF;
                    // Clamp style fields to sane ranges (guards against missing JSON fields → 0)
                    if (t.uiOpacity < 20)       t.uiOpacity = 255;
                    if (t.borderThickness <= 0)  t.borderThickness = 1;
                }
                return t;
            } catch (Exception e) {
                System.err.println("[GalraRel] Theme.fromJson failed: " + e.getMessage());
                return null;
            }
        }
    }

    // ─── Built-in presets ─────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public enum Preset {

        /**
         * The last two arguments are borderThickness and glowIntensity. theme() leaves bold,
         * italic, uiOpacity and edStyle at the Theme defaults.
         */
        DEFAULT("Standard", false, theme(
                "Standard",
                0xFF1A1A1A, 0xFF252525, 0xFF2D2D2D, 0xFF444444, 0xFF4A90D9,
                0xFFE0E0E0, 0xFF888888, 0xFF0A0A0A,
                0x66CC4444, 0x66CCAA22, 0x6644AA44, 0x6600CC55, 0x664488FF,
                0xFF222222, 0xFF1E1E1E, 0xFF224466, 0xFF662222, 0xFF226622,
                1, 0
        )),

        /**
         * The only preset with adminOnly set, so managerPresets() leaves it out.
         */
        ELITE_DANGEROUS("Elite Dangerous", true, buildEliteDangerous()),

        MATRIX("Green", false, theme(
                "Green",
                0xFF000800,  // bg: near black
                0xFF001000,  // panel: near black
                0xFF001800,  // header: very dark green-black
                0xFF00AA00,  // border: green
                0xFF00FF41,  // accent: matrix green
                0xFF00FF41,  // text: bright green
                0xFF007722,  // textDim: dark green
                0xFF000300,  // mapBg: near black
                0x66CC2200,  // zoneEmpty: orange-red tint
                0x6600FFAA,  // zoneLow: aqua green
                0x6600CC33,  // zoneDefault: green
                0x6600FF55,  // zoneGood
                0x660088FF,  // zoneMax: blue (distinct)
                0xFF000D00,  // rowA: near black
                0xFF000A00,  // rowB: near black
                0xFF003311,  // btnPrimary: dark green
                0xFF330000,  // btnDanger: dark red
                0xFF003300,  // btnSuccess: dark green
                1, 0
        )),

        BLUEPRINT("Blue", false, theme(
                "Blue",
                0xFF050A1A,  // bg: deep navy
                0xFF0A1228,  // panel: dark navy
                0xFF0F1A38,  // header: very dark blue
                0xFF2244AA,  // border: medium blue
                0xFF4488FF,  // accent: bright blue
                0xFFAADDFF,  // text: light blue (blueprint ink)
                0xFF446688,  // textDim: muted blue
                0xFF020510,  // mapBg: very dark blue
                0x66FF4444,  // zoneEmpty: red tint
                0x6644CCFF,  // zoneLow: light blue
                0x664488FF,  // zoneDefault: blue
                0x6600CC55,  // zoneGood
                0x6688DDFF,  // zoneMax: pale blue
                0xFF0A1228,  // rowA: very dark blue
                0xFF070E20,  // rowB: dark blue
                0xFF0A2255,  // btnPrimary: dark blue
                0xFF220044,  // btnDanger: dark purple
                0xFF002244,  // btnSuccess: dark blue
                1, 0
        )),

        MIDNIGHT("Purple", false, theme(
                "Purple",
                0xFF0A0818,  // bg: very deep indigo
                0xFF120F22,  // panel: deep indigo
                0xFF1A1530,  // header: dark indigo
                0xFF6644AA,  // border: purple
                0xFFAA66FF,  // accent: bright violet
                0xFFDDCCFF,  // text: lavender
                0xFF775599,  // textDim: muted purple
                0xFF050310,  // mapBg: very dark purple
                0x66FF4466,  // zoneEmpty: red-pink tint
                0x66FFAA44,  // zoneLow: orange
                0x6688AAFF,  // zoneDefault: light blue
                0x6600CC77,  // zoneGood
                0x664466FF,  // zoneMax: blue (cool contrast to purple)
                0xFF0F0C1E,  // rowA: deep indigo
                0xFF0C0A18,  // rowB: very dark indigo
                0xFF331166,  // btnPrimary: deep violet
                0xFF550022,  // btnDanger: dark magenta
                0xFF1A0044,  // btnSuccess: very dark purple
                1, 0
        )),

        MINTY("Minty", false, theme(
                "Minty",
                0xFF0A1A12,  // bg
                0xFF0F2218,  // panel
                0xFF142D20,  // header
                0xFF2AAA66,  // border
                0xFF3DFFA0,  // accent: mint
                0xFFCCFFEE,  // text
                0xFF558866,  // textDim
                0xFF050F09,  // mapBg
                0x66FF4444,  // zoneEmpty
                0x66FFCC00,  // zoneLow
                0x6600FF88,  // zoneDefault: mint green
                0x6600FFAA,  // zoneGood
                0x664499FF,  // zoneMax: blue
                0xFF0F2018,  // rowA
                0xFF0C1A14,  // rowB
                0xFF1A5533,  // btnPrimary
                0xFF551122,  // btnDanger
                0xFF115533,  // btnSuccess
                1, 0
        )),

        TEAL("Teal", false, theme(
                "Teal",
                0xFF041515,  // bg: deep teal-black
                0xFF071E1E,  // panel: dark teal
                0xFF0A2828,  // header: very dark teal
                0xFF157777,  // border: muted teal
                0xFF00CCCC,  // accent: bright teal
                0xFFAAEEEE,  // text: light teal
                0xFF336666,  // textDim: muted teal-grey
                0xFF020A0A,  // mapBg: very dark teal
                0x66CC2233,  // zoneEmpty
                0x66FFAA00,  // zoneLow
                0x6600AAAA,  // zoneDefault: teal
                0x6600CCAA,  // zoneGood
                0x664488AA,  // zoneMax
                0xFF071E1E,  // rowA
                0xFF051818,  // rowB
                0xFF0A4444,  // btnPrimary
                0xFF441122,  // btnDanger: dark red
                0xFF0A4444,  // btnSuccess
                1, 0
        )),

        CORAL("Coral", false, theme(
                "Coral",
                0xFF1A0A08,  // bg: warm dark
                0xFF220F0C,  // panel
                0xFF2D1510,  // header: muted burgundy-grey
                0xFFAA4433,  // border: muted red
                0xFFFF6655,  // accent: coral red
                0xFFFFCCBB,  // text: warm pink-white
                0xFF885544,  // textDim: muted brown
                0xFF0A0504,  // mapBg
                0x66FF2222,  // zoneEmpty: red
                0x66FFAA33,  // zoneLow: orange
                0x66FF6644,  // zoneDefault: salmon
                0x6600CC66,  // zoneGood
                0x664488FF,  // zoneMax
                0xFF220F0C,  // rowA: warm dark row
                0xFF1A0C09,  // rowB
                0xFF552211,  // btnPrimary: deep red
                0xFF661111,  // btnDanger: dark red
                0xFF225533,  // btnSuccess: dark green
                1, 0
        ));

        // ─── Elite Dangerous preset ───────────────────────────────────────────
        private static Theme buildEliteDangerous() {
            // Built by hand rather than through theme() because it also sets bold text and
            // opacity.
            Theme t = new Theme();
            t.name = "Elite Dangerous";
            // Dark backgrounds
            t.bg     = 0xFF040300;   // near-black, slightly warm
            t.panel  = 0xFF0C0900;   // very dark amber-black panel
            t.header = 0xFF140D00;   // tiny bit lighter header
            t.mapBg  = 0xFF020100;
            // Classic ED orange family
            t.border  = 0xFFFF6600;  // vivid orange border
            t.accent  = 0xFFFF8C00;  // deep orange accent
            t.text    = 0xFFFFAA33;  // warm amber text (bold adds the ED glow)
            t.textDim = 0xFF885500;  // muted amber dim
            // Row alternates — dark amber tints
            t.rowA = 0xFF0E0900;
            t.rowB = 0xFF0A0700;
            // Zone colors — orange family, with green/blue for good/max
            t.zoneEmpty   = 0x99FF1100;
            t.zoneLow     = 0x99FF6600;
            t.zoneDefault = 0x99FF8C00;
            t.zoneGood    = 0x6600CC66;
            t.zoneMax     = 0x660055FF;
            // Buttons — dark orange/red
            t.btnPrimary = 0xFF3D2200;   // dark orange btn
            t.btnDanger  = 0xFF550800;   // dark red btn
            t.btnSuccess = 0xFF1A3300;   // dark olive btn
            // Bold text gives it that ED "glowing" feel
            t.boldText   = true;
            t.italicText = false;
            // Near-full opacity, thick border, high glow
            t.uiOpacity       = 245;
            t.borderThickness = 2;
            t.glowIntensity   = 200;
            return t;
        }

        public final String label;
        public final boolean adminOnly;
        /**
         * One shared instance per preset. apply() copies it, so callers must not edit it in place.
         */
        public final Theme theme;

        Preset(String label, boolean adminOnly, Theme theme) {
            this.label = label;
            this.adminOnly = adminOnly;
            this.theme = theme;
        }

        /**
         * Sets only the name, the color fields, border thickness and glow.
         */
        private static Theme theme(
                String name,
                int bg, int panel, int header, int border, int accent, int text, int textDim, int mapBg,
                int zoneEmpty, int zoneLow, int zoneDefault, int zoneGood, int zoneMax,
                int rowA, int rowB, int btnPrimary, int btnDanger, int btnSuccess,
                int borderThickness, int glowIntensity
        ) {
            Theme t = new Theme();
            t.name        = name;
            t.bg = bg; t.panel = panel; t.header = header; t.border = border;
            t.accent = accent; t.text = text; t.textDim = textDim; t.mapBg = mapBg;
            t.zoneEmpty = zoneEmpty; t.zoneLow = zoneLow;
            t.zoneDefault = zoneDefault; t.zoneGood = zoneGood; t.zoneMax = zoneMax;
            t.rowA = rowA; t.rowB = rowB;
            t.btnPrimary = btnPrimary; t.btnDanger = btnDanger; t.btnSuccess = btnSuccess;
            t.borderThickness = borderThickness; t.glowIntensity = glowIntensity;
            return t;
        }

        /**
         * Returns a new array on each call, in declaration order, without admin-only presets.
         */
        public static Preset[] managerPresets() {
            List<Preset> list = new ArrayList<>();
            for (Preset p : values()) {
                if (!p.adminOnly) list.add(p);
            }
            return list.toArray(new Preset[0]);
        }
    }
}
