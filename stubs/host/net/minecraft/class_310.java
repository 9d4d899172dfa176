// Stand-in for Minecraft's MinecraftClient (class_310): the client the console host drives.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041();
    private final class_374 toasts = new class_374();

    // Host side: tasks queued by execute, and where messages to the player go.
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public volatile Consumer<String> hostOutput = System.out::println;

    public static class_310 method_1551() { return INSTANCE; }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        // A null screen just clears the screen here, while Minecraft may open the title screen.
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /**
     * This always queues, while Minecraft runs the task at once when already on its own thread.
     */
    public void execute(Runnable task) { tasks.add(task); }

    public class_1041 method_22683() { return window; }

    public class_374 method_1566() { return toasts; }
}
