// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The world a path search looks at, and the mob it is for. */
public class PathfindingContext {
    private final Level level;
    private final BlockPos mobPosition;

    public PathfindingContext(Level level, Mob mob) {
        this.level = level;
        this.mobPosition = mob.blockPosition();
    }

    public Level level() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
