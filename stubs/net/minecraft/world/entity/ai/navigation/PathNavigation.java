// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/**
 * Finds a walking path for a mob and follows it: each tick it hands the next node to the mob's
 * move control and moves on once the mob stands close enough to that node.
 */
public class PathNavigation {

    /** How far from the mob a path search reaches, in blocks. */
    public static final float MAX_RANGE = 48.0F;
    /** Most nodes one search visits. */
    public static final int MAX_VISITED_NODES = 768;
    /** Ticks between progress checks; a mob that moved less than a block in that time gives up. */
    private static final int STUCK_CHECK_TICKS = 100;

    protected final Mob mob;
    protected final Level level;
    protected final NodeEvaluator nodeEvaluator;
    private final PathFinder pathFinder;
    protected Path path;
    protected double speedModifier;
    private int tick;
    private int lastCheckTick;
    private double lastCheckX;
    private double lastCheckY;
    private double lastCheckZ;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.nodeEvaluator = new WalkNodeEvaluator();
        this.pathFinder = new PathFinder(nodeEvaluator, MAX_VISITED_NODES);
    }

    /** Finds a path to the point and starts following it; false if there is none. */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        return moveTo(createPath(x, y, z, 0), speedModifier);
    }

    /** Starts following {@code path}; false (and no path) for null or an empty one. */
    public boolean moveTo(Path path, double speedModifier) {
        if (path == null || path.getNodeCount() == 0) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speedModifier;
        this.lastCheckTick = tick;
        this.lastCheckX = mob.getX();
        this.lastCheckY = mob.getY();
        this.lastCheckZ = mob.getZ();
        return true;
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    /**
     * A path from the mob to {@code target}: reaching it (within {@code accuracy} blocks), or
     * getting as close as the search could; null if the mob cannot get any closer.
     */
    public Path createPath(BlockPos target, int accuracy) {
        if (level.isClientSide() || mob.isPassenger() || mob.isRemoved()) {
            return null;
        }
        return pathFinder.findPath(new PathfindingContext(level, mob), mob, target, MAX_RANGE, accuracy);
    }

    /** Steers the move control to the next node and passes nodes the mob has reached. */
    public void tick() {
        tick++;
        if (isDone()) {
            return;
        }
        Vec3 next = path.getNextEntityPos(mob);
        double dx = next.x - mob.getX();
        double dz = next.z - mob.getZ();
        double reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        if (dx * dx + dz * dz < reach * reach && Math.abs(next.y - mob.getY()) < 1.0) {
            path.advance();
            if (isDone()) {
                return;
            }
            next = path.getNextEntityPos(mob);
        }
        if (tick - lastCheckTick >= STUCK_CHECK_TICKS) {
            double mx = mob.getX() - lastCheckX;
            double my = mob.getY() - lastCheckY;
            double mz = mob.getZ() - lastCheckZ;
            if (mx * mx + my * my + mz * mz < 1.0) {
                stop();
                return;
            }
            lastCheckTick = tick;
            lastCheckX = mob.getX();
            lastCheckY = mob.getY();
            lastCheckZ = mob.getZ();
        }
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }

    /** Whether there is no path left to follow. */
    public boolean isDone() {
        return path == null || path.isDone();
    }

    /** Drops the path; the mob stops walking. */
    public void stop() {
        path = null;
        mob.getMoveControl().stopMoving();
    }
}
