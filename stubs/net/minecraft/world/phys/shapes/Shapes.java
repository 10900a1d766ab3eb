// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** Makes {@link VoxelShape}s. */
public final class Shapes {
    private Shapes() {}

    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    /** No shape at all (air, plants without collision, ...). */
    public static VoxelShape empty() {
        return EMPTY;
    }

    /** The full block. */
    public static VoxelShape block() {
        return BLOCK;
    }
}
