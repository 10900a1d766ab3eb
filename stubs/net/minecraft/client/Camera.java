// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Where a frame is seen from: following the camera entity's eyes, in first person unless detached. */
public class Camera {
    /** Field of view in degrees (the game's default option). */
    public static final float DEFAULT_FOV = 70.0F;
    private Entity entity;
    private boolean detached;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1), up = new Vector3f(0, 1, 0), left = new Vector3f(-1, 0, 0);
    /** Bits of the view matrices to rebuild: 1 view, 2 frustum. */
    private int matrixPropertiesDirty;
    private float eyeHeight, eyeHeightOld;
    private Vec3 position = Vec3.ZERO;
    private float fov = DEFAULT_FOV;

    /** Follows {@code entity} for the frame at {@code partialTick}. */
    public void setup(Entity entity, boolean detached, float partialTick) {
        if (this.entity != entity) eyeHeightOld = eyeHeight = entity.getEyeHeight();
        this.entity = entity;
        this.detached = detached;
        eyeHeightOld = eyeHeight;
        eyeHeight = entity.getEyeHeight();
        alignWithEntity(partialTick);
        fov = calculateFov(partialTick);
        matrixPropertiesDirty = 0;
    }

    /** Turns to the entity's view and moves to its eyes. */
    private void alignWithEntity(float partialTick) {
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        double y = entity.yo + (entity.getY() - entity.yo) * partialTick;
        float eye = eyeHeightOld + (eyeHeight - eyeHeightOld) * partialTick;
        setPosition(new Vec3(entity.xo + (entity.getX() - entity.xo) * partialTick, y + eye,
                entity.zo + (entity.getZ() - entity.zo) * partialTick));
    }

    private float calculateFov(float partialTick) {
        return DEFAULT_FOV;
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0F);
        new Vector3f(0, 0, -1).rotate(rotation, forwards);
        new Vector3f(0, 1, 0).rotate(rotation, up);
        new Vector3f(-1, 0, 0).rotate(rotation, left);
        matrixPropertiesDirty |= 3;
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() { return position; }

    public Quaternionf rotation() { return rotation; }

    public Vector3f forwards() { return forwards; }

    public float fov() { return fov; }

    public boolean isDetached() { return detached; }
}
