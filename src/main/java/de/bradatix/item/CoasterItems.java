/*
 * Registers every tool item and the creative tab when the class first loads; each static field
 * initializer calls register, which builds the item as a single-stack item, adds it to the item
 * registry and appends it to ALL. Server-side actions go through ToolItem.act to TrackEditor or
 * QueueTool. Client sneak actions call the public Consumer hooks, which do nothing until client
 * code assigns them. Calling init early makes all registrations run in field order.
 */
package de.bradatix.item;

import de.bradatix.BradaTix;
import de.bradatix.editor.QueueTool;
import de.bradatix.editor.TrackEditor;
import de.bradatix.track.SegmentType;
import de.bradatix.train.CarType;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

/**
 * All of this mod's items. Everything is a {@link ToolItem} that acts through
 * {@code TrackEditor} or {@code QueueTool}.
 */
public final class CoasterItems {

    private CoasterItems() {}

    /** Opens the client-side builder UI. */
    public static java.util.function.Consumer<net.minecraft.world.entity.player.Player> openMenu = p -> {};

    /** Every item, in the order the creative tab shows them. */
    public static final List<Item> ALL = new ArrayList<>();

    /**
     * Block and face reach builderClick as null when the item is used in the air rather than on a
     * block.
     */
    public static final Item TRACK_BUILDER = register("track_builder", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            TrackEditor.builderClick(p, b, f);
        }
        @Override protected void clientSneakAction(net.minecraft.world.entity.player.Player p) {
            openMenu.accept(p);
        }
        // Returning true sends every sneaking use to the client menu hook, so act here is only
        // reached with sneak false.
        @Override protected boolean hasClientSneakAction() { return true; }
    });

    /**
     * Each paint item captures its SegmentType in the anonymous class built by paint, so each
     * field gets a distinct item type.
     */
    public static final Item PAINT_STATION = paint("paint_station", SegmentType.STATION);
    public static final Item PAINT_CHAIN   = paint("paint_chain", SegmentType.CHAIN_LIFT);
    public static final Item PAINT_LAUNCH  = paint("paint_launch", SegmentType.LSM_LAUNCH);
    public static final Item PAINT_BRAKE   = paint("paint_brake", SegmentType.BRAKE);
    public static final Item PAINT_NORMAL  = paint("paint_normal", SegmentType.NORMAL);

    public static final Item TILT_TOOL = register("tilt_tool", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            // This tool has no client sneak action, so sneaking reaches act and flips the step:
            // sneak-use tilts by -15, plain use by +15.
            TrackEditor.tilt(p, sneak ? -15.0 : 15.0);
        }
    });

    /** Opens the client-side designer UI. */
    public static java.util.function.Consumer<net.minecraft.world.entity.player.Player> openDesigner = p -> {};

    public static final Item TRACK_DESIGNER = register("track_designer", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            TrackEditor.applyDesign(p);
        }
        @Override protected void clientSneakAction(net.minecraft.world.entity.player.Player p) {
            openDesigner.accept(p);
        }
        @Override protected boolean hasClientSneakAction() { return true; }
    });

    /**
     * Both train items share one factory and differ only in the CarType whose hangsBelow flag
     * reaches spawnTrain.
     */
    public static final Item TRAIN_SITDOWN = train("train_sitdown", CarType.SITDOWN);
    public static final Item TRAIN_INVERTED = train("train_inverted", CarType.INVERTED);

    public static final Item ERASER = register("eraser", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            TrackEditor.erase(p);
        }
    });

    public static final Item UNDO = register("undo", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            TrackEditor.undo(p);
        }
    });

    public static final Item SWITCH_LEVER = register("switch_lever", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            TrackEditor.lever(p);
        }
    });

    /** Opens the client-side blueprint browser. */
    public static java.util.function.Consumer<net.minecraft.world.entity.player.Player> openBlueprints = p -> {};

    public static final Item SUPPORT_TOOL = register("support_tool", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            // The sneak flag passes through unchanged, since this tool has no client sneak action
            // to intercept it.
            TrackEditor.supportTool(p, sneak);
        }
    });

    /** Opens the client-side node-selection UI. */
    public static java.util.function.Consumer<net.minecraft.world.entity.player.Player> openNodeTool = p -> {};

    public static final Item NODE_TOOL = register("node_tool", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            // client-only tool; never acts on the server
        }
        @Override protected void clientSneakAction(net.minecraft.world.entity.player.Player p) {
            openNodeTool.accept(p);
        }
        // In ToolItem.handle, clientOnly alone diverts every use, sneaking or not, to
        // clientSneakAction on the client, so this UI opens on any use and act stays empty.
        @Override protected boolean clientOnly() { return true; }
    });

    public static final Item QUEUE_TOOL = register("queue_tool", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            // The block position is null when the tool is used in the air, and QueueTool.use
            // receives it as is.
            QueueTool.use(p, b, sneak);
        }
    });

    public static final Item BLUEPRINT_BOOK = register("blueprint_book", props -> new ToolItem(props) {
        @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
            // client-only tool; never acts on the server
        }
        @Override protected void clientSneakAction(net.minecraft.world.entity.player.Player p) {
            openBlueprints.accept(p);
        }
        @Override protected boolean hasClientSneakAction() { return true; }
        // Because clientOnly is true, any use opens the blueprint browser, with or without
        // sneaking.
        @Override protected boolean clientOnly() { return true; }
    });

    /**
     * The icon and item list are given as lambdas, so ALL is read only when the tab is shown,
     * after every item field has been registered.
     */
    public static final CreativeModeTab TAB = Registry.register(
            BuiltInRegistries.CREATIVE_MODE_TAB, BradaTix.id("coasters"),
            FabricCreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.bradatix"))
                    .icon(() -> new net.minecraft.world.item.ItemStack(TRACK_BUILDER))
                    .displayItems((params, output) -> ALL.forEach(output::accept))
                    .build());

    private static Item paint(String id, SegmentType type) {
        return register(id, props -> new ToolItem(props) {
            @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
                // The type comes from the paint call that created this item, for example STATION
                // for PAINT_STATION.
                TrackEditor.paint(p, type);
            }
        });
    }

    /** Opens the client-side train choice UI. */
    public static java.util.function.Consumer<net.minecraft.world.entity.player.Player> openTrainChoice = p -> {};

    private static Item train(String id, CarType type) {
        return register(id, props -> new ToolItem(props) {
            @Override protected void act(ServerPlayer p, BlockPos b, Direction f, boolean sneak) {
                // Only the hangsBelow flag from the CarType reaches TrackEditor.
                TrackEditor.spawnTrain(p, type.hangsBelow());
            }
            @Override protected void clientSneakAction(net.minecraft.world.entity.player.Player p) {
                openTrainChoice.accept(p);
            }
            @Override protected boolean hasClientSneakAction() { return true; }
        });
    }

    private static Item register(String id, java.util.function.Function<Item.Properties, Item> factory) {
        // Ids are namespaced through BradaTix.id, and the same key is used both on the item
        // properties and for the registry entry.
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BradaTix.id(id));
        Item item = Registry.register(BuiltInRegistries.ITEM, key,
                factory.apply(new Item.Properties().setId(key).stacksTo(1)));
        // Appending in registration order makes the creative tab list items in the order their
        // fields are declared.
        ALL.add(item);
        return item;
    }

    /** Touches the class so the registrations above run. */
    public static void init() {}
}
