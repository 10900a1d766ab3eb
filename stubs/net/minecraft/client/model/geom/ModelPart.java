// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

/**
 * A posable piece of a model: boxes in pixels (1/16 block) around a pivot at (x, y, z), turned by
 * zRot, yRot, xRot, carrying child parts.
 */
public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private float[] rest = new float[6];

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** A box from (x, y, z) of size (w, h, d), in pixels. */
    public record Cube(float x, float y, float z, float w, float h, float d) {
    }

    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return p;
    }

    /** Sets the pivot and makes the current pose the rest pose. */
    public ModelPart at(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        rest = new float[] {x, y, z, xRot, yRot, zRot};
        return this;
    }

    public void resetPose() {
        x = rest[0]; y = rest[1]; z = rest[2]; xRot = rest[3]; yRot = rest[4]; zRot = rest[5];
        children.values().forEach(ModelPart::resetPose);
    }

    /** Emits 6 quads per box, then the children, each vertex through the part's pose. */
    public void render(PoseStack.Pose parent, VertexConsumer out, int light, int overlay) {
        PoseStack.Pose p = parent.copy();
        p.pose().translate(x / 16, y / 16, z / 16).rotateZYX(zRot, yRot, xRot);
        p.normal().rotateZYX(zRot, yRot, xRot);
        for (Cube c : cubes) {
            for (int f = 0; f < 6; f++) {
                int axis = f / 2, sign = f % 2;
                for (int k = 0; k < 4; k++) {
                    int i = FACES[f][k];
                    out.addVertex(p, (c.x + ((i & 1) != 0 ? c.w : 0)) / 16, (c.y + ((i & 2) != 0 ? c.h : 0)) / 16,
                                    (c.z + ((i & 4) != 0 ? c.d : 0)) / 16)
                            .setColor(-1).setUv(k == 1 || k == 2 ? 1 : 0, k >= 2 ? 1 : 0).setOverlay(overlay).setLight(light)
                            .setNormal(p, axis == 0 ? sign * 2 - 1 : 0, axis == 1 ? sign * 2 - 1 : 0, axis == 2 ? sign * 2 - 1 : 0);
                }
            }
        }
        for (ModelPart child : children.values()) child.render(p, out, light, overlay);
    }

    /** Corners (bit 0: +w, bit 1: +h, bit 2: +d) of the faces -x, +x, -y, +y, -z, +z. */
    private static final int[][] FACES = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
}
