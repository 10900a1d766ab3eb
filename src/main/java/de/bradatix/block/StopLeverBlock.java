/*
 * A lever that tells the player, when it is placed or pulled, whether a visible station segment of
 * the level's track graph lies near it. Pulling first lets the vanilla lever run and then reads
 * the new POWERED value back from the level to choose the message. Both the use and the placement
 * paths call nearStation, which walks each station curve in one-block steps of arc length.
 */
package de.bradatix.block;

import de.bradatix.editor.Msg;
import de.bradatix.math.SegmentCurve;
import de.bradatix.math.Vec;
import de.bradatix.track.SegmentType;
import de.bradatix.track.TrackAccess;
import de.bradatix.track.TrackGraph;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A lever that tells the player whether a station segment lies within
 * {@link #RANGE} blocks when it is placed or pulled.
 */
public class StopLeverBlock extends LeverBlock {

    /**
     * Radius in blocks. nearStation adds 0.5 to it, so the distance test is 6.5 from the block
     * centre, and the same value is passed into the "too far" warning.
     */
    public static final int RANGE = 6;

    public StopLeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // vanilla toggles POWERED
        InteractionResult result = super.useWithoutItem(state, level, pos, player, hit);
        // Only server players get a message, so a client-side call does nothing beyond the vanilla
        // behaviour.
        if (player instanceof ServerPlayer sp) {
            // The state is read again from the level because the state parameter is the one from
            // before super.useWithoutItem ran.
            boolean on = level.getBlockState(pos).getValue(POWERED);
            // The range check comes first, so a lever far from any station gives only the warning,
            // whichever way it now points.
            if (!nearStation(level, pos)) {
                Msg.warn(sp, "stop_lever_far", RANGE);
            } else if (on) {
                Msg.info(sp, "stop_lever_on");
            } else {
                Msg.ok(sp, "stop_lever_off");
            }
        }
        return result;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placer may be null or a non-player entity, and then no message is sent.
        if (placer instanceof ServerPlayer sp) {
            if (nearStation(level, pos)) {
                Msg.ok(sp, "stop_lever_placed");
            } else {
                Msg.warn(sp, "stop_lever_far", RANGE);
            }
        }
    }

    /** Any visible station segment within range of the lever. */
    public static boolean nearStation(Level level, BlockPos pos) {
        TrackGraph g = TrackAccess.graph(level);
        // Distances are measured from the centre of the lever's block.
        Vec p = new Vec(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        for (var seg : g.segments()) {
            // Segments of any other type, and hidden station segments, never count.
            if (seg.type() != SegmentType.STATION || g.hidden(seg.id())) continue;
            SegmentCurve c = g.curve(seg.id());
            // The curve is sampled at s = 0, 1, 2, ... while s stays within its length, so a curve
            // of length 4.6 is checked at 0, 1, 2, 3 and 4.
            for (double s = 0; s <= c.length(); s++) {
                // The search returns on the first sample within range, so later segments are not
                // looked at.
                if (c.frameAt(s).pos().sub(p).length() <= RANGE + 0.5) return true;
            }
        }
        return false;
    }
}
