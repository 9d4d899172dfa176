/*
 * Sets up the client side of the mod: it loads config, theme and zones once at start, then hooks
 * tick, chunk, chat, render and connection events and builds the /galrarel command tree. Key
 * presses and the scan command share runScan, which checks the role before calling ShopScanner. On
 * joining a server, separate handlers fetch the role (then personal colours), the server settings
 * and the waypoints; on disconnect, role, chunk cache, discovery state and navigation are cleared.
 * Most commands edit the shared static config or the ZoneManager singleton and save at once, so
 * each change is persisted as soon as it is made. The previous-tick sneak and ground flags persist
 * across ticks so crouches and jumps fire once per press.
 */
package com.galrarel;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Client entry point. It loads config, theme and zones, then registers key, tick, chunk, chat,
 * render and connection handlers and the /galrarel command tree. State is static so the
 * handlers can share it.
 */
@Environment(EnvType.CLIENT)
public class GalraRelClient implements ClientModInitializer {

    /**
     * Assigned once at the top of onInitializeClient and then read by every handler, command and
     * runScan; the handlers only run after this assignment, so they can read it without a null
     * check.
     */
    public static GalraRelConfig config;

    // Tracks whether the player was sneaking last tick (for crouch edge detection)
    private static boolean wasSneaking = false;
    /**
     * Starts true, so a first tick with enough upward velocity counts as a jump even though no
     * earlier tick has been seen.
     */
    private static boolean wasOnGround = true;

    // Browser feature toggle
    public static boolean browserEnabled = true;

    /**
     * The five bindings are set in onInitializeClient before the tick handler that polls them is
     * registered, so that handler never sees them unset.
     */
    private static class_304 scanKey;
    private static class_304 mapKey;
    private static class_304 adminKey;
    private static class_304 managerKey;
    private static class_304 shopBrowserKey;

    /**
     * The order matters: config must be loaded before getActivePws is read and before any handler
     * that uses config is registered; theme and zones are loaded up front so screens and commands
     * find them ready.
     */
    @Override
    public void onInitializeClient() {

        // Load config
        config = GalraRelConfig.load();

        // Load theme
        ThemeManager.load();

        // Load zones
        ZoneManager.get();

        // Log loaded PWs with owner names
        List<GalraRelConfig.PwEntry> activePws = config.getActivePws();
        // An empty list only changes the log line; nothing else in startup depends on whether any
        // PW is configured.
        if (activePws.isEmpty()) {
            System.out.println("[GalraRel] Loaded. No PWs configured — open Settings to add one.");
        } else {
            // Owner names are joined with ", ", so two entries owned by A and B log "Watching 2
            // PW(s): A, B".
            System.out.println("[GalraRel] Loaded. Watching "
                    + activePws.size() + " PW(s): "
                    + activePws.stream().map(p -> p.ownerName).collect(java.util.stream.Collectors.joining(", ")));
        }

        // Check for updates
        AutoUpdater.check();

        // Each binding starts on the GLFW key shown (V, M, N, B, H) and shares
        // "category.galrarel", so all five appear together in the controls list; the player can
        // rebind them.
        scanKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.galrarel.scan", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_V, "category.galrarel"
        ));
        mapKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.galrarel.map", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_M, "category.galrarel"
        ));
        adminKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.galrarel.admin", class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_N, "category.galrarel"
        ));

        managerKey = KeyBindingHelper.registerKeyBinding(new class_304(
        "key.galrarel.manager", class_3675.class_307.field_1668,
        GLFW.GLFW_KEY_B, "category.galrarel"
));

        shopBrowserKey = KeyBindingHelper.registerKeyBinding(new class_304(
    "key.galrarel.shopbrowser", class_3675.class_307.field_1668,
    GLFW.GLFW_KEY_H, "category.galrarel"
));

        // Handle keypresses
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The while loop keeps calling method_1436 until it returns false, running one scan
            // for each true result, so several presses registered before this tick are not lost.
            while (scanKey.method_1436()) {
                runScan(client);
            }
            while (mapKey.method_1436()) {
                // The screen is only opened when client.field_1755 is null; otherwise the press is
                // still consumed by the loop and does nothing.
                if (client.field_1755 == null) {
                    client.method_1507(new MinimapScreen());
                }
            }
            while (adminKey.method_1436()) {
                // Non-admins get no feedback here, unlike the /galrarel admin command, which
                // explains the refusal.
                if (client.field_1755 == null && RoleManager.isAdmin()) {
                    client.method_1507(new AdminPanelScreen());
                }
            }
            // ShopBrowserScreen gets null as its constructor argument here, unlike the theme and
            // settings commands, which pass client.field_1755.
            while (shopBrowserKey.method_1436()) {
    if (client.field_1755 == null) {
        client.method_1507(new ShopBrowserScreen(null));
    }
}
            while (managerKey.method_1436()) {
    // As with the admin key, a player who fails the role check gets no message, and the press is
    // consumed either way.
    if (client.field_1755 == null && RoleManager.isManager()) {
        client.method_1507(new ManagerPanelScreen());
    }
}
        });

        // Clear cooldowns and chunk colour cache on shutdown
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STOPPING
            .register(client -> {
                // Run when the client stops, so cooldown and colour-cache state don't outlive the
                // session.
                com.galrarel.ShopScanner.clearCooldowns();
                com.galrarel.ChunkColourCache.clear();
            });

        // Chunk caching — queue chunk colours and scan for shop signs on chunk load
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            // The same two values from method_12004() key both the colour queue and the sign scan,
            // and the unload handler passes the same pair, so removeChunk drops exactly what
            // queueChunk added.
            ChunkColourCache.queueChunk(
                chunk.method_12004().field_9181,
                chunk.method_12004().field_9180);
            ShopDiscoveryManager.scanChunk(world,
                chunk.method_12004().field_9181, chunk.method_12004().field_9180);
        });
        // Unloading only removes the colour entry; shops found by scanChunk for that chunk are
        // left in ShopDiscoveryManager.
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            ChunkColourCache.removeChunk(
                chunk.method_12004().field_9181, chunk.method_12004().field_9180);
        });

        // Show setup wizard on first launch (after world loads)
        int[] wizardTickDelay = {-1}; // -1 = not started, 0-N = waiting, -2 = done
// wizardTickDelay is a one-element array because a lambda can only capture effectively final
// locals, yet the counter must change between ticks. Trace: first tick in a world sets 60, the
// next 60 ticks count it down to 0, and the tick after that sets -2 and opens the wizard, about 62
// ticks after entry. Since -2 is never reset, the wizard is tried once per launch; if a screen is
// open at that moment it is skipped until setupComplete is still false on the next launch.
ClientTickEvents.END_CLIENT_TICK.register(client -> {
    // While no player or world exists the counter just pauses, so leaving mid-countdown resumes it
    // in the next world.
    if (!config.setupComplete && client.field_1724 != null && client.field_1687 != null) {
        if (wizardTickDelay[0] == -1) {
            // First tick in world — start 3 second delay
            wizardTickDelay[0] = 60;
        } else if (wizardTickDelay[0] > 0) {
            // Counting down only in this branch means the tick that reaches 0 does not open the
            // wizard yet; that happens on the following tick.
            wizardTickDelay[0]--;
        } else if (wizardTickDelay[0] == 0) {
            // Set to -2 before opening the screen so no later tick can enter any branch again,
            // whether or not the screen opens.
            wizardTickDelay[0] = -2; // done
            if (client.field_1755 == null) {
                client.method_1507(new SetupWizardScreen());
            }
        }
    }
});

        // Without an API URL there is nothing to ask for a role, so the whole role and colour step
        // is skipped; the UUID string keeps its dashes here and applyPlayerColours strips them.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> {
            if (!config.hasApiUrl() || mc.field_1724 == null) return;
            String uuid = mc.field_1724.method_5667().toString();

            // The callback runs once fetchRole's future completes, which can be after the player
            // has left, so field_1724 is checked again before use.
            RoleManager.fetchRole(uuid, config).thenRun(() -> {
                if (mc.field_1724 == null) return;
                // Only the three listed roles produce a chat line; any other value maps to null
                // and the join stays silent.
                String roleMsg = switch (RoleManager.getRole()) {
                    case ADMIN    -> "§6[GalraRel] §aLogged in as §6Admin";
                    case MANAGER  -> "§6[GalraRel] §aLogged in as §bManager §7of §f" + RoleManager.getPw();
                    case RESTOCKER -> "§6[GalraRel] §aLogged in as §eRestocker §7of §f" + RoleManager.getPw();
                    default       -> null;
                };
                if (roleMsg != null) {
                    mc.field_1724.method_7353(class_2561.method_43470(roleMsg), false);
                }

                // Apply the player's personal colours for non-admins
                if (RoleManager.getRole() != RoleManager.Role.ADMIN) {
                    // Admins keep their current theme; everyone else has it overridden by the
                    // colours stored for their UUID, if the API returns all three.
                    applyPlayerColours(uuid, mc);
                }
            });
        });

        // Fetch server-side settings on join
        ClientPlayConnectionEvents.JOIN
            .register((handler, sender, client) -> {
                // Called on every join without the hasApiUrl guard that the other two join
                // handlers use.
                ServerConfig.fetch(config);
            });

        // Fetch waypoints on join
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The wake request and the waypoint fetch both need the API URL, so neither runs
            // without it.
            if (config.hasApiUrl()) {
                // Fire a dummy request to wake the API server
                java.util.concurrent.CompletableFuture.runAsync(() -> {
                    try {
                        // replaceAll("/$", "") strips one trailing slash before "/" is appended,
                        // so a base with or without one trailing slash gives a single slash; a
                        // base ending in two slashes still ends in two.
                        java.net.URL url = new java.net.URL(config.apiUrl.replaceAll("/$", "") + "/");
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                        // runAsync moves the request onto the common pool, so the up to 30-second
                        // connect and read waits never hold up the join handler.
                        conn.setConnectTimeout(30_000);
                        conn.setReadTimeout(30_000);
                        // Asking for the response code is what makes HttpURLConnection send the
                        // request; the code itself is discarded and any failure is swallowed.
                        conn.getResponseCode(); // ignore result — just wake the server
                    } catch (Exception ignored) {}
                });
                // Called straight away rather than after the wake request, so the two run side by
                // side.
                WaypointManager.fetchAll(config);
            }
        });

        // Chat listener for shop discovery
ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
    // Every game message is passed on as plain text; the overlay flag is ignored, so overlay
    // messages reach the discovery manager too.
    ShopDiscoveryManager.onChatMessage(message.getString());
});

        // Render navigation beams
        WorldRenderEvents.LAST.register(context -> NavigationBeamRenderer.render(context));
        // The HUD callback draws the navigation overlay each frame, alongside the world-space
        // beams registered just above.
        HudRenderCallback.EVENT.register(NavigationHud::render);

        // Tick navigation proximity
        ClientTickEvents.END_CLIENT_TICK.register(client -> NavigationManager.tick());

        // Detect crouch and jump for navigation
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no player the early return also skips updating wasSneaking and wasOnGround, so
            // they keep their values from before.
            if (client.field_1724 == null) return;
            // Detect crouch edge (start of sneaking)
            if (client.field_1724.method_5715() && !wasSneaking) {
                NavigationManager.onCrouch();
            }
            // Stored after the check so the next tick compares against this tick's state; swapping
            // the two steps would make the edge test never fire.
            wasSneaking = client.field_1724.method_5715();

            // Detect jump (upward velocity while on ground last tick)
            if (client.field_1724.method_18798().field_1351 > 0.1 && wasOnGround) {
                NavigationManager.onJump();
            }
            // Updated after the test, so once this stores false further rising ticks don't call
            // onJump again.
            wasOnGround = client.field_1724.method_24828();
        });

        // Clear role, chunk cache and discovery on disconnect, stop navigation
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Resetting the role on disconnect means role-gated keys and commands fail until the
            // next join fetches it again.
            RoleManager.reset();
            ChunkColourCache.clear();
            ShopDiscoveryManager.clearSession();
            ShopDiscoveryManager.clearRealm();
            // stopNavigation is only called when navigation is active here, whereas the stopnav
            // command calls it unconditionally.
            if (NavigationManager.isActive()) NavigationManager.stopNavigation();
        });

        // Every subcommand hangs off the single "galrarel" literal; each executes returns 1 on
        // success and 0 when it refuses or fails, which Brigadier reports as the command's result.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Argument types enforce ranges before any executes runs, so out-of-range numbers
            // never reach the handlers below.
            dispatcher.register(
                ClientCommandManager.literal("galrarel")

                    .then(ClientCommandManager.literal("scan")
                        .executes(ctx -> { runScan(class_310.method_1551()); return 1; }))

                    .then(ClientCommandManager.literal("map")
                        .executes(ctx -> {
                            // Like the M key, this opens the map only when field_1755 is null.
                            class_310 client = class_310.method_1551();
                            if (client.field_1755 == null) client.method_1507(new MinimapScreen());
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("theme")
                        .executes(ctx -> {
                            // The screen is opened inside client.execute, and field_1755 is read
                            // inside that task, so the parent passed in is whatever is set when
                            // the task runs.
                            class_310 client = class_310.method_1551();
                            client.execute(() -> client.method_1507(
                                new ThemePickerScreen(client.field_1755)));
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("settings")
                        .executes(ctx -> {
                            // Same pattern as the theme command: the queued task reads field_1755
                            // at run time and passes it as the parent.
                            class_310 client = class_310.method_1551();
                            client.execute(() -> client.method_1507(
                                new SettingsScreen(client.field_1755)));
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("stopreview")
                        .executes(ctx -> {
                            // Without an active preview there is nothing to restore, so this
                            // returns 0 with a notice.
                            if (!RoleManager.isImpersonating()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("\u00a77[GalraRel] Not currently previewing any role."));
                                return 0;
                            }
                            // The role is restored before the theme, matching the feedback that
                            // both are back.
                            RoleManager.stopImpersonating();
                            ThemeManager.restorePrePreviewTheme();
                            ctx.getSource().sendFeedback(class_2561.method_43470("\u00a7a[GalraRel] Restored admin role and theme."));
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("manager")
                        .executes(ctx -> {
                            class_310 client = class_310.method_1551();
                            // Unlike the manager key, the command tells the player why it refused.
                            if (!RoleManager.isManager()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("\u00a7c[GalraRel] Manager access required."));
                                return 0;
                            }
                            if (client.field_1755 == null) {
                                client.method_1507(new ManagerPanelScreen());
                            }
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("admin")
                        .executes(ctx -> {
                            class_310 client = class_310.method_1551();
                            if (!RoleManager.isAdmin()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("\u00a7c[GalraRel] Admin access required."));
                                return 0;
                            }
                            if (client.field_1755 == null) {
                                client.method_1507(new AdminPanelScreen());
                            }
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("update")
                        .executes(ctx -> {
                            // Only reports state; the update check itself was started by
                            // AutoUpdater.check during initialisation.
                            if (!AutoUpdater.isUpdateAvailable()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("\u00a7a[GalraRel] You're up to date!"));
                            } else {
                                AutoUpdater.showUpdateMessage();
                            }
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("refreshtheme")
                        .executes(ctx -> {
                            // Needs both a PW from RoleManager and an API URL; either missing
                            // stops here with an error.
                            String pw = RoleManager.getPw();
                            if (pw == null || !config.hasApiUrl()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[GalraRel] No PW or API URL configured."));
                                return 0;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470("§7[GalraRel] Refreshing theme for §f" + pw + "§7..."));
                            // The fetch is started and the command returns right away; the report
                            // below comes from a separate thread.
                            ThemeManager.fetchThemeForPw(pw, config);
                            // Report the active theme after a short delay
                            new Thread(() -> {
                                // An interrupt just ends the wait early and the report is still
                                // sent.
                                try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                                var mc = class_310.method_1551();
                                if (mc.field_1724 != null) {
                                    // The chat call is posted with mc.execute so it runs on the
                                    // client thread; it shows the name of ThemeManager.getActive()
                                    // as it stands when it runs.
                                    mc.execute(() -> mc.field_1724.method_7353(
                                        class_2561.method_43470(
                                            "§a[GalraRel] Theme refreshed: §f" + ThemeManager.getActive().name),
                                        false));
                                }
                            }, "GalraRel-ThemeRefresh").start();
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("owner")
                        .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // The greedy argument takes the rest of the line, so owner names
                                // may contain spaces.
                                String name = StringArgumentType.getString(ctx, "name");
                                // The scan reads pws, so the entry standing for watchedOwner (see load()) follows it.
                                for (GalraRelConfig.PwEntry pw : config.pws)
                                    if (pw.ownerName.equals(config.watchedOwner) && pw.displayName.equals(config.watchedOwner))
                                        pw.ownerName = pw.displayName = name;
                                // Assigned only after the loop because the loop matches on the old
                                // value. Example: watchedOwner "A" with an entry whose owner and
                                // display name are both "A" becomes "B"/"B", while an entry owned
                                // by "A" but displayed as "Shop A" is left alone.
                                config.watchedOwner = name;
                                // Saved at once so the new owner survives a restart.
                                config.save();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§a[GalraRel] Now watching owner: §f" + name));
                                return 1;
                            })))

                    .then(ClientCommandManager.literal("threshold")
                        .then(ClientCommandManager.argument("amount",
                                IntegerArgumentType.integer(0, 99999))
                            .executes(ctx -> {
                                // The argument type already limits the value to 0..99999, so no
                                // further check is made.
                                int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                config.defaultThreshold = amount;
                                config.save();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§a[GalraRel] Default threshold set to: §f" + amount));
                                return 1;
                            })))

                    .then(ClientCommandManager.literal("itemthreshold")
                        .then(ClientCommandManager.argument("item", StringArgumentType.string())
                            .then(ClientCommandManager.argument("amount",
                                    IntegerArgumentType.integer(0, 99999))
                                .executes(ctx -> {
                                    String item = StringArgumentType.getString(ctx, "item");
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    // put replaces any existing threshold for the same item key.
                                    // The item argument is one word or a quoted phrase, so names
                                    // with spaces must be quoted.
                                    config.itemThresholds.put(item, amount);
                                    config.save();
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§a[GalraRel] Threshold for §f" + item + " §aset to: §f" + amount));
                                    return 1;
                                }))))

                    .then(ClientCommandManager.literal("cooldown")
                        .then(ClientCommandManager.argument("minutes",
                                IntegerArgumentType.integer(0, 1440))
                            .executes(ctx -> {
                                // Limited to 0..1440 minutes, at most 24 × 60, one day.
                                int mins = IntegerArgumentType.getInteger(ctx, "minutes");
                                config.alertCooldownMinutes = mins;
                                config.save();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§a[GalraRel] Cooldown set to: §f" + mins + " minutes"));
                                return 1;
                            })))

                    .then(ClientCommandManager.literal("status")
                        .executes(ctx -> {
                            ZoneManager zm = ZoneManager.get();
                            // updateLine is empty when no update is known, so the status message
                            // then ends at the token line.
                            String updateLine = AutoUpdater.isUpdateAvailable()
                                ? "\n§eUpdate available: §fv" + AutoUpdater.getLatestVersion()
                                  + " §7— run §f/galrarel update"
                                : "";
                            // The GitHub token is only reported as set or not set; its value is
                            // never shown.
                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                "§6[GalraRel] Config:\n" +
                                "§7Owner: §f" + config.watchedOwner + "\n" +
                                "§7Threshold: §f" + config.defaultThreshold + "\n" +
                                "§7Cooldown: §f" + config.alertCooldownMinutes + "m\n" +
                                "§7Zones: §f" + zm.getZones().size() + "\n" +
                                "§7GitHub token: §f" + (config.hasGithubToken() ? "set ✔" : "not set") +
                                updateLine));
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("zone")
                        .then(ClientCommandManager.literal("start")
                            .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // Starting a zone only records the name; corners are added
                                    // afterwards with the corner command.
                                    String name = StringArgumentType.getString(ctx, "name");
                                    ZoneManager.get().startZone(name);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§a[GalraRel] Started zone: §f" + name +
                                        " §7— walk to each corner and run §f/galrarel zone corner"));
                                    return 1;
                                })))
                        .then(ClientCommandManager.literal("corner")
                            .executes(ctx -> {
                                class_310 client = class_310.method_1551();
                                if (client.field_1724 == null) return 0;
                                // Math.floor gives the block the player stands in, so -3.7
                                // becomes -4.
                                int x = (int) Math.floor(client.field_1724.method_23317());
                                // y and z are floored the same way as x, so the corner is the
                                // block containing the player's feet position.
                                int y = (int) Math.floor(client.field_1724.method_23318());
                                int z = (int) Math.floor(client.field_1724.method_23321());
                                ZoneManager zm = ZoneManager.get();
                                // Coordinates are computed first but used only if a zone is being
                                // defined.
                                if (!zm.isDefiningZone()) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§c[GalraRel] No zone being defined. Use /galrarel zone start <n> first."));
                                    return 0;
                                }
                                // getPendingCornerCount is read after the add, so the feedback
                                // reflects the count including this corner.
                                zm.addCorner(x, y, z);
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§a[GalraRel] Corner " + zm.getPendingCornerCount() +
                                    " added at §f" + x + ", " + y + ", " + z));
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("finish")
                            .executes(ctx -> {
                                // The failure text ties a false result to having fewer than two
                                // corners.
                                boolean ok = ZoneManager.get().finaliseZone();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    ok ? "§a[GalraRel] Zone saved!"
                                       : "§c[GalraRel] Need at least 2 corners."));
                                return ok ? 1 : 0;
                            }))
                        .then(ClientCommandManager.literal("cancel")
                            .executes(ctx -> {
                                ZoneManager.get().cancelZone();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§7[GalraRel] Zone definition cancelled."));
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("delete")
                            .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    // The name is greedy, so a zone whose name has spaces can be
                                    // deleted by its full name.
                                    boolean ok = ZoneManager.get().deleteZone(name);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        ok ? "§a[GalraRel] Deleted zone: §f" + name
                                           : "§c[GalraRel] Zone not found: §f" + name));
                                    return ok ? 1 : 0;
                                })))
                        .then(ClientCommandManager.literal("list")
                            .executes(ctx -> {
                                // Zones print in the map's own iteration order, one line each with
                                // corner and item counts.
                                java.util.Map<String, ZoneManager.ShopZone> zones =
                                    ZoneManager.get().getZones();
                                if (zones.isEmpty()) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§7[GalraRel] No zones defined."));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§6[GalraRel] Zones:"));
                                    for (ZoneManager.ShopZone z : zones.values()) {
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§f  " + z.name + " §7(" + z.corners.size() +
                                            " corners, " + z.assignedItems.size() + " items)"));
                                    }
                                }
                                return 1;
                            }))
                        .then(ClientCommandManager.literal("assign")
                            .then(ClientCommandManager.argument("zone", StringArgumentType.word())
                                .then(ClientCommandManager.argument("item", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        // zone is a single word and item takes the rest, so
                                        // "assign a b c" assigns item "b c" to zone "a".
                                        String zone = StringArgumentType.getString(ctx, "zone");
                                        String item = StringArgumentType.getString(ctx, "item");
                                        ZoneManager zm = ZoneManager.get();
                                        // Only assign checks that the zone exists; an unknown name
                                        // returns 0 before anything changes.
                                        if (!zm.hasZone(zone)) {
                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                "§c[GalraRel] Zone not found: §f" + zone));
                                            return 0;
                                        }
                                        zm.assignItem(zone, item);
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§a[GalraRel] Assigned §f" + item + " §ato zone §f" + zone));
                                        return 1;
                                    }))))
                        .then(ClientCommandManager.literal("unassign")
                            .then(ClientCommandManager.argument("zone", StringArgumentType.word())
                                .then(ClientCommandManager.argument("item", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        String zone = StringArgumentType.getString(ctx, "zone");
                                        String item = StringArgumentType.getString(ctx, "item");
                                        // No existence check is made here, and the command returns
                                        // 1 whatever unassignItem does.
                                        ZoneManager.get().unassignItem(zone, item);
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§a[GalraRel] Unassigned §f" + item + " §afrom zone §f" + zone));
                                        return 1;
                                    }))))
                        .then(ClientCommandManager.literal("owner")
                            .then(ClientCommandManager.argument("zone", StringArgumentType.word())
                                .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        String zone = StringArgumentType.getString(ctx, "zone");
                                        String name = StringArgumentType.getString(ctx, "name");
                                        // z is the zone object itself, so setting ownerName
                                        // changes it directly, and save() is needed to persist
                                        // that change.
                                        ZoneManager.ShopZone z = ZoneManager.get().getZone(zone);
                                        if (z == null) {
                                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                                "§c[GalraRel] Zone not found: §f" + zone));
                                            return 0;
                                        }
                                        z.ownerName = name;
                                        ZoneManager.get().save();
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§a[GalraRel] Zone §f" + zone + " §aowner set to: §f" + name));
                                        return 1;
                                    }))))
                        .then(ClientCommandManager.literal("resetowner")
                            .then(ClientCommandManager.argument("zone", StringArgumentType.word())
                                .executes(ctx -> {
                                    String zone = StringArgumentType.getString(ctx, "zone");
                                    ZoneManager.ShopZone z = ZoneManager.get().getZone(zone);
                                    if (z == null) {
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§c[GalraRel] Zone not found: §f" + zone));
                                        return 0;
                                    }
                                    // A null owner means the zone follows the global watchedOwner,
                                    // as the feedback explains; "YourNameHere" is shown when that
                                    // is null too.
                                    z.ownerName = null;
                                    ZoneManager.get().save();
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§a[GalraRel] Zone §f" + zone +
                                        " §anow uses global owner: §f" + (config.watchedOwner != null ? config.watchedOwner : "YourNameHere")));
                                    return 1;
                                }))))

                    .then(ClientCommandManager.literal("zone")
                        .then(ClientCommandManager.literal("sync")
                            .executes(ctx -> {
                                // This second "zone" literal is merged by Brigadier into the first
                                // one, so sync sits beside start, corner and the rest. The success
                                // message is sent as soon as pushToApi returns.
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§7[GalraRel] Syncing zones to API..."));
                                ZoneManager.get().pushToApi();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§a[GalraRel] Zones synced."));
                                return 1;
                            })))

                    .then(ClientCommandManager.literal("exportzones")
                        .executes(ctx -> {
                            // Export needs a token, so a missing one stops here before any JSON is
                            // built.
                            if (!config.hasGithubToken()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§c[GalraRel] No GitHub token set."));
                                return 0;
                            }
                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                "§7[GalraRel] Uploading zones to GitHub..."));
                            String json = ZoneManager.get().exportToJson();
                            // A null gist id means the upload failed; otherwise the id is the
                            // share code that importzones takes.
                            String gistId = GistSync.exportZones(config.githubToken, json);
                            if (gistId != null) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§a[GalraRel] Zones exported! Share this code:\n§f" + gistId));
                            } else {
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§c[GalraRel] Export failed. Check your GitHub token."));
                            }
                            // The return value mirrors the message: 1 with a share code, 0
                            // without.
                            return gistId != null ? 1 : 0;
                        }))

                    .then(ClientCommandManager.literal("importzones")
                        .then(ClientCommandManager.argument("code", StringArgumentType.word())
                            .executes(ctx -> {
                                String code = StringArgumentType.getString(ctx, "code");
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§7[GalraRel] Downloading zones from GitHub..."));
                                // Import has no token check of its own; config.githubToken is
                                // passed as it stands.
                                String json = GistSync.importZones(config.githubToken, code);
                                if (json == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§c[GalraRel] Import failed. Check the code is correct."));
                                    return 0;
                                }
                                // A negative count marks invalid data; zero is reported as a
                                // success importing 0 zones.
                                int count = ZoneManager.get().importFromJson(json);
                                if (count < 0) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§c[GalraRel] Import failed — invalid zone data."));
                                    return 0;
                                }
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§a[GalraRel] Imported §f" + count + " §azone(s)!"));
                                return 1;
                            })))

                    // Submission commands
                    .then(ClientCommandManager.literal("startsubmit")
                        .then(ClientCommandManager.argument("pw", StringArgumentType.word())
                            .executes(ctx -> {
                                // The pw argument is one word, so PW names with spaces can't be
                                // given here.
                                SubmissionManager.startSubmit(
                                    StringArgumentType.getString(ctx, "pw"));
                                return 1;
                            })))

                    .then(ClientCommandManager.literal("cancelsubmit")
                        .executes(ctx -> {
                            SubmissionManager.cancelSubmit();
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("submitdone")
                        .executes(ctx -> {
                            // All submission state lives in SubmissionManager; this only hands
                            // over config so it can be sent.
                            SubmissionManager.submitDone(config);
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("setsection")
                        .then(ClientCommandManager.argument("section", StringArgumentType.word())
                            .executes(ctx -> {
                                SubmissionManager.setSection(
                                    StringArgumentType.getString(ctx, "section"));
                                return 1;
                            })))

                    .then(ClientCommandManager.literal("addsection")
                        .then(ClientCommandManager.argument("section", StringArgumentType.word())
                            .then(ClientCommandManager.argument("label", StringArgumentType.word())
                                .then(ClientCommandManager.argument("activation", StringArgumentType.word())
                                    .then(ClientCommandManager.argument("range",
                                            IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> {
                                            // Without a player there is no position to record, so
                                            // the command returns 0 silently.
                                            class_310 mc = class_310.method_1551();
                                            if (mc.field_1724 == null) return 0;
                                            String section    = StringArgumentType.getString(ctx, "section");
                                            String label      = StringArgumentType.getString(ctx, "label");
                                            String activation = StringArgumentType.getString(ctx, "activation");
                                            int    range      = IntegerArgumentType.getInteger(ctx, "range");
                                            // Only x gets +1 after flooring; a player at x = 10.4,
                                            // z = -3.7 records x = 11, z = -4.
                                            int x = (int) Math.floor(mc.field_1724.method_23317()) + 1;
                                            int y = (int) Math.floor(mc.field_1724.method_23318());
                                            int z = (int) Math.floor(mc.field_1724.method_23321());
                                            // The current server address is stored with the
                                            // section so it is tied to the server it was recorded
                                            // on.
                                            String server = ShopDiscoveryManager.getServerAddress();
                                            SubmissionManager.addSection(section, label, activation, range, x, y, z, server);
                                            return 1;
                                        }))))))

                    .then(ClientCommandManager.literal("stopnav")
                        .executes(ctx -> {
                            // Called whether or not navigation is running.
                            NavigationManager.stopNavigation();
                            return 1;
                        }))

                    .then(ClientCommandManager.literal("addwaypoint")
    .then(ClientCommandManager.argument("pw", StringArgumentType.word())
        .executes(ctx -> {
            // Giving only a pw, a partial form, prints the usage and returns 0; the full form
            // below is the one that works.
            ctx.getSource().sendFeedback(class_2561.method_43470(
                "§c[GalraRel] Usage: /galrarel addwaypoint <pw> <section> <label> <proximity|crouchteleport|jumpteleport> <range>"));
            return 0;
        })
        .then(ClientCommandManager.argument("section", StringArgumentType.word())
            .then(ClientCommandManager.argument("label", StringArgumentType.word())
                .then(ClientCommandManager.argument("activation", StringArgumentType.word())
                    .then(ClientCommandManager.argument("range",
                            IntegerArgumentType.integer(1, 100))
                        .executes(ctx -> {
                            // Only admins may add waypoints; the check runs before the position is
                            // read.
                            if (!RoleManager.isAdmin()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "§c[GalraRel] Admin access required."));
                                return 0;
                            }
                            class_310 mc = class_310.method_1551();
                            if (mc.field_1724 == null) return 0;
                            String pw         = StringArgumentType.getString(ctx, "pw");
                            String section    = StringArgumentType.getString(ctx, "section");
                            String label      = StringArgumentType.getString(ctx, "label");
                            String activation = StringArgumentType.getString(ctx, "activation");
                            int    range      = IntegerArgumentType.getInteger(ctx, "range");
                            // The same +1 on x as in addsection, so both commands record the same
                            // block for a given spot.
                            int x = (int) Math.floor(mc.field_1724.method_23317()) + 1;
                            int y = (int) Math.floor(mc.field_1724.method_23318());
                            int z = (int) Math.floor(mc.field_1724.method_23321());
                            String server = ShopDiscoveryManager.getServerAddress();
                            // activation is passed through unchecked; the usage text lists
                            // proximity, crouchteleport and jumpteleport, but any word is accepted
                            // here.
                            WaypointManager.addWaypoint(config, pw, section, label, server, x, y, z, activation, range);
                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                "§a[GalraRel] Waypoint added: §f" + label +
                                " §7(" + activation + ", range=" + range + ")" +
                                " §7for §f" + pw + "/" + section +
                                " §7at §f" + x + ", " + y + ", " + z));
                            return 1;
                        })))))))

                    .then(ClientCommandManager.literal("clearwaypoints")
                        .then(ClientCommandManager.argument("pw", StringArgumentType.word())
                            .then(ClientCommandManager.argument("section", StringArgumentType.word())
                                .executes(ctx -> {
                                    // Clearing is admin-only and scoped to the pw, section and
                                    // current server.
                                    if (!RoleManager.isAdmin()) {
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§c[GalraRel] Admin access required."));
                                        return 0;
                                    }
                                    String pw      = StringArgumentType.getString(ctx, "pw");
                                    String section = StringArgumentType.getString(ctx, "section");
                                    // Because the server address is part of the key, waypoints for
                                    // the same pw and section on another server are untouched.
                                    String server  = ShopDiscoveryManager.getServerAddress();
                                    WaypointManager.clearWaypoints(config, pw, section, server);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§a[GalraRel] Cleared waypoints for §f" + pw + "/" + section));
                                    return 1;
                                }))))

                    .then(ClientCommandManager.literal("listwaypoints")
                        .then(ClientCommandManager.argument("pw", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Here pw is greedy, unlike the single-word pw in add and clear,
                                // so it takes the rest of the line.
                                if (!RoleManager.isAdmin()) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§c[GalraRel] Admin access required."));
                                    return 0;
                                }
                                String pw     = StringArgumentType.getString(ctx, "pw");
                                String server = com.galrarel.ShopDiscoveryManager.getServerAddress();
                                // The command source is passed on so the listing is written back
                                // as command feedback.
                                WaypointManager.listWaypoints(config, pw, server, ctx.getSource());
                                return 1;
                            })))
            );
        });

        // The message names the default keys V and M; a player who has rebound them will see
        // different keys in the controls menu.
        System.out.println("[GalraRel] Initialised. Press V to scan, M for map, or use /galrarel");
    }

    /** Fetch the player's personal colours from the API and apply them to the active theme. */
    private static void applyPlayerColours(String uuid, class_310 client) {
        // Runs on its own named thread so the blocking HTTP call stays off the client thread.
        new Thread(() -> {
            try {
                // Reads the static config when the thread runs, not when the method was called.
                com.galrarel.GalraRelConfig cfg = config;
                if (!cfg.hasApiUrl()) return;
                // A standard UUID string has 36 characters with four dashes; stripping them leaves
                // the 32-character form used in the /role/ path.
                String normUuid = uuid.replace("-", "");
                java.net.URL url = new java.net.URL(
                    cfg.apiUrl.replaceAll("/$", "") + "/role/" + normUuid);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                // Four-second limits, much shorter than the 30 seconds of the wake request.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                // Any status other than 200 ends quietly and leaves the theme unchanged.
                if (conn.getResponseCode() != 200) return;
                String body = RoleManager.readStream(conn.getInputStream());
                conn.disconnect();
                // A body that is not a JSON object throws here and ends in the catch below.
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(body).getAsJsonObject();
                // All three colours must be present and non-null; if any is missing the theme
                // stays as it is.
                if (!json.has("zoneColour") || json.get("zoneColour").isJsonNull()) return;
                if (!json.has("textColour") || json.get("textColour").isJsonNull()) return;
                if (!json.has("borderColour") || json.get("borderColour").isJsonNull()) return;
                // getAsInt throws on a non-numeric value, which also lands in the catch.
                int zc = json.get("zoneColour").getAsInt();
                int tc = json.get("textColour").getAsInt();
                int bc = json.get("borderColour").getAsInt();
                // The theme change is posted with client.execute so it happens on the client
                // thread.
                client.execute(() -> {
                    // Works on a copy so the active theme is only replaced through
                    // ThemeManager.apply, not changed field by field while in use.
                    com.galrarel.ThemeManager.Theme t = com.galrarel.ThemeManager.getActive().copy();
                    // All five zone shades get the same colour, so with personal colours zones no
                    // longer differ in colour by stock level.
                    t.zoneEmpty   = zc;
                    t.zoneLow     = zc;
                    t.zoneDefault = zc;
                    t.zoneGood    = zc;
                    t.zoneMax     = zc;
                    t.text        = tc;
                    // border and accent both take borderColour.
                    t.border      = bc;
                    t.accent      = bc;
                    com.galrarel.ThemeManager.apply(t);
                    System.out.println("[GalraRel] Applied personal colours for player " + uuid);
                });
            } catch (Exception e) {
                // Failures are only logged; the player keeps the theme they had.
                System.err.println("[GalraRel] Failed to apply player colours: " + e.getMessage());
            }
        }, "GalraRel-PlayerColours").start();
    }

    /**
     * Shared by the V key and the scan command, so both enforce the same role check and messages.
     */
    private static void runScan(class_310 client) {
        // With no player there is nothing to send messages to, so the scan is skipped.
        if (client.field_1724 == null) return;

        // The refusal text comes from ServerConfig, so its wording is set by the server settings
        // fetched on join.
        if (!RoleManager.canScan()) {
            client.field_1724.method_7353(class_2561.method_43470(
                ServerConfig.get().msgNoPermissionScan), true);
            return;
        }

        // Sent before the scan so the player sees it even if ShopScanner.scan takes a while.
        client.field_1724.method_7353(class_2561.method_43470(
            "§6[GalraRel] §7Scanning signs..."), true);

        // scan returns the number of low-stock alerts; 0 means nothing was below its threshold.
        int alerts = ShopScanner.scan(config);

        // Zero alerts gives the all-OK message; any other count is shown as the number of alerts
        // sent.
        if (alerts == 0) {
            client.field_1724.method_7353(class_2561.method_43470(
                "§6[GalraRel] §aAll shops OK (no low stock found)"), true);
        } else {
            // The count is inserted as is, so three alerts read "3 low-stock alert(s) sent".
            client.field_1724.method_7353(class_2561.method_43470(
                "§6[GalraRel] §c" + alerts + " low-stock alert(s) sent to Discord!"), true);
        }
    }
}
