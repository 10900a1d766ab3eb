// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items: air and a block item for every block in {@link Blocks}, registered as
 * {@code minecraft:<block name>} when this class loads.
 */
public final class Items {
    private Items() {}

    /**
     * Air here is a plain Item with no block behind it, while Minecraft makes it the block item of
     * the air block; Item.byBlock still falls back to it for any block without an item.
     */
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM,
            key("air"), new Item(new Item.Properties().setId(key("air"))));
    /**
     * This stub registers items for these blocks only, unlike Minecraft, which has an item for
     * most blocks, so byBlock gives air for the rest.
     */
    public static final Item STONE = block(Blocks.STONE);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item SPRUCE_PLANKS = block(Blocks.SPRUCE_PLANKS);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item STRIPPED_SPRUCE_LOG = block(Blocks.STRIPPED_SPRUCE_LOG);
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
    public static final Item LEVER = block(Blocks.LEVER);
    public static final Item LIGHTNING_ROD = block(Blocks.LIGHTNING_ROD);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item GLOWSTONE = block(Blocks.GLOWSTONE);
    public static final Item SEA_LANTERN = block(Blocks.SEA_LANTERN);
    public static final Item SMOOTH_STONE = block(Blocks.SMOOTH_STONE);
    public static final Item POLISHED_BLACKSTONE = block(Blocks.POLISHED_BLACKSTONE);
    public static final Item BROWN_TERRACOTTA = block(Blocks.BROWN_TERRACOTTA);
    public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL);
    public static final Item PINK_WOOL = block(Blocks.PINK_WOOL);
    public static final Item BLACK_WOOL = block(Blocks.BLACK_WOOL);
    public static final Item WHITE_CONCRETE = block(Blocks.WHITE_CONCRETE);
    public static final Item ORANGE_CONCRETE = block(Blocks.ORANGE_CONCRETE);
    public static final Item YELLOW_CONCRETE = block(Blocks.YELLOW_CONCRETE);
    public static final Item LIME_CONCRETE = block(Blocks.LIME_CONCRETE);
    public static final Item PINK_CONCRETE = block(Blocks.PINK_CONCRETE);
    public static final Item GRAY_CONCRETE = block(Blocks.GRAY_CONCRETE);
    public static final Item LIGHT_GRAY_CONCRETE = block(Blocks.LIGHT_GRAY_CONCRETE);
    public static final Item BLUE_CONCRETE = block(Blocks.BLUE_CONCRETE);
    public static final Item PURPLE_CONCRETE = block(Blocks.PURPLE_CONCRETE);
    public static final Item RED_CONCRETE = block(Blocks.RED_CONCRETE);
    public static final Item BLACK_CONCRETE = block(Blocks.BLACK_CONCRETE);

    private static ResourceKey<Item> key(String name) {
        return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }

    /** A block item under the block's id, named like the block. */
    private static Item block(Block block) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, block.getResourceKey().identifier());
        return Registry.register(BuiltInRegistries.ITEM, key,
                new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix()));
    }
}
