/*
 * Edits the car options of the shared selection held in TrainScreen. Each button press builds a
 * changed CarOptions, swaps it into a new TrainScreen.Choice that keeps type, style, colour and
 * car count, sends it to the server through TrainScreen.send, and then rebuilds the widgets. The
 * rebuild reruns init, which redraws the on/off texts, the ▶ seat marker and the swatch frames
 * from the new state. Text labels are gathered into two parallel lists during init and drawn each
 * frame in extractRenderState. Done returns to the parent screen.
 */
package de.bradatix.client.gui;

import de.bradatix.train.CarOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Car-shell, seat and colour options for the train selection. */
public class TrainOptionsScreen extends Screen {
    /**
     * Only used by the Done button to go back to the train menu.
     */
    private final TrainScreen parent;
    /**
     * Parallel to labels: entry i holds the x and y of labels entry i, and both lists are filled
     * only through label() so their sizes match.
     */
    private final List<int[]> labelPos = new ArrayList<>();
    private final List<Component> labels = new ArrayList<>();

    public TrainOptionsScreen(TrainScreen parent) {
        super(Component.translatable("gui.bradatix.train.more.title"));
        this.parent = parent;
    }

    /**
     * Reads the static selection on every call, so a lambda sees the options at press time rather
     * than those captured when init ran.
     */
    private static CarOptions options() { return TrainScreen.selection.options(); }

    /**
     * The selection must be replaced before send(), because send() reads the static field, and
     * rebuildWidgets() reruns init so every button reflects the new options.
     */
    private void set(CarOptions o) {
        TrainScreen.Choice c = TrainScreen.selection;
        TrainScreen.selection = new TrainScreen.Choice(c.type(), c.style(), c.color(), c.cars(), o);
        TrainScreen.send();
        rebuildWidgets();
    }

    private void label(String key, int x, int y) {
        labels.add(Component.translatable(key));
        labelPos.add(new int[] { x, y });
    }

    @Override
    protected void init() {
        // Both lists are cleared because init runs again after every change; without this, the
        // labels would pile up on each press.
        labels.clear();
        labelPos.clear();
        // Centres a block about 340 px wide: at width 480 left is 70, and at width 300 the result
        // is negative, so it clamps to 4.
        int left = Math.max(4, width / 2 - 170);
        int x0 = left + 90;
        int y = 30;

        label("gui.bradatix.train.seat", left, y + 5);
        // Seat buttons form a three-column grid, with index i at column i % 3 and row i / 3; i = 4
        // lands at x0 + 84, y + 22.
        for (int i = 0; i < CarOptions.SEAT_MODELS.length; i++) {
            final int m = i;
            String key = i == 0 ? "gui.bradatix.train.seat.standard" : "block.bradatix." + CarOptions.SEAT_MODELS[i];
            Button b = Button.builder(Component.translatable(key), btn -> set(options().withSeatModel(m)))
                    .bounds(x0 + (i % 3) * 84, y + (i / 3) * 22, 80, 20).build();
            // The active model's button gets a ▶ prefix, which is the only selection marker in
            // this row.
            if (options().seatModel() == i) b.setMessage(Component.literal("▶ ").append(Component.translatable(key)));
            addRenderableWidget(b);
        }
        // The 50 px step spans two 22 px rows of seat buttons.
        y += 50;

        toggle("gui.bradatix.train.wide", left, x0, y, options().fourWide(),
                b -> set(options().withFourWide(!options().fourWide())));
        y += 24;
        toggle("gui.bradatix.train.rows", left, x0, y, options().twoRows(),
                b -> set(options().withTwoRows(!options().twoRows())));
        // Back-to-back shares the rows-toggle line, 66 px right of x0 to clear the 60 px toggle,
        // and carries its on/off state in its own text instead of a left label.
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.train.backtoback",
                        Component.translatable(options().backToBack() ? "gui.bradatix.on" : "gui.bradatix.off")),
                        b -> set(options().withBackToBack(!options().backToBack())))
                .bounds(x0 + 66, y, 150, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.train.backtoback.desc"))).build());
        y += 24;
        toggle("gui.bradatix.train.shoulder", left, x0, y, options().shoulder(),
                b -> set(options().withShoulder(!options().shoulder())));
        y += 24;
        toggle("gui.bradatix.train.headlight", left, x0, y, options().headlight(),
                b -> set(options().withHeadlight(!options().headlight())));
        y += 28;

        // colors() returns the y for the next row, so the two palettes stack without fixed
        // offsets.
        y = colors("gui.bradatix.train.accent", left, x0, y, options().accent(), c -> set(options().withAccent(c)));
        y = colors("gui.bradatix.train.seatcolor", left, x0, y, options().seatColor(), c -> set(options().withSeatColor(c)));

        // Done sits 6 px below the last palette but is clamped to height - 24 so it stays on
        // screen.
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.done"),
                        b -> minecraft.gui.setScreen(parent))
                .bounds(width / 2 - 50, Math.min(height - 24, y + 6), 100, 20).build());
    }

    /**
     * The label is lowered by 5 px to line up with the 20 px button, and the tooltip key is the
     * label key plus ".desc".
     */
    private void toggle(String key, int left, int x0, int y, boolean on, Button.OnPress press) {
        label(key, left, y + 5);
        addRenderableWidget(Button.builder(
                        Component.translatable(on ? "gui.bradatix.on" : "gui.bradatix.off"), press)
                .bounds(x0, y, 60, 20)
                .tooltip(Tooltip.create(Component.translatable(key + ".desc"))).build());
    }

    /** A palette row: an auto reset (-1) plus the 16 dye swatches; returns the next row’s y. */
    private int colors(String key, int left, int x0, int y, int current, IntConsumer pick) {
        label(key, left, y + 3);
        // Auto passes -1 rather than a dye index, and -1 matches no swatch, so none gets framed.
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.train.auto"),
                        b -> pick.accept(-1))
                .bounds(x0, y, 40, 14).build());
        // Swatches are 13 px wide on a 15 px pitch, starting 44 px past x0 to clear the 40 px Auto
        // button, so swatch 15 starts at x0 + 269.
        for (int i = 0; i < 16; i++) {
            final int idx = i;
            addRenderableWidget(new TrainScreen.ColorSwatch(x0 + 44 + i * 15, y, 13, TrainScreen.DYE_RGB[i],
                    current == i, Component.translatable("color.minecraft." + TrainScreen.DYE_NAMES[i]),
                    b -> pick.accept(idx)));
        }
        return y + 20;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The widgets are drawn first by super, then the title and labels on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        for (int i = 0; i < labels.size(); i++) {
            g.text(font, labels.get(i), labelPos.get(i)[0], labelPos.get(i)[1], 0xFFFFE070);
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
