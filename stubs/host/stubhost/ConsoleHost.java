// Stand-in for the game itself: starts the mod as Fabric would and plays the game's part, line by line.
package stubhost;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2248;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import org.lwjgl.glfw.GLFW;

/**
 * Each script line becomes one game action: a slash runs a client command through the shared
 * dispatcher, and other words drive the player, world, chunks, screen input, ticks and frames,
 * firing the Fabric events the game would. Text meant for the player goes through say, which keeps
 * it raw and prints it stripped.
 */
public class ConsoleHost {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("ESC", GLFW.GLFW_KEY_ESCAPE), Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("ENTER", GLFW.GLFW_KEY_ENTER), Map.entry("TAB", GLFW.GLFW_KEY_TAB),
            Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE), Map.entry("DELETE", GLFW.GLFW_KEY_DELETE),
            Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("LEFT", GLFW.GLFW_KEY_LEFT),
            Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("UP", GLFW.GLFW_KEY_UP),
            Map.entry("DOWN", GLFW.GLFW_KEY_DOWN), Map.entry("HOME", GLFW.GLFW_KEY_HOME),
            Map.entry("END", GLFW.GLFW_KEY_END), Map.entry("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP),
            Map.entry("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN));

    private static boolean initialized;
    private static final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    private final class_310 client = class_310.method_1551();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final LineBuffer lines = new LineBuffer();
    private final class_9779 tickCounter = new class_9779();
    private final FabricClientCommandSource source = message -> {
        class_746 player = client.field_1724;
        if (player != null) player.method_7353(message, false);
        else say(message.getString());
    };
    private int mouseX = -1, mouseY = -1;
    private boolean jumpPending;

    private ConsoleHost() {}

    /** Starts the mod as Fabric would, once per JVM (its handlers are static); a later call gives a fresh host
     *  (new output) and takes the client out of any world and screen. */
    public static synchronized ConsoleHost start() {
        ConsoleHost host = new ConsoleHost();
        class_310 client = host.client;
        client.hostOutput = host::say;
        if (initialized) {
            if (client.field_1687 != null) host.run("leave");
            client.method_1507(null);
            client.tasks.clear();
            return host;
        }
        initialized = true;
        // Unlike Fabric Loader, entries are read only as plain class names; object entries with an
        // adapter are not handled.
        try (Reader in = new InputStreamReader(ConsoleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
            for (var entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Object init = Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
                ((ClientModInitializer) init).onInitializeClient();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the mod: " + e, e);
        }
        // Fabric passes a command registry access here; this host passes null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        return host;
    }

    /** Everything that reached the player, raw with § codes. */
    public List<String> output() { return output; }

    private void say(String raw) {
        output.add(raw);
        System.out.println(class_327.strip(raw));
    }

    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        if (trimmed.startsWith("/")) { command(trimmed.substring(1)); return; }
        String[] w = trimmed.split("\\s+");
        String rest = w.length > 1 ? trimmed.substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "key" -> key(w[1].toUpperCase());
            case "tick" -> { int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; for (int i = 0; i < n; i++) tick(); }
            case "wait" -> waitFor(Long.parseLong(w[1]));
            case "join" -> join(UUID.fromString(w[1]), w[2]);
            case "leave" -> leave();
            case "move" -> { class_746 p = player(); p.x = d(w[1]); p.y = d(w[2]); p.z = d(w[3]); }
            case "sneak" -> player().sneaking = w[1].equals("on");
            case "jump" -> { player(); jumpPending = true; }
            case "block" -> {
                class_2248 block = Blocks.BY_NAME.get(w[4]);
                if (block == null) throw new IllegalArgumentException("Unknown block: " + w[4] + " (known: " + Blocks.BY_NAME.keySet() + ")");
                world().setBlock(i(w[1]), i(w[2]), i(w[3]), block);
            }
            // Text after the coordinates splits on |, keeping empty parts: sign 0 1 0 a||b gives
            // a, empty, b.
            case "sign" -> world().setSign(i(w[1]), i(w[2]), i(w[3]), trimmed.split("\\s+", 5)[4].split("\\|", -1));
            case "load" -> {
                class_638 world = world();
                ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(world, world.loadChunk(i(w[1]), i(w[2])));
            }
            case "unload" -> {
                class_638 world = world();
                class_2818 chunk = world.method_8402(i(w[1]), i(w[2]), class_2806.field_12803, false);
                if (chunk != null) ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(world, chunk);
                world.unloadChunk(i(w[1]), i(w[2]));
            }
            case "chat" -> {
                say("[game] " + rest);
                ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(rest), false);
            }
            case "click" -> {
                class_437 screen = screen();
                mouseX = i(w[1]); mouseY = i(w[2]);
                int button = w.length > 3 ? i(w[3]) : 0;
                screen.method_25402(mouseX, mouseY, button);
                // The release goes only to the screen that took the press, and only if it is still
                // open.
                if (client.field_1755 == screen) screen.method_25406(mouseX, mouseY, button);
            }
            case "drag" -> {
                class_437 screen = screen();
                mouseX = i(w[3]); mouseY = i(w[4]);
                // One press, one drag event carrying the whole offset, then a release; the game
                // sends a drag event for each mouse move.
                screen.method_25402(i(w[1]), i(w[2]), 0);
                screen.method_25403(mouseX, mouseY, 0, mouseX - i(w[1]), mouseY - i(w[2]));
                screen.method_25406(mouseX, mouseY, 0);
            }
            case "type" -> { for (char c : rest.toCharArray()) screen().method_25400(c, 0); }
            case "scroll" -> { mouseX = i(w[1]); mouseY = i(w[2]); screen().method_25401(mouseX, mouseY, 0, d(w[3])); }
            case "frame" -> frame(rest);
            case "stop" -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
            default -> throw new IllegalArgumentException("Unknown line: " + trimmed);
        }
    }

    private void command(String input) {
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.sendFeedback(class_2561.method_43470("§c" + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.sendFeedback(class_2561.method_43470("§cCommand failed: " + e));
        }
    }

    private void key(String name) {
        Integer code = KEYS.get(name);
        // Once uppercased, a letter's or digit's character code equals its GLFW key code: a gives
        // 65, GLFW_KEY_A.
        if (code == null && name.length() == 1) code = (int) name.charAt(0);
        if (code == null) throw new IllegalArgumentException("Unknown key: " + name);
        if (client.field_1755 != null) client.field_1755.method_25404(code, 0, 0);
        else class_304.press(code);
    }

    private void tick() {
        class_746 jumper = jumpPending ? client.field_1724 : null;
        jumpPending = false;
        // A jump shows only during the end-tick event, as velocity 0.42 up and off the ground,
        // then is undone; no start-tick event or physics run.
        if (jumper != null) { jumper.velocity = new class_243(0, 0.42, 0); jumper.onGround = false; }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        if (jumper != null) { jumper.velocity = new class_243(0, 0, 0); jumper.onGround = true; }
        runTasks();
        render();
    }

    private void runTasks() {
        Runnable task;
        // As the game does, a failing task is logged and the others still run.
        while ((task = client.tasks.poll()) != null) {
            try { task.run(); } catch (RuntimeException e) { say("[task failed] " + e); }
        }
    }

    private void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Waiting drains queued tasks by wall-clock time but runs no ticks or frames.
            runTasks();
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        runTasks();
    }

    private void join(UUID uuid, String name) {
        if (client.field_1687 != null) leave();
        client.method_1507(null);
        client.field_1687 = new class_638();
        class_746 player = new class_746(uuid, name);
        player.x = 0.5; player.y = class_638.GROUND_Y + 1; player.z = 0.5;
        client.field_1724 = player;
        // Fabric passes the network handler and packet sender; the host passes null.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, client);
    }

    private void leave() {
        world();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        client.field_1724 = null;
        client.field_1687 = null;
        client.method_1507(null);
    }

    /** One frame as the game draws it: world (its line segments recorded), HUD, then the open screen on top. */
    private BufferedImage render() {
        BufferedImage image = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
        class_332 ctx = new class_332(image);
        lines.clear();
        class_746 player = client.field_1724;
        if (client.field_1687 != null && player != null) {
            ctx.method_25294(0, 0, 854, 240, 0xFF87CEEB);
            ctx.method_25294(0, 240, 854, 480, 0xFF7FB238);
            class_4184 camera = new class_4184(new class_243(player.x, player.y + player.method_18381(player.method_18376()), player.z));
            WorldRenderEvents.LAST.invoker().onLast(new WorldRenderContext() {
                @Override public class_4597 consumers() { return lines; }
                @Override public class_4184 camera() { return camera; }
                @Override public class_9779 tickCounter() { return tickCounter; }
            });
            HudRenderCallback.EVENT.invoker().onHudRender(ctx, tickCounter);
        } else {
            ctx.method_25294(0, 0, 854, 480, 0xFF202020);
        }
        if (client.field_1755 != null) client.field_1755.method_25394(ctx, mouseX, mouseY, 1.0f);
        return image;
    }

    private void frame(String file) {
        try {
            File out = new File(file);
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            ImageIO.write(render(), "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Could not write " + file + ": " + e, e);
        }
        System.out.println("[frame] " + file);
        for (String segment : lines.segments()) say("[beam] " + segment);
    }

    private class_746 player() {
        if (client.field_1724 == null) throw new IllegalStateException("Not in a world (use join first)");
        return client.field_1724;
    }

    private class_638 world() {
        player();
        return client.field_1687;
    }

    private class_437 screen() {
        if (client.field_1755 == null) throw new IllegalStateException("No screen is open");
        return client.field_1755;
    }

    private static int i(String s) { return Integer.parseInt(s); }

    private static double d(String s) { return Double.parseDouble(s); }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = start();
        BufferedReader in = args.length > 0
                ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank() && !line.trim().startsWith("#")) System.out.println("> " + line.trim());
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("[host] " + e.getMessage());
            }
        }
        System.exit(0);
    }
}
