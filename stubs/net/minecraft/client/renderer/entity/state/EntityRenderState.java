// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

/** What an entity renderer draws from, taken from the entity at the frame's partial tick. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public float ageInTicks;
    public int lightCoords;
}
