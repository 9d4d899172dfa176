// Stand-in for Minecraft's Block (class_2248): a named block with a map colour and one state.
package net.minecraft;

public class class_2248 {
    public final String name;
    final class_3620 mapColour;
    private final class_2680 defaultState = new class_2680(this);

    public class_2248(String name, class_3620 mapColour) { this.name = name; this.mapColour = mapColour; }

    public class_2680 method_9564() { return defaultState; }
}
