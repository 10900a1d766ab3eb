package de.bradatix.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A tool: reacts to use by acting on the clicked block, or with no block when used in the
 * air. Sneak-use does an alternate client action when {@link #hasClientSneakAction()} says so.
 */
public abstract class ToolItem extends Item {

    protected ToolItem(Properties properties) {
        super(properties);
    }

    /** Server-side action; pos/face are null when the player used the item in the air. */
    protected abstract void act(ServerPlayer player, BlockPos pos,
                                Direction face, boolean sneaking);

    /** Client-side sneak action (e.g. opening a UI). Only called when it's the client. */
    protected void clientSneakAction(Player player) {}

    /** Purely client-side items (UI tools) return true; use then only runs {@link #clientSneakAction}. */
    protected boolean clientOnly() { return false; }

    protected boolean hasClientSneakAction() { return false; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // The context can carry no player (for example, a non-player use). PASS leaves that use to
        // other handling.
        if (player == null) return InteractionResult.PASS;
        handle(context.getLevel(), player, context.getClickedPos(), context.getClickedFace());
        // SUCCESS is returned on both sides, even on the client where act never runs.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        handle(level, player, null, null);
        return InteractionResult.SUCCESS;
    }

    private void handle(Level level, Player player, BlockPos pos, Direction face) {
        boolean sneaking = player.isSecondaryUseActive();
        // && binds tighter than ||. This reads as (sneaking && hasClientSneakAction()) ||
        // clientOnly(), so act never sees sneaking=true for tools that have a sneak action.
        if (sneaking && hasClientSneakAction() || clientOnly()) {
            if (level.isClientSide()) clientSneakAction(player);
            return;
        }
        // act runs only on the logical server and only for a ServerPlayer.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            act(serverPlayer, pos, face, sneaking);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        // Every tool needs both .tip1 and .tip2 translation keys under its description id.
        String base = getDescriptionId();
        builder.accept(Component.translatable(base + ".tip1").withStyle(ChatFormatting.GRAY));
        builder.accept(Component.translatable(base + ".tip2").withStyle(ChatFormatting.GRAY));
    }
}
