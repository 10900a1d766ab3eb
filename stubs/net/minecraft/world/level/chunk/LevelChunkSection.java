// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 16x16x16 blocks of a chunk. Its palette is the flat world's layers at its heights plus the blocks
 * placed in it ({@code placed}, the positions the level stores).
 */
public class LevelChunkSection {
    private final BlockGetter level;
    private final int x0, y0, z0;
    private final Collection<BlockPos> placed;

    public LevelChunkSection(BlockGetter level, int x0, int y0, int z0, Collection<BlockPos> placed) {
        this.level = level;
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        this.placed = placed;
    }

    public boolean hasOnlyAir() {
        if (y0 <= Level.SURFACE_Y) return false;
        for (BlockPos p : placed) if (!level.getBlockState(p).isAir()) return false;
        return true;
    }

    /** Whether a state of the palette passes: false means none of the section's blocks can. */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (int y = y0; y < y0 + 16; y++) if (test.test(Level.flatWorldState(y))) return true;
        for (BlockPos p : placed) if (test.test(level.getBlockState(p))) return true;
        return false;
    }

    /** The block at section-relative coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x0 + x, y0 + y, z0 + z));
    }
}
