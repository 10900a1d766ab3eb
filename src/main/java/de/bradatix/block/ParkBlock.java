package de.bradatix.block;

import de.bradatix.park.ParkEconomy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/**
 * Park board and park entrance: placed in a level, the board becomes the park's central board
 * (facing the one who placed it) and the entrance the spot where guests arrive and leave.
 */
public class ParkBlock extends Block {

    public enum Kind { BOARD, ENTRANCE }

    private final Kind kind;

    public ParkBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        ParkEconomy economy = ParkEconomy.get(server);
        if (kind == Kind.ENTRANCE) {
            // guests stand on top of the entrance block
            economy.setEntrance(pos.above());
        } else {
            // the board's text faces back towards the one who placed it
            float yaw = placer == null ? 0f : Mth.wrapDegrees(placer.getYRot() + 180f);
            economy.setCentralBoard(pos, yaw);
        }
    }
}
