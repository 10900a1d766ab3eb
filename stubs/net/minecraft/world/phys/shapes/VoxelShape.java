// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A block's shape as a union of boxes in block-local coordinates (a full block is 0..1 on each
 * axis). Made through {@link Shapes}. Immutable.
 */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** Whether the shape has no volume (nothing to collide with or hit). */
    public boolean isEmpty() {
        for (AABB b : boxes) {
            if (b.getXsize() > 0 && b.getYsize() > 0 && b.getZsize() > 0) return false;
        }
        return true;
    }

    /**
     * The first hit of the segment {@code from}..{@code to} (world coordinates) on this shape
     * placed at {@code pos}, or null if it misses.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        AABB.Hit best = null;
        for (AABB b : boxes) {
            if (!(b.getXsize() > 0 && b.getYsize() > 0 && b.getZsize() > 0)) continue;
            AABB.Hit hit = b.move(pos).clipHit(from, to);
            if (hit != null && (best == null || hit.fraction() < best.fraction())) best = hit;
        }
        return best == null ? null : new BlockHitResult(best.location(), best.face(), pos, false);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoxelShape s && boxes.equals(s.boxes);
    }

    @Override
    public int hashCode() {
        return boxes.hashCode();
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
