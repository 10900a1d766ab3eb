// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.phys;

/** What a ray hit: a block, an entity, or nothing (a miss), and where. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();

    /** The hit point (for a miss, the end of the ray). */
    public Vec3 getLocation() {
        return location;
    }

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
