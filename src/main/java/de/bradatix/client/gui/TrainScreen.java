/*
 * Shows the main train menu and holds the client-side selection in a static field, which
 * TrainOptionsScreen also reads and replaces. init lays out rows for car type tiles, style tiles,
 * the 16 dye swatches, and car count with More…, followed by Done. Each press builds a new Choice
 * and hands it to set(), which stores it, sends it and rebuilds the layout so the ▲ markers and
 * swatch frames follow. send() serialises the selection as ordinals, colour index, car count and
 * the packed options. ColorSwatch and the dye tables are shared with the options screen.
 */
package de.bradatix.client.gui;

import de.bradatix.BradaTix;
import de.bradatix.net.CoasterNetwork;
import de.bradatix.train.CarOptions;
import de.bradatix.train.CarStyle;
import de.bradatix.train.CarType;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The train menu: pick car type, style, a dye colour and car count. Every change is sent
 * to the server ({@code "train:type,style,colour,cars,options"}).
 *
 * <p>Uses {@link IconButton} tiles. Sprites at {@code assets/bradatix/textures/gui/train/}.
 */
public class TrainScreen extends Screen {

    /**
     * The current menu selection. The short constructor keeps the options of the
     * previous selection, or {@link CarOptions#DEFAULT} if there is none.
     */
    public record Choice(CarType type, CarStyle style, int color, int cars, CarOptions options) {
        /**
         * Every button in init uses this form, so changing type, style, colour or count keeps the
         * options edited on the options screen.
         */
        Choice(CarType type, CarStyle style, int color, int cars) {
            this(type, style, color, cars, TrainScreen.selection == null
                    ? CarOptions.DEFAULT : TrainScreen.selection.options());
        }
    }

    /**
     * Static, so the choice survives closing and reopening the menu; colour 14 is "red" in
     * DYE_NAMES, and the car count starts at 4.
     */
    public static Choice selection = new Choice(CarType.SITDOWN, CarStyle.STANDARD, 14, 4, CarOptions.DEFAULT);

    private record Label(Component text, int x, int y) { }

    private final List<Label> labels = new ArrayList<>();

    public TrainScreen() {
        super(Component.translatable("gui.bradatix.train.title"));
    }

    @Override
    protected void init() {
        labels.clear();
        int labelW = 70;
        // Both rows share one tile width sized for the longer enum, so the tiles in the two rows
        // line up by column.
        int cols = Math.max(CarType.values().length, CarStyle.values().length);
        // Fits cols tiles plus 3 px gaps in the width left after the label column, capped at 64;
        // with width 400 and 5 columns this gives 310 / 5 - 3 = 59.
        int tileW = Math.min(64, (width - labelW - 20) / cols - 3);
        // Tile height scales with the screen height, clamped to 30–40 px.
        int tileH = Math.max(30, Math.min(40, (height - 120) / 2));
        // Centres the label column plus the tile row: with width 400, 5 columns and 59 px tiles,
        // left = (400 - 70 - 310) / 2 = 10.
        int left = Math.max(4, (width - labelW - cols * (tileW + 3)) / 2);
        int x0 = left + labelW;

        int y = 24;
        labels.add(new Label(Component.translatable("gui.bradatix.train.type"), left, y + tileH / 2 - 4));
        for (CarType t : CarType.values()) {
            // The enum ordinal is the column, so tile positions follow declaration order.
            int i = t.ordinal();
            Button b = new IconButton(x0 + i * (tileW + 3), y, tileW, tileH,
                    Component.translatable("car.bradatix." + t.key),
                    BradaTix.id("textures/gui/train/" + t.key + ".png"), Math.min(24, tileH - 12),
                    btn -> set(new Choice(t, selection.style(), selection.color(), selection.cars())));
            b.setTooltip(Tooltip.create(Component.translatable("car.bradatix." + t.key + ".desc")));
            addRenderableWidget(b);
            if (selection.type() == t) {
                // The ▲ marker sits just below the selected tile, shifted 3 px left of the tile
                // centre to centre the glyph.
                labels.add(new Label(Component.literal("▲"), x0 + i * (tileW + 3) + tileW / 2 - 3, y + tileH + 1));
            }
        }

        y += tileH + 10;
        labels.add(new Label(Component.translatable("gui.bradatix.train.style"), left, y + tileH / 2 - 4));
        // si counts only the styles shown, so skipping LOG leaves no gap in the row.
        int si = -1;
        for (CarStyle st : CarStyle.values()) {
            if (st == CarStyle.LOG) continue; // not offered in this menu
            si++;
            int i = si;
            Button b = new IconButton(x0 + i * (tileW + 3), y, tileW, tileH,
                    Component.translatable("style.bradatix." + st.key),
                    BradaTix.id("textures/gui/train/style_" + st.key + ".png"), Math.min(24, tileH - 12),
                    btn -> set(new Choice(selection.type(), st, selection.color(), selection.cars())));
            addRenderableWidget(b);
            if (selection.style() == st) {
                labels.add(new Label(Component.literal("▲"), x0 + i * (tileW + 3) + tileW / 2 - 3, y + tileH + 1));
            }
        }

        // Colour: the 16 vanilla dyes as swatches under the row.
        y += tileH + 12;
        labels.add(new Label(Component.translatable("gui.bradatix.train.color"), left, y + 3));
        for (int i = 0; i < 16; i++) {
            int idx = i; // the dye ordinal is what gets sent
            // Swatches are 14 px on a 16 px pitch, so all 16 span 256 px from x0.
            addRenderableWidget(new ColorSwatch(x0 + i * 16, y, 14, DYE_RGB[i], selection.color() == i,
                    Component.translatable("color.minecraft." + DYE_NAMES[i]),
                    btn -> set(new Choice(selection.type(), selection.style(), idx, selection.cars()))));
        }

        y += 22;
        boolean mouse = selection.style() == CarStyle.MOUSE; // mouse style is always a single car
        // The count label shows 1 for the mouse style whatever cars holds, and the +/- buttons are
        // left out.
        labels.add(new Label(Component.translatable("gui.bradatix.train.cars",
                mouse ? 1 : selection.cars()), left, y + 5));
        if (!mouse) {
            addRenderableWidget(Button.builder(Component.literal("−"),
                    b -> set(new Choice(selection.type(), selection.style(), selection.color(), Math.max(2, selection.cars() - 1))))
                    .bounds(x0, y, 20, 18).build());
            addRenderableWidget(Button.builder(Component.literal("+"),
                    b -> set(new Choice(selection.type(), selection.style(), selection.color(), Math.min(7, selection.cars() + 1))))
                    .bounds(x0 + 24, y, 20, 18).build());
        }

        // More…: the car-shell, seat and colour options sub-screen.
        y += 26;
        // y was already advanced by 26, so y - 26 puts More… on the car-count row, 60 px past x0
        // to clear the +/- buttons, while Done uses the advanced y.
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.train.more"),
                        b -> minecraft.gui.setScreen(new TrainOptionsScreen(this)))
                .bounds(x0 + 60, y - 26, 110, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.train.more.desc"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.done"), b -> onClose())
                .bounds(width / 2 - 50, Math.min(height - 24, y), 100, 20).build());
    }

    /**
     * The assignment must come before send(), which reads the static field, and the rebuild reruns
     * init, which clears and refills the labels.
     */
    void set(Choice c) {
        selection = c;
        send();
        rebuildWidgets(); // refreshes the selection markers
    }

    /**
     * Static so the options screen can send as well; a type of ordinal 1, style 0, colour 14 and 4
     * cars gives "train:1,0,14,4," followed by the packed options.
     */
    public static void send() {
        Choice c = selection;
        ClientPlayNetworking.send(new CoasterNetwork.MenuAction("train:"
                + c.type().ordinal() + "," + c.style().ordinal() + "," + c.color() + "," + c.cars()
                + "," + c.options().pack()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Labels are drawn after the widgets, so they appear on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        for (Label l : labels) {
            g.text(font, l.text(), l.x(), l.y(), 0xFFFFE070);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The 16 vanilla dye display colours, index = dye ordinal. */
    static final int[] DYE_RGB = {
            0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA, 0xFED83D, 0x80C71F, 0xF38BAA, 0x474F52,
            0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA, 0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21
    };
    /** The colour translation-key suffix per {@link #DYE_RGB} slot (hover labels). */
    static final String[] DYE_NAMES = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    };

    /** A flat colour swatch button: the dye colour fills it; a white frame marks the selection. */
    static final class ColorSwatch extends Button {
        /**
         * Holds the colour without an alpha byte; opacity is added when it is drawn.
         */
        private final int rgb;
        /**
         * Fixed at construction; the screens rebuild their widgets after each pick to move the
         * frame.
         */
        private final boolean selected;

        ColorSwatch(int x, int y, int size, int rgb, boolean selected, Component name, OnPress onPress) {
            // The swatch is square, size by size.
            super(x, y, size, size, name, onPress, DEFAULT_NARRATION);
            this.rgb = rgb;
            this.selected = selected;
            this.setTooltip(Tooltip.create(name));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // Selection wins over hover, so the chosen swatch keeps its white frame while the
            // mouse is over it.
            int border = selected ? 0xFFFFFFFF : (isHoveredOrFocused() ? 0xFFB0B0B0 : 0xFF303030);
            // The border colour fills the whole area, and the inset fill below covers all but a 2
            // px frame, so a 14 px swatch shows a 10 px colour square.
            g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), border);
            // OR-ing in the full alpha byte makes the colour opaque, since the DYE_RGB entries
            // hold only the RGB part.
            g.fill(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + getHeight() - 2, 0xFF000000 | rgb);
        }
    }
}
