// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Read access to blocks, with ray casts against their shapes. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Casts the context's segment through the blocks, cell by cell from its start, and returns
     * the first hit on a block shape (outline or collision, as the context says); a miss at the
     * segment's end if nothing is hit.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        BlockHitResult miss = BlockHitResult.miss(to, Direction.getNearest(dx, dy, dz), BlockPos.containing(to));
        if (dx * dx + dy * dy + dz * dz < 1.0E-14) return miss;

        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        int stepX = Integer.signum((int) Math.signum(dx));
        int stepY = Integer.signum((int) Math.signum(dy));
        int stepZ = Integer.signum((int) Math.signum(dz));
        // ray parameter t (0..1) of the next cell boundary on each axis, and its increment per cell
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? 1.0 - frac(from.x) : frac(from.x));
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? 1.0 - frac(from.y) : frac(from.y));
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? 1.0 - frac(from.z) : frac(from.z));

        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        // the segment crosses at most this many cells; the bound guards against rounding loops
        int limit = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 3;
        for (int i = 0; i < limit; i++) {
            cell.set(x, y, z);
            BlockState state = getBlockState(cell);
            VoxelShape shape = context.getBlockShape(state, this, cell);
            if (!shape.isEmpty()) {
                BlockHitResult hit = shape.clip(from, to, cell.immutable());
                if (hit != null) return hit;
            }
            if (x == endX && y == endY && z == endZ) break;
            if (maxX < maxY && maxX < maxZ) {
                if (maxX > 1.0) break;
                x += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                if (maxY > 1.0) break;
                y += stepY;
                maxY += deltaY;
            } else {
                if (maxZ > 1.0) break;
                z += stepZ;
                maxZ += deltaZ;
            }
        }
        return miss;
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }
}
