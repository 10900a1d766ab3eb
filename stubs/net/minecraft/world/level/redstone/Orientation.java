// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/**
 * The direction a neighbour update travels (from the changed block towards the notified one).
 * The stand-in's own updates pass null, as the game does without experimental redstone.
 */
public final class Orientation {
    private static final Orientation[] BY_FRONT = new Orientation[Direction.values().length];

    static {
        for (Direction d : Direction.values()) BY_FRONT[d.ordinal()] = new Orientation(d);
    }

    private final Direction front;

    private Orientation(Direction front) {
        this.front = front;
    }

    @Override
    public String toString() {
        return "Orientation{" + front + "}";
    }
}
