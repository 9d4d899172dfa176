// Stand-in for Minecraft's KeyBinding (class_304): counts presses of its key.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    private final int code;
    private int timesPressed;

    public class_304(String id, class_3675.class_307 type, int code, String category) {
        this.code = code;
        ALL.add(this);
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    // Host side: a press of the key with this code; false when no binding has it.
    public static boolean press(int code) {
        boolean bound = false;
        for (class_304 binding : ALL) {
            if (binding.code == code) { binding.timesPressed++; bound = true; }
        }
        return bound;
    }
}
