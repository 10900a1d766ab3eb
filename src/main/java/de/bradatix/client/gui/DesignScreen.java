/*
 * Lets the player pick how a coaster track looks: style, spine color or wood kind, rail, support
 * and LED colors, and optional block textures for rails and supports. The pick is held in the
 * static selection field, so it outlives the screen. Every click builds a new TrackLook, stores
 * it, sends it to the server as a "look:" message and rebuilds all widgets, so swatch highlights
 * and the spine row always match the current pick. init() places widgets and records each row's y
 * in rows. extractRenderState() draws those row labels with the same column geometry.
 */
package de.bradatix.client.gui;

import de.bradatix.net.CoasterNetwork;
import de.bradatix.track.TrackLook;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** Persistent "look" picker; the selection is kept across screen re-opens. */
public class DesignScreen extends Screen {

    /**
     * Read and replaced by set() and read by the static send(), so the last pick can be resent
     * without the screen being open.
     */
    public static TrackLook selection = TrackLook.DEFAULT;

    /**
     * Indexed by the dye index that spine, rails, support and led store, and kept in the same
     * order as DYE_NAMES.
     */
    private static final int[] DYE_RGB = {
            0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA, 0xFED83D, 0x80C71F,
            0xF38BAA, 0x474F52, 0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA,
            0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21
    };
    /**
     * Suffixes of the "color.minecraft." translation keys used as swatch tooltips. Position i
     * names the color in DYE_RGB[i].
     */
    private static final String[] DYE_NAMES = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue",
            "brown", "green", "red", "black"
    };
    /**
     * Swatch colors for the spine row when the style is wooden or flume. Here spine indices 0 to 4
     * select a wood, in the same order as WOOD_NAMES.
     */
    private static final int[] WOOD_RGB = {0xA2824E, 0x725430, 0x42290F, 0xC5B77B, 0xA95A33};
    private static final String[] WOOD_NAMES = {"oak", "spruce", "dark_oak", "birch", "acacia"};
    /**
     * Color of the "natural" rail swatch, and of the natural support swatch when the style is not
     * wooden.
     */
    private static final int IRON_RGB = 0xD8D8D8;

    /**
     * A label and the baseline y at which extractRenderState() draws it in the left column.
     */
    private record Row(Component label, int y) {}
    /**
     * Filled only by init() and cleared at its start, because init runs again on every
     * rebuildWidgets() and resize and would otherwise pile up duplicate labels.
     */
    private final List<Row> rows = new ArrayList<>();

    public DesignScreen() {
        super(Component.translatable("gui.bradatix.design.title"));
    }

    @Override
    protected void init() {
        rows.clear();
        int size = 14, gap = 2, labelW = 86;
        // The colors area is 17 swatch columns (one natural plus 16 dyes) of 14 + 2 px, so 272 px.
        // Label column plus colors is centered, with at least 4 px margin. Example: width 480
        // gives left = (480 - 86 - 272) / 2 = 61 and x0 = 147.
        int left = Math.max(4, (width - labelW - 17 * (size + gap)) / 2);
        int x0 = left + labelW;
        int y = 30;

        // ── Style: switching to wood resets the spine to oak (index 0); leaving
        // wood/flume resets it to red (index 14), otherwise the current spine is kept.
        rows.add(new Row(Component.translatable("gui.bradatix.design.style"), y));
        String[] styleKeys = {"steel", "wood", "box", "mono", "quad"};
        int[] styles = {TrackLook.STEEL, TrackLook.WOOD, TrackLook.BOX, TrackLook.MONO, TrackLook.QUAD};
        for (int i = 0; i < styles.length; i++) {
            int st = styles[i];
            // The spine is worked out when the button is built, not when it is clicked. This is
            // correct because every set() rebuilds the buttons. Wood always starts at index 0.
            // Leaving a wooden or flume look falls back to DEFAULT_SPINE, because a wood index
            // means something else as a dye index.
            int spine = st == TrackLook.WOOD ? 0 : (selection.wooden() || selection.flume()) ? TrackLook.DEFAULT_SPINE : selection.spine();
            // Buttons sit 56 px apart and are 54 px wide, so the five style buttons span 278 px
            // from x0.
            addRenderableWidget(Button.builder(
                            Component.translatable("gui.bradatix.design." + styleKeys[i]),
                            b -> set(with4(st, spine, selection.rails(), selection.support())))
                    .bounds(x0 + i * 56, y - 3, 54, 16)
                    .tooltip(Tooltip.create(Component.translatable("gui.bradatix.design." + styleKeys[i] + ".desc")))
                    .build());
        }
        y += 26;

        // ── Spine row: per-style swatches ──
        if (selection.wooden() || selection.flume()) {
            rows.add(new Row(Component.translatable("gui.bradatix.design.wood_kind"), y));
            for (int i = 0; i < WOOD_RGB.length; i++) {
                int idx = i;
                addRenderableWidget(new Swatch(x0 + i * (size + gap), y - 3, size, WOOD_RGB[i],
                        selection.spine() == i,
                        Component.translatable("gui.bradatix.wood." + WOOD_NAMES[i]),
                        b -> set(with4(selection.style(), idx, selection.rails(), selection.support()))));
            }
        } else {
            rows.add(new Row(Component.translatable("gui.bradatix.design.spine"), y));
            for (int i = 0; i < 16; i++) {
                int idx = i;
                addRenderableWidget(new Swatch(x0 + i * (size + gap), y - 3, size, DYE_RGB[i],
                        selection.spine() == i,
                        Component.translatable("color.minecraft." + DYE_NAMES[i]),
                        b -> set(with4(selection.style(), idx, selection.rails(), selection.support()))));
            }
        }
        y += 26;

        // ── Rail row ──
        rows.add(new Row(Component.translatable("gui.bradatix.design.rails"), y));
        // The natural swatch takes the first column, and dyes shift one column right. The lambda
        // only swaps the rails value into the current look.
        colorRow(x0, y, size, gap, selection.rails(), IRON_RGB,
                "gui.bradatix.design.iron",
                c -> with4(selection.style(), selection.spine(), c, selection.support()));
        y += 26;

        // ── Support row (default = the wood in use) ──
        rows.add(new Row(Component.translatable("gui.bradatix.design.supports"), y));
        colorRow(x0, y, size, gap, selection.support(),
                selection.wooden() ? WOOD_RGB[Math.floorMod(selection.spine(), WOOD_RGB.length)] : IRON_RGB,
                "gui.bradatix.design.natural",
                c -> with4(selection.style(), selection.spine(), selection.rails(), c));
        y += 26;

        // ── LED lighting ──
        rows.add(new Row(Component.translatable("gui.bradatix.design.led"), y));
        // The "off" swatch is the NATURAL value with a dark gray color. TrackLook is built
        // directly because with4 always carries over the current led.
        colorRow(x0, y, size, gap, selection.led(), 0x303030,
                "gui.bradatix.design.led_off",
                c -> new TrackLook(selection.style(), selection.spine(), selection.rails(),
                        selection.support(), false, c,
                        selection.railBlock(), selection.supportBlock()));
        y += 26;
        // ── Block textures: both buttons take the block held in the offhand ──
        rows.add(new Row(Component.translatable("gui.bradatix.design.texture"), y));
        // The label shows the chosen block's name, if any. Clicking stores whatever the offhand
        // holds, so an empty or non-block offhand stores "" and clears the texture.
        addRenderableWidget(Button.builder(blockLabel("gui.bradatix.design.texture_rail", selection.railBlock()),
                        b -> set(new TrackLook(selection.style(), selection.spine(), selection.rails(),
                                selection.support(), false, selection.led(),
                                offhandBlock(), selection.supportBlock())))
                .bounds(x0, y - 4, 130, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.design.texture.desc"))).build());
        addRenderableWidget(Button.builder(blockLabel("gui.bradatix.design.texture_support", selection.supportBlock()),
                        b -> set(new TrackLook(selection.style(), selection.spine(), selection.rails(),
                                selection.support(), false, selection.led(),
                                selection.railBlock(), offhandBlock())))
                .bounds(x0 + 134, y - 4, 130, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.design.texture.desc"))).build());
        y += 34;

        // The y is capped at height - 26 so the button stays on screen in short windows, even if
        // it then overlaps the texture row.
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.done"), b -> onClose())
                .bounds(width / 2 - 50, Math.min(height - 26, y), 100, 20).build());
    }

    /** Builds a "Natural/None" swatch + 16 dye swatches for an iron/color slot. */
    private void colorRow(int x0, int y, int size, int gap, int current, int naturalRgb,
                          String naturalKey, IntFunction<TrackLook> make) {
        addRenderableWidget(new Swatch(x0, y - 3, size, naturalRgb, current == TrackLook.NATURAL,
                Component.translatable(naturalKey),
                b -> set(make.apply(TrackLook.NATURAL))));
        for (int i = 0; i < 16; i++) {
            int idx = i;
            addRenderableWidget(new Swatch(x0 + (i + 1) * (size + gap), y - 3, size, DYE_RGB[i],
                    current == i,
                    Component.translatable("color.minecraft." + DYE_NAMES[i]),
                    b -> set(make.apply(idx))));
        }
    }

    /**
     * Replaces the four color and style fields. It passes false in the boolean slot and keeps the
     * current led and both texture blocks.
     */
    private static TrackLook with4(int style, int spine, int rails, int support) {
        return new TrackLook(style, spine, rails, support, false, selection.led(),
                selection.railBlock(), selection.supportBlock());
    }

    /** Block id of the item currently held in the offhand ("" if not a block). */
    private String offhandBlock() {
        // With no player, for example while disconnected, this yields an empty stack, which is not
        // a BlockItem, so "" is returned.
        ItemStack stack = minecraft.player == null
                ? ItemStack.EMPTY
                : minecraft.player.getOffhandItem();
        if (stack.getItem() instanceof BlockItem bi) {
            return BuiltInRegistries.BLOCK
                    .getKey(bi.getBlock()).toString();
        }
        return "";
    }

    /**
     * Falls back to the bare label when the id is empty, does not parse, or names no registered
     * block.
     */
    private static Component blockLabel(String key, String block) {
        if (block.isEmpty()) return Component.translatable(key);
        Identifier id =
                Identifier.tryParse(block);
        Block b = id == null ? null
                : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        return b == null ? Component.translatable(key)
                : Component.translatable(key).append(": ").append(b.getName());
    }

    /**
     * Order matters: the field is updated before send() reads it and before the rebuild reads it
     * for highlights.
     */
    private void set(TrackLook look) {
        selection = look;
        send();
        rebuildWidgets();
    }

    /**
     * Fields go in a fixed order, joined by commas: style, spine, rails, support, led, rail block,
     * support block. Empty block ids leave empty fields.
     */
    public static void send() {
        TrackLook l = selection;
        ClientPlayNetworking.send(new CoasterNetwork.MenuAction(
                "look:" + l.style() + "," + l.spine() + "," + l.rails() + "," + l.support()
                        + "," + l.led() + "," + l.railBlock() + "," + l.supportBlock()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        g.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        // Labels are drawn with the same geometry init() used to place the swatches.
        int left = Math.max(4, (width - 86 - 272) / 2);
        for (Row r : rows) g.text(font, r.label(), left, r.y(), 0xFFFFE070);
        // The checks run in order and the first true flag wins. A look that reports flume shows
        // the flume text even if it also reports wooden.
        g.centeredText(font, Component.translatable(
                selection.flume() ? "gui.bradatix.design.is_flume" :
                selection.wooden() ? "gui.bradatix.design.is_wood" :
                selection.box() ? "gui.bradatix.design.is_box" :
                selection.mono() ? "gui.bradatix.design.is_mono" :
                selection.quad() ? "gui.bradatix.design.is_quad" : "gui.bradatix.design.is_steel"), width / 2, 20, 0xFFA0FFA0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** A colored square; selection shown as a white ring. */
    private static final class Swatch extends Button {
        private final int rgb;
        private final boolean selected;

        Swatch(int x, int y, int size, int rgb, boolean selected, Component name, OnPress onPress) {
            super(x, y, size, size, name, onPress, DEFAULT_NARRATION);
            this.rgb = rgb;
            this.selected = selected;
            setTooltip(Tooltip.create(name));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
            // The ring is white when selected, light gray when hovered or focused, and dark gray
            // otherwise.
            int ring = selected ? 0xFFFFFFFF : (isHoveredOrFocused() ? 0xFFB0B0B0 : 0xFF303030);
            g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), ring);
            // The inner square is inset 2 px, leaving a 2 px ring. OR-ing 0xFF000000 makes the
            // 24-bit color fully opaque.
            g.fill(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + getHeight() - 2,
                    0xFF000000 | rgb);
        }
    }
}
