/*
 * Registers every block and a matching block item as static fields as soon as the class loads,
 * each under bradatix:<name>. register puts the registry key on the properties and only then lets
 * the factory build the block. item wraps an already registered block in a BlockItem, registers it
 * under the same name and appends it to CoasterItems.ALL. Registration therefore follows field
 * declaration order, and ALL receives the items in that order.
 */
package de.bradatix.block;

import de.bradatix.BradaTix;
import de.bradatix.item.CoasterItems;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CoasterBlocks {

    private CoasterBlocks() {}

    /**
     * strength(1.0f) sets both hardness and blast resistance to 1.0.
     */
    public static final Block TRAIN_SENSOR = register("train_sensor", TrainSensorBlock::new,
            BlockBehaviour.Properties.of().strength(1.0f).sound(SoundType.METAL));

    public static final Block SWITCH_CONTROLLER = register("switch_controller", SwitchControllerBlock::new,
            BlockBehaviour.Properties.of().strength(1.0f).sound(SoundType.METAL));

    public static final Block EFFECT_NOZZLE = register("effect_nozzle", EffectNozzleBlock::new,
            BlockBehaviour.Properties.of().strength(1.0f).sound(SoundType.METAL));
    /**
     * Both photo blocks use the same PhotoBlock class and differ only in properties. The booth
     * does not occlude its neighbours.
     */
    public static final Block PHOTO_BOOTH = register("photo_booth", PhotoBlock::new,
            BlockBehaviour.Properties.of().strength(1.0f).sound(SoundType.METAL).noOcclusion());
    /**
     * The screen keeps the default occlusion and gives off light level 6 in every state, since the
     * lambda ignores its state argument.
     */
    public static final Block PHOTO_SCREEN = register("photo_screen", PhotoBlock::new,
            BlockBehaviour.Properties.of().strength(1.0f).sound(SoundType.METAL)
                    .lightLevel(s -> 6));

    /** Stopp-Hebel. */
    public static final Block STOP_LEVER = register("stop_lever", StopLeverBlock::new,
            BlockBehaviour.Properties.of().strength(0.5f).sound(SoundType.STONE).noCollision());

    /** Sitzblöcke in verschiedenen Ausführungen. */
    public static final Block SEAT_CLASSIC = register("seat_classic", SeatBlock::new,
            BlockBehaviour.Properties.of().strength(0.8f).sound(SoundType.WOOL).noOcclusion());
    /**
     * All five seats are SeatBlock instances that differ only in name and in the sound type used
     * when they are broken or stepped on.
     */
    public static final Block SEAT_BENCH = register("seat_bench", SeatBlock::new,
            BlockBehaviour.Properties.of().strength(0.8f).sound(SoundType.WOOD).noOcclusion());
    public static final Block SEAT_BUCKET = register("seat_bucket", SeatBlock::new,
            BlockBehaviour.Properties.of().strength(0.8f).sound(SoundType.WOOL).noOcclusion());
    public static final Block SEAT_THRONE = register("seat_throne", SeatBlock::new,
            BlockBehaviour.Properties.of().strength(0.8f).sound(SoundType.METAL).noOcclusion());
    public static final Block SEAT_HANGING = register("seat_hanging", SeatBlock::new,
            BlockBehaviour.Properties.of().strength(0.8f).sound(SoundType.METAL).noOcclusion());

    /**
     * A lambda is used instead of a constructor reference because ParkBlock also takes a Kind; the
     * board and entrance differ only in that argument.
     */
    public static final Block PARK_BOARD = register("park_board",
            p -> new ParkBlock(p, ParkBlock.Kind.BOARD),
            BlockBehaviour.Properties.of().strength(1.0f).sound(SoundType.WOOD).noOcclusion());
    public static final Block PARK_ENTRANCE = register("park_entrance",
            p -> new ParkBlock(p, ParkBlock.Kind.ENTRANCE),
            BlockBehaviour.Properties.of().strength(1.0f).sound(SoundType.WOOD).noOcclusion());

    /**
     * Item fields must stay below the block fields they read. An item field declared above its
     * block would pass a still-null Block to item().
     */
    public static final Item TRAIN_SENSOR_ITEM = item("train_sensor", TRAIN_SENSOR);
    public static final Item PARK_BOARD_ITEM = item("park_board", PARK_BOARD);
    public static final Item PARK_ENTRANCE_ITEM = item("park_entrance", PARK_ENTRANCE);
    public static final Item SEAT_CLASSIC_ITEM = item("seat_classic", SEAT_CLASSIC);
    public static final Item SEAT_BENCH_ITEM = item("seat_bench", SEAT_BENCH);
    public static final Item SEAT_BUCKET_ITEM = item("seat_bucket", SEAT_BUCKET);
    public static final Item SEAT_THRONE_ITEM = item("seat_throne", SEAT_THRONE);
    public static final Item SEAT_HANGING_ITEM = item("seat_hanging", SEAT_HANGING);
    public static final Item STOP_LEVER_ITEM = item("stop_lever", STOP_LEVER);
    public static final Item SWITCH_CONTROLLER_ITEM = item("switch_controller", SWITCH_CONTROLLER);
    public static final Item EFFECT_NOZZLE_ITEM = item("effect_nozzle", EFFECT_NOZZLE);
    public static final Item PHOTO_BOOTH_ITEM = item("photo_booth", PHOTO_BOOTH);
    public static final Item PHOTO_SCREEN_ITEM = item("photo_screen", PHOTO_SCREEN);

    private static Block register(String name,
            java.util.function.Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties p) {
        // The key must be set on the properties before factory.apply runs, because the block is
        // constructed from those properties.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, BradaTix.id(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(p.setId(key)));
    }

    private static Item item(String name, Block block) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BradaTix.id(name));
        var item = Registry.register(BuiltInRegistries.ITEM, key,
                new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix()));
        // Each block item is added here as a side effect of registration, so ALL lists the 13
        // block items in field order.
        CoasterItems.ALL.add(item);
        return item;
    }

    public static void init() {}
}
