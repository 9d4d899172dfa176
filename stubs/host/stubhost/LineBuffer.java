// Stand-in for the game's vertex buffers: records the line segments a world render submits.
package stubhost;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class LineBuffer implements class_4597, class_4588 {
    // One vertex: x, y, z (camera-relative), r, g, b, a.
    private final List<float[]> vertices = new ArrayList<>();

    @Override public class_4588 getBuffer(class_1921 layer) { return this; }

    @Override
    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f v = matrix.transformPosition(x, y, z, new Vector3f());
        vertices.add(new float[] {v.x, v.y, v.z, 255, 255, 255, 255});
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        float[] v = vertices.get(vertices.size() - 1);
        v[3] = red; v[4] = green; v[5] = blue; v[6] = alpha;
        return this;
    }

    @Override public class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) { return this; }

    public void clear() { vertices.clear(); }

    // Each pair of vertices is one segment: "x y z rgba(r,g,b,a) -> x y z rgba(r,g,b,a)".
    public List<String> segments() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i + 1 < vertices.size(); i += 2) out.add(vertex(vertices.get(i)) + " -> " + vertex(vertices.get(i + 1)));
        return out;
    }

    private static String vertex(float[] v) {
        return String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f rgba(%d,%d,%d,%d)",
                v[0], v[1], v[2], (int) v[3], (int) v[4], (int) v[5], (int) v[6]);
    }
}
