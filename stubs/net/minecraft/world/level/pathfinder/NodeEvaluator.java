// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.pathfinder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Mob;

/**
 * Tells a path search where a mob can go: the start node, the neighbours of a node and the
 * {@link PathType} of each cell. Prepared for one mob per search.
 */
public abstract class NodeEvaluator {

    protected PathfindingContext currentContext;
    /** The mob the current search is for; null between searches. */
    protected Mob mob;
    protected int entityWidth;
    protected int entityHeight;
    protected int entityDepth;
    private final Map<Long, Node> nodes = new HashMap<>();

    /** Gets ready to search for {@code mob}. */
    public void prepare(PathfindingContext context, Mob mob) {
        this.currentContext = context;
        this.mob = mob;
        this.nodes.clear();
        this.entityWidth = Math.max(1, (int) Math.ceil(mob.getBbWidth() - 1.0E-4));
        this.entityHeight = Math.max(1, (int) Math.ceil(mob.getBbHeight() - 1.0E-4));
        this.entityDepth = this.entityWidth;
    }

    /** Ends the search and forgets the mob and the nodes. */
    public void done() {
        this.currentContext = null;
        this.mob = null;
        this.nodes.clear();
    }

    /** The node of this cell in the current search, made on first use. */
    protected Node getNode(int x, int y, int z) {
        return nodes.computeIfAbsent(Node.createHash(x, y, z), k -> new Node(x, y, z));
    }

    /** Where the mob starts. */
    public abstract Node getStart();

    /** Puts the nodes reachable in one step from {@code node} into {@code out}; returns how many. */
    public abstract int getNeighbors(Node[] out, Node node);

    /** What one cell is to the mob. */
    public abstract PathType getPathType(PathfindingContext context, int x, int y, int z);

    /** What the mob's whole body is in when its feet stand in this cell. */
    public abstract PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob);
}
