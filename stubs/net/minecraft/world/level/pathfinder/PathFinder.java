// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/**
 * A* over the nodes a {@link NodeEvaluator} offers. The search visits at most a given number of
 * nodes and stays within a given distance of the start; if it cannot reach the target it returns
 * the path to the node closest to it, or null if no node is closer than the start.
 */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /**
     * A path for {@code mob} to {@code target}, searching within {@code maxRange} blocks of the
     * mob; a node within {@code reachRange} blocks (horizontally on the target column for 0) of the
     * target counts as arriving.
     */
    public Path findPath(PathfindingContext context, Mob mob, BlockPos target, float maxRange, int reachRange) {
        nodeEvaluator.prepare(context, mob);
        try {
            return search(nodeEvaluator.getStart(), target, maxRange, reachRange);
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path search(Node start, BlockPos target, float maxRange, int reachRange) {
        int tx = target.getX();
        int ty = target.getY();
        int tz = target.getZ();
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));
        start.g = 0.0F;
        start.h = start.distanceTo(tx, ty, tz);
        start.f = start.h;
        start.cameFrom = null;
        open.add(start);
        Node best = start;
        int visited = 0;
        while (!open.isEmpty() && visited < maxVisitedNodes) {
            Node node = open.poll();
            if (node.closed) {
                continue;
            }
            node.closed = true;
            visited++;
            if (arrived(node, tx, ty, tz, reachRange)) {
                return build(node, target, true);
            }
            if (node.h < best.h) {
                best = node;
            }
            int count = nodeEvaluator.getNeighbors(neighbors, node);
            for (int i = 0; i < count; i++) {
                Node next = neighbors[i];
                float dx = next.x - start.x;
                float dz = next.z - start.z;
                if (dx * dx + dz * dz > maxRange * maxRange) {
                    continue;
                }
                float g = node.g + node.distanceTo(next) + next.costMalus;
                boolean fresh = next.cameFrom == null && next != start;
                if (fresh || g < next.g) {
                    next.cameFrom = node;
                    next.g = g;
                    next.h = next.distanceTo(tx, ty, tz);
                    next.f = g + next.h;
                    open.add(next);
                }
            }
        }
        return best == start ? null : build(best, target, false);
    }

    private static boolean arrived(Node node, int tx, int ty, int tz, int reachRange) {
        if (reachRange <= 0) {
            return node.x == tx && node.z == tz && Math.abs(node.y - ty) <= 1;
        }
        return node.distanceTo(tx, ty, tz) <= reachRange;
    }

    private static Path build(Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node n = end; n != null; n = n.cameFrom) {
            nodes.add(n);
        }
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}
