// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A ray hit on an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    /** A hit on the entity at its position. */
    public EntityHitResult(Entity entity) {
        this(entity, new Vec3(entity.getX(), entity.getY(), entity.getZ()));
    }

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
