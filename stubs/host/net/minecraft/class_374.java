// Stand-in for Minecraft's ToastManager (class_374): shows a toast by printing it.
package net.minecraft;

public class class_374 {
    public void method_1999(class_368 toast) {
        if (toast instanceof class_370 t) {
            class_310.method_1551().hostOutput.accept("[toast] " + t.title.getString() + " | " + t.description.getString());
        }
    }
}
