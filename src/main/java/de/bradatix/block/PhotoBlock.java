/*
 * A horizontally facing block: FACING is registered in its state definition and set at placement
 * to point back at the placing player, so the photo face looks towards whoever set it down.
 */
package de.bradatix.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** Photo booth (camera trigger) and photo screen; FACING points to the face that shows the photo. */
public class PhotoBlock extends Block {

    public PhotoBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the placer's look, so a player facing north gets FACING = SOUTH, the
        // side turned towards them.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING,
                context.getHorizontalDirection().getOpposite());
    }
}
