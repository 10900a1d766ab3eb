// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

/**
 * The size of an entity: bounding box width (x and z) and height, and the eye height above the
 * feet.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {

    /** Dimensions whose eye height is the default 85% of the height. */
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    /** The box of an entity whose feet are at the given point. */
    public AABB makeBoundingBox(double x, double y, double z) {
        double hw = width / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + height, z + hw);
    }
}
