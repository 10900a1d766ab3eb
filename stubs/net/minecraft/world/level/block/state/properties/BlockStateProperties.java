// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Properties shared by several blocks. */
public final class BlockStateProperties {
    private BlockStateProperties() {}

    /** Receiving or giving a redstone signal. */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");
    /** Any of the six directions. */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    /** The four horizontal directions (north, south, west, east). */
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /** Floor, wall or ceiling, for levers. */
    public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.class);
}
