// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/** The camera's view volume: a perspective looking down the camera's forward (-z rotated). */
public class Frustum {
    private final FrustumIntersection planes;
    private final Vec3 pos;

    public Frustum(Vec3 pos, Quaternionfc rotation, float fovDegrees, float aspect, float far) {
        this.pos = pos;
        Matrix4f m = new Matrix4f().perspective((float) Math.toRadians(fovDegrees), aspect, 0.05f, far)
                .rotate(new Quaternionf(rotation).conjugate());
        planes = new FrustumIntersection(m);
    }

    public boolean isVisible(AABB b) {
        return planes.testAab((float) (b.minX - pos.x), (float) (b.minY - pos.y), (float) (b.minZ - pos.z),
                (float) (b.maxX - pos.x), (float) (b.maxY - pos.y), (float) (b.maxZ - pos.z));
    }
}
