// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity;

/** Why an entity is created. */
public enum EntitySpawnReason {
    NATURAL,
    COMMAND,
    SPAWN_ITEM_USE,
    TRIGGERED,
    EVENT,
    LOAD,
    DIMENSION_TRAVEL
}
