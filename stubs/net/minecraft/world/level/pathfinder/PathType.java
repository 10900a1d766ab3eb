// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.pathfinder;

/**
 * What a cell is to a walking mob. A negative malus means the cell is never walked; a positive one
 * adds to the path cost.
 */
public enum PathType {
    /** A block with a collision shape. */
    BLOCKED(-1.0F),
    /** Free, but nothing to stand on below. */
    OPEN(0.0F),
    /** Free, with a solid block below. */
    WALKABLE(0.0F),
    /** Liquid in the cell; the stand-in's mobs keep out. */
    WATER(-1.0F),
    /** A rail-like cell that walking mobs do not route through. */
    UNPASSABLE_RAIL(-1.0F);

    private final float malus;

    PathType(float malus) {
        this.malus = malus;
    }

    /** Extra cost of walking the cell; negative for cells that are never walked. */
    public float getMalus() {
        return malus;
    }
}
