// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** What a player's use and attack do on the server; the client runs the same rules first, as its guess. */
public final class ServerPlayerGameMode {
    private ServerPlayerGameMode() {}

    /**
     * Right-click on a block. Unless the player sneaks with something in a hand, the block acts
     * first ({@code useItemOn}, then for the main hand {@code useWithoutItem}); if it does not,
     * the stack's {@code useOn} runs (a block item places its block). In creative the stack
     * keeps its count.
     */
    public static InteractionResult useItemOn(Player player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hitResult) {
        BlockPos pos = hitResult.getBlockPos();
        BlockState state = level.getBlockState(pos);
        boolean holdsSomething = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean suppressBlockUse = player.isSecondaryUseActive() && holdsSomething;
        if (!suppressBlockUse) {
            InteractionResult result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hitResult);
            if (result.consumesAction()) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, player, hitResult);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hitResult);
        if (player.getAbilities().instabuild) {
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.useOn(context);
    }

    /** Right-click in the air: the item's {@code use}. In creative the stack keeps its count. */
    public static InteractionResult useItem(Player player, Level level, ItemStack stack, InteractionHand hand) {
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.use(level, player, hand);
        if (player.getAbilities().instabuild) stack.setCount(count);
        return result;
    }

    /**
     * Breaks the block at {@code pos} at once (creative; no drops): {@code playerWillDestroy}
     * (break sound), then air is set with neighbour updates.
     *
     * @return false if there was nothing to break
     */
    public static boolean destroyBlock(Player player, BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || level.isOutsideBuildHeight(pos)) return false;
        state.getBlock().playerWillDestroy(level, pos, state, player);
        return level.removeBlock(pos, false);
    }
}
