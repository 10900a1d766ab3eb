// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An invisible point with a position and rotation; nothing else. */
public class Marker extends Entity {

    public Marker(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }
}
