// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The vanilla blocks the stand-in offers: the flat world's layers, the few blocks the jobs need
 * (lever, lightning rod, planks, leaves) and the blocks the mod names as textures. Each registers
 * as {@code minecraft:<name>} when this class loads; air comes first, so its state has id 0.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", AirBlock::new, BlockBehaviour.Properties.of());
    public static final Block STONE = register("stone", Block::new, props(1.5f, SoundType.STONE));
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, props(0.6f, SoundType.GRASS));
    public static final Block DIRT = register("dirt", Block::new, props(0.5f, SoundType.GRAVEL));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, props(2.0f, SoundType.WOOD));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, props(1.5f, SoundType.STONE));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, props(2.0f, SoundType.WOOD));
    public static final Block SPRUCE_LOG = register("spruce_log", Block::new, props(2.0f, SoundType.WOOD));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", Block::new,
            props(2.0f, SoundType.WOOD));
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new,
            props(0.2f, SoundType.GRASS).noOcclusion());
    public static final Block LEVER = register("lever", LeverBlock::new,
            props(0.5f, SoundType.STONE).noCollision());
    public static final Block LIGHTNING_ROD = register("lightning_rod", LightningRodBlock::new,
            BlockBehaviour.Properties.of().strength(3.0f, 6.0f).sound(SoundType.COPPER).noOcclusion());
    public static final Block IRON_BLOCK = register("iron_block", Block::new, props(5.0f, SoundType.METAL));
    public static final Block GLOWSTONE = register("glowstone", Block::new,
            props(0.3f, SoundType.GLASS).lightLevel(state -> 15));
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new,
            props(0.3f, SoundType.GLASS).lightLevel(state -> 15));
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, props(2.0f, SoundType.STONE));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block::new,
            props(2.0f, SoundType.STONE));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", Block::new,
            props(1.25f, SoundType.STONE));
    public static final Block WHITE_WOOL = register("white_wool", Block::new, props(0.8f, SoundType.WOOL));
    public static final Block PINK_WOOL = register("pink_wool", Block::new, props(0.8f, SoundType.WOOL));
    public static final Block BLACK_WOOL = register("black_wool", Block::new, props(0.8f, SoundType.WOOL));
    public static final Block WHITE_CONCRETE = concrete("white");
    public static final Block ORANGE_CONCRETE = concrete("orange");
    public static final Block YELLOW_CONCRETE = concrete("yellow");
    public static final Block LIME_CONCRETE = concrete("lime");
    public static final Block PINK_CONCRETE = concrete("pink");
    public static final Block GRAY_CONCRETE = concrete("gray");
    public static final Block LIGHT_GRAY_CONCRETE = concrete("light_gray");
    public static final Block BLUE_CONCRETE = concrete("blue");
    public static final Block PURPLE_CONCRETE = concrete("purple");
    public static final Block RED_CONCRETE = concrete("red");
    public static final Block BLACK_CONCRETE = concrete("black");

    /**
     * Explosion resistance is set equal to strength here. So stone, stone bricks, smooth stone and
     * polished blackstone get 1.5 to 2.0, where Minecraft gives them 6.0. Iron block gets 5.0
     * instead of 6.0, oak and spruce planks 2.0 instead of 3.0, and brown terracotta 1.25 instead
     * of 4.2; in Minecraft these blocks pass a separate resistance to strength.
     */
    private static BlockBehaviour.Properties props(float strength, SoundType sound) {
        return BlockBehaviour.Properties.of().strength(strength).sound(sound);
    }

    private static Block concrete(String color) {
        return register(color + "_concrete", Block::new, props(1.8f, SoundType.STONE));
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
