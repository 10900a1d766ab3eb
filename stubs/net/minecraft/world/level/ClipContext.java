// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A ray cast request: segment, which block shape to hit, and whether fluids stop it. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final @Nullable Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.get(state, level, pos);
    }

    /** Which shape of a block the ray hits. */
    public enum Block {
        /** The collision shape (blocks without collision let the ray through). */
        COLLIDER,
        /** The outline (what the player aims at). */
        OUTLINE,
        /** The visual shape (the outline in the stand-in). */
        VISUAL;

        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos) {
            return this == COLLIDER ? state.getCollisionShape(level, pos) : state.getShape(level, pos);
        }
    }

    /** Which fluids stop the ray (the stand-in world has none). */
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
