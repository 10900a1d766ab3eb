// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** An item type. Use on a block and use in the air do nothing unless overridden. */
public class Item implements ItemLike {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final ResourceKey<Item> id;
    private final String descriptionId;
    private final int maxStackSize;

    /**
     * @throws IllegalStateException if the properties carry no id ({@code Properties.setId})
     */
    public Item(Item.Properties properties) {
        if (properties.id == null) throw new IllegalStateException("Item id not set");
        this.id = properties.id;
        Identifier ident = id.identifier();
        String prefix = properties.blockDescriptionPrefix ? "block." : "item.";
        this.descriptionId = prefix + ident.getNamespace() + "." + ident.getPath().replace('/', '.');
        this.maxStackSize = properties.maxStackSize;
    }

    /** The item that places {@code block}, or air. */
    public static Item byBlock(Block block) {
        synchronized (BY_BLOCK) {
            Item item = BY_BLOCK.get(block);
            if (item != null) return item;
        }
        return Items.AIR;
    }

    /** Records {@code item} as the item of {@code block} (done by {@link BlockItem}). */
    static void registerBlockItem(Block block, Item item) {
        synchronized (BY_BLOCK) {
            BY_BLOCK.put(block, item);
        }
    }

    /** Right-click in the air. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Right-click on a block. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Adds tooltip lines below the name. */
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> builder, TooltipFlag flag) {
    }

    /** {@code item.<ns>.<path>}, or {@code block.<ns>.<path>} with {@code useBlockDescriptionPrefix}. */
    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return id.identifier().toString();
    }

    /** How an item is made: its id, stack size and name prefix. */
    public static class Properties {
        ResourceKey<Item> id;
        int maxStackSize = 64;
        boolean blockDescriptionPrefix;

        public Properties() {
        }

        /** The item's id; the constructor of {@link Item} requires it. */
        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /**
         * @throws IllegalArgumentException for a size outside 1..99
         */
        public Properties stacksTo(int maxStackSize) {
            if (maxStackSize < 1 || maxStackSize > 99) {
                throw new IllegalArgumentException("Stack size must be 1..99, was " + maxStackSize);
            }
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** Name the item like its block ({@code block.<ns>.<path>}). */
        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }
    }

    /** What a tooltip may look up while it is built. */
    public interface TooltipContext {
    }
}
