// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity.player;

/** What a player may do; creative mode is {@code instabuild} (with flying and no damage). */
public class Abilities {
    /** Takes no damage. */
    public boolean invulnerable;
    /** Flying right now. */
    public boolean flying;
    /** May fly. */
    public boolean mayfly;
    /** Breaks blocks at once and uses items without using them up: creative mode. */
    public boolean instabuild;
}
