// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Walking on the ground: a mob stands in a cell when the cells of its body are free and the block
 * under its feet is solid. From a cell it goes to the eight cells around it on the same level, one
 * block up onto a ledge, or up to three blocks down. Every cell is judged by
 * {@link #getPathType(PathfindingContext, int, int, int)}.
 */
public class WalkNodeEvaluator extends NodeEvaluator {

    /** Deepest drop a path takes, in blocks. */
    private static final int MAX_FALL = 3;
    private static final int[][] DIRECTIONS = {
            {0, 1}, {-1, 0}, {0, -1}, {1, 0},
            {-1, 1}, {-1, -1}, {1, -1}, {1, 1}};

    /** Body types already judged in this search. */
    private final Map<Long, PathType> mobTypes = new HashMap<>();

    @Override
    public void prepare(PathfindingContext context, Mob mob) {
        super.prepare(context, mob);
        mobTypes.clear();
    }

    @Override
    public void done() {
        super.done();
        mobTypes.clear();
    }

    @Override
    public Node getStart() {
        BlockPos at = mob.blockPosition();
        Node start = getNode(at.getX(), at.getY(), at.getZ());
        start.type = mobType(start.x, start.y, start.z);
        start.costMalus = 0.0F;
        return start;
    }

    @Override
    public int getNeighbors(Node[] out, Node node) {
        int count = 0;
        Node[] straight = new Node[4];
        boolean headroom = !isBlocking(mobType(node.x, node.y + 1, node.z));
        for (int i = 0; i < DIRECTIONS.length; i++) {
            int dx = DIRECTIONS[i][0];
            int dz = DIRECTIONS[i][1];
            if (i >= 4) {
                // diagonal: only between two open straight neighbours on the same level
                Node a = straight[i - 4];
                Node b = straight[(i - 3) % 4];
                if (a == null || b == null || a.y != node.y || b.y != node.y) {
                    continue;
                }
            }
            Node next = acceptedNode(node.x + dx, node.y, node.z + dz, headroom);
            if (i >= 4 && next != null && next.y != node.y) {
                next = null;
            }
            if (i < 4) {
                straight[i] = next;
            }
            if (next != null && !next.closed) {
                out[count++] = next;
            }
        }
        return count;
    }

    /** The node the mob reaches stepping into this column from level {@code y}, or null. */
    private Node acceptedNode(int x, int y, int z, boolean headroom) {
        PathType type = mobType(x, y, z);
        if (type == PathType.WALKABLE) {
            return node(x, y, z, type);
        }
        if (type == PathType.BLOCKED) {
            // a ledge: one block up, if the mob has room to rise where it stands
            if (headroom && mobType(x, y + 1, z) == PathType.WALKABLE) {
                return node(x, y + 1, z, PathType.WALKABLE);
            }
            return null;
        }
        if (type == PathType.OPEN) {
            // nothing to stand on: drop to the ground below, through free cells only
            for (int d = 1; d <= MAX_FALL; d++) {
                PathType below = mobType(x, y - d, z);
                if (below == PathType.WALKABLE) {
                    return node(x, y - d, z, below);
                }
                if (below != PathType.OPEN) {
                    return null;
                }
            }
        }
        return null;
    }

    private Node node(int x, int y, int z, PathType type) {
        Node n = getNode(x, y, z);
        n.type = type;
        n.costMalus = Math.max(0.0F, type.getMalus());
        return n;
    }

    private static boolean isBlocking(PathType type) {
        return type.getMalus() < 0.0F;
    }

    private PathType mobType(int x, int y, int z) {
        return mobTypes.computeIfAbsent(Node.createHash(x, y, z),
                k -> getPathTypeOfMob(currentContext, x, y, z, mob));
    }

    /**
     * The body's type: the first cell of the body that is never walked decides; otherwise the type
     * of the feet cell.
     */
    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        PathType feet = null;
        for (int ix = 0; ix < entityWidth; ix++) {
            for (int iz = 0; iz < entityDepth; iz++) {
                for (int iy = 0; iy < entityHeight; iy++) {
                    PathType type = getPathType(context, x + ix, y + iy, z + iz);
                    if (isBlocking(type)) {
                        return type;
                    }
                    if (iy == 0 && feet != PathType.WALKABLE) {
                        feet = type;
                    }
                }
            }
        }
        return feet == null ? PathType.BLOCKED : feet;
    }

    /**
     * One cell: {@link PathType#BLOCKED} if its block has a collision shape, {@link PathType#WATER}
     * if it holds liquid, {@link PathType#WALKABLE} if the block below has a collision shape, else
     * {@link PathType#OPEN}.
     */
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = context.getBlockState(pos);
        if (!state.getCollisionShape(context.level(), pos).isEmpty()) {
            return PathType.BLOCKED;
        }
        if (!state.getFluidState().isEmpty()) {
            return PathType.WATER;
        }
        BlockPos below = pos.below();
        BlockState floor = context.getBlockState(below);
        return floor.getCollisionShape(context.level(), below).isEmpty() ? PathType.OPEN : PathType.WALKABLE;
    }
}
