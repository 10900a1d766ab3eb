// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** One cell of a path search: the block position a mob's feet stand in, with its search costs. */
public class Node {
    public final int x;
    public final int y;
    public final int z;
    /** Cost from the start. */
    public float g;
    /** Estimated cost to the target. */
    public float h;
    /** {@code g + h}. */
    public float f;
    public Node cameFrom;
    public boolean closed;
    public float costMalus;
    public PathType type = PathType.BLOCKED;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A key for the cell, unique for coordinates in the game's range. */
    public static long createHash(int x, int y, int z) {
        return BlockPos.asLong(x, y, z);
    }

    public float distanceTo(Node other) {
        return distanceTo(other.x, other.y, other.z);
    }

    public float distanceTo(int x, int y, int z) {
        float dx = x - this.x;
        float dy = y - this.y;
        float dz = z - this.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node n && n.x == x && n.y == y && n.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(createHash(x, y, z));
    }

    @Override
    public String toString() {
        return "Node{x=" + x + ", y=" + y + ", z=" + z + '}';
    }
}
