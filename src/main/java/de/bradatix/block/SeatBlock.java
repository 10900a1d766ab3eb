/*
 * A horizontally facing seat: FACING is added to its states and, on placement, set opposite to the
 * placer's horizontal look, so the seat turns towards them.
 */
package de.bradatix.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A seat for platform cars and the car seat models; it faces the one who placed it. */
public class SeatBlock extends Block {

    public SeatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be declared here, since a block state only accepts the properties its
        // block declares, and setting it at placement would otherwise fail.
        builder.add(HorizontalDirectionalBlock.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING,
                context.getHorizontalDirection().getOpposite());
    }
}
