package de.bradatix.block;

import de.bradatix.CoasterEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Emits a redstone signal while a train is within reach of the block.
 *
 * The hold state decides how long the signal stays on after the train
 * left: 0 = it turns off right away. Each click on the sensor cycles
 * 0 → 1 → 2 → 3 → 5 → 8 → 10 → 15 → 0 seconds; a sneak-click cycles the
 * reach instead.
 */
public class TrainSensorBlock extends Block {

    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** Index into {@link #HOLD_SECONDS}, set by clicking the placed sensor. */
    public static final IntegerProperty HOLD = IntegerProperty.create("hold", 0, 7);
    /** True while the signal is held on after the train left. */
    public static final BooleanProperty FADING = BooleanProperty.create("fading");
    /** Sensor reach, cycled with the sneak-click: 3 / 10 / 18 / 26 blocks. */
    public static final IntegerProperty REACH = IntegerProperty.create("reach", 0, 3);
    /**
     * Must keep four entries to match REACH's range 0..3, since tick indexes this array with the
     * property value.
     */
    public static final int[] REACH_BLOCKS = {3, 10, 18, 26};
    /** Seconds the signal is held on after the last train left. */
    public static final int[] HOLD_SECONDS = {0, 1, 2, 3, 5, 8, 10, 15};
    private static final int INTERVAL = 2; // ticks between detection checks

    public TrainSensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(POWERED, false)
                .setValue(HOLD, 0)
                .setValue(FADING, false)
                .setValue(REACH, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED, HOLD, FADING, REACH);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // Sneak-click cycles reach 3 → 10 → 18 → 26 → 3 blocks; the modulo wraps index 3 back to
        // 0.
        if (player.isSecondaryUseActive()) {
            // plain click = hold time, sneak-click = reach
            int reach = (state.getValue(REACH) + 1) % REACH_BLOCKS.length;
            if (!level.isClientSide()) {
                level.setBlock(pos, state.setValue(REACH, reach),
                        Block.UPDATE_CLIENTS | Block.UPDATE_ALL);
                player.sendOverlayMessage(Component.translatable("msg.bradatix.sensor_reach", REACH_BLOCKS[reach]));
            }
            return InteractionResult.SUCCESS;
        }
        // Index 7 wraps to 0, matching HOLD's range 0..7.
        int next = (state.getValue(HOLD) + 1) % HOLD_SECONDS.length;
        if (!level.isClientSide()) {
            level.setBlock(pos, state.setValue(HOLD, next),
                    Block.UPDATE_CLIENTS | Block.UPDATE_ALL);
            player.sendOverlayMessage(Component.translatable("msg.bradatix.sensor_hold", HOLD_SECONDS[next]));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState,
                           boolean movedByPiston) {
        // Clicks replace this block with another state of itself, which calls onPlace again.
        // Skipping that case keeps a single self-rescheduling tick chain instead of adding one per
        // click.
        if (!level.isClientSide() && !oldState.is(this)) {
            level.scheduleTick(pos, this, INTERVAL);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int reach = REACH_BLOCKS[state.getValue(REACH)];
        // inflate adds reach on every side of the 1×1×1 block box. Reach 3 gives a 7×7×7 box.
        boolean train = !level.getEntities(CoasterEntities.TRAIN,
                new AABB(pos).inflate(reach), e -> true).isEmpty();
        // Seconds to ticks at 20 per second: 5 s gives 100 ticks.
        int hold = HOLD_SECONDS[state.getValue(HOLD)] * 20;
        BlockState next = state;
        int delay = INTERVAL;
        // A train seen at any check turns the signal on and cancels a running hold.
        if (train) {
            next = state.setValue(POWERED, true).setValue(FADING, false);
        } else if (state.getValue(POWERED) && !state.getValue(FADING) && hold > 0) {
            // train gone: keep the signal on and check again after the hold time
            next = state.setValue(FADING, true);
            // The next check comes only after the full hold. A train that returns during the hold
            // is seen then and keeps the signal on; otherwise the signal goes off.
            delay = hold;
        } else if (state.getValue(POWERED)) { // off, or the hold has run out
            next = state.setValue(POWERED, false).setValue(FADING, false);
        }
        // Identity comparison works because setValue hands back the same state instance when
        // nothing changes.
        if (next != state) {
            level.setBlock(pos, next, Block.UPDATE_CLIENTS | Block.UPDATE_ALL);
            // notify neighbours when the signal changes
            if (next.getValue(POWERED) != state.getValue(POWERED)) {
                // A FADING-only change keeps the output at 15, so neighbours are told only when
                // POWERED flips.
                level.updateNeighborsAt(pos, this, null);
            }
        }
        // Always rescheduled, so the detection loop runs for as long as the block exists.
        level.scheduleTick(pos, this, delay);
    }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Full strength 15 toward every side while powered.
        return state.getValue(POWERED) ? 15 : 0;
    }

}
