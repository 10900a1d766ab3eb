/*
 * A block that sets the nearest track switch within 10 blocks from its redstone input, with a
 * right-click to invert the mapping. Placing, clicking and any neighbour change each schedule a
 * tick one game tick later, and all of the work happens in that tick. The tick finds the nearest
 * switch in the server's track graph and chooses position 0 when the live neighbour signal differs
 * from INVERTED, otherwise position 1. While the switch reports BLOCKED, it retries every 10
 * ticks.
 */
package de.bradatix.block;

import de.bradatix.editor.TrackSwitching;
import de.bradatix.math.Vec;
import de.bradatix.track.TrackGraph;
import de.bradatix.track.TrackState;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Sets the nearest switch within {@link #RANGE} from its redstone input:
 * powered (XOR inverted) selects position 0, otherwise position 1.
 * Clicking the block toggles INVERTED.
 */
public class SwitchControllerBlock extends Block {

    /**
     * Kept in step with the neighbour signal by neighborChanged, but tick reads hasNeighborSignal
     * directly rather than this value.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty INVERTED =
            BooleanProperty.create("inverted");

    /**
     * Search radius passed to TrackSwitching.nearest, taken around the centre of the block.
     */
    public static final double RANGE = 10.0;

    public SwitchControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(POWERED, false)
                .setValue(INVERTED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here. Setting an unregistered property, as the
        // constructor's default state does, throws.
        builder.add(POWERED, INVERTED);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // Computed on both sides, but only the server writes it. Both sides return SUCCESS.
        boolean inverted = !state.getValue(INVERTED);
        if (!level.isClientSide()) {
            level.setBlock(pos, state.setValue(INVERTED, inverted),
                    Block.UPDATE_CLIENTS | Block.UPDATE_ALL);
            // The tick applies the new inversion at once, so a click flips a switch whose input
            // has not changed.
            level.scheduleTick(pos, this, 1);
            player.sendOverlayMessage(Component.translatable(inverted
                    ? "msg.bradatix.controller_inverted"
                    : "msg.bradatix.controller_normal"));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        if (level.isClientSide()) return;
        boolean powered = level.hasNeighborSignal(pos);
        // The block is written only when the stored value differs, which avoids a redundant block
        // update.
        if (powered != state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS | Block.UPDATE_ALL);
        }
        // Scheduled even when POWERED did not change, so every neighbour update makes the switch
        // state be set again.
        level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState,
                           boolean movedByPiston) {
        // Makes a newly placed controller apply its current input to the nearest switch without
        // waiting for a neighbour change.
        if (!level.isClientSide()) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        TrackGraph g = TrackState.get(level).graph();
        TrackSwitching.Target t = TrackSwitching.nearest(g,
                new Vec(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5),
                RANGE);
        // With no switch in range nothing is set and nothing is rescheduled. The next neighbour
        // change or click tries again.
        if (t == null) return; // no switch within range
        // Examples: powered and not inverted gives true != false, so position 0. Powered and
        // inverted gives position 1. Unpowered and inverted gives position 0.
        boolean firstPosition = level.hasNeighborSignal(pos) != state.getValue(INVERTED);
        if (TrackSwitching.set(level, t, firstPosition
                ? 0 : 1) == TrackSwitching.Result.BLOCKED) {
            // Only BLOCKED is retried. Any other result ends the retry chain until the next
            // trigger.
            level.scheduleTick(pos, this, 10); // blocked - try again
        }
    }

}
