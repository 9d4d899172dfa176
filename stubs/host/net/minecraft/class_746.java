// Stand-in for Minecraft's ClientPlayerEntity (class_746): the player, moved by the console host.
package net.minecraft;

import java.util.UUID;

public class class_746 {
    private final UUID uuid;
    private final String name;
    public double x, y, z;
    public float yaw;
    public boolean sneaking;
    public boolean onGround = true;
    public class_243 velocity = new class_243(0, 0, 0);

    public class_746(UUID uuid, String name) { this.uuid = uuid; this.name = name; }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    /**
     * Prints to host output instead of chat, marking action-bar messages with an overlay prefix.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        class_310.method_1551().hostOutput.accept((overlay ? "[overlay] " : "") + message.getString());
    }

    public UUID method_5667() { return uuid; }

    public class_2561 method_5477() { return class_2561.method_43470(name); }

    public boolean method_5715() { return sneaking; }

    public class_243 method_18798() { return velocity; }

    public boolean method_24828() { return onGround; }

    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public float method_36454() { return yaw; }

    /**
     * Ignores tickDelta; the game interpolates from the previous position.
     */
    public class_243 method_30950(float tickDelta) { return new class_243(x, y, z); }

    public class_4050 method_18376() { return sneaking ? class_4050.field_18081 : class_4050.field_18076; }

    public float method_18381(class_4050 pose) { return pose == class_4050.field_18081 ? 1.27f : 1.62f; }
}
