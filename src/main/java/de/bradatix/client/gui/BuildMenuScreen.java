/*
 * Lays out one row per element category: a label on the left, then one icon button per element
 * kind of that category. All sizes are derived from the window size. A row of six utility buttons
 * sits at the bottom. Picking a kind with no parameters sends an "element:" menu action with its
 * key and closes the menu; a kind with parameters opens ElementScreen instead. The bottom buttons
 * send "undo" or "new_track" actions, close the menu, or replace it with the car kind, ride or
 * park screen. init fills the headers and headerCats lists, and the render method reads them back
 * by index.
 */
package de.bradatix.client.gui;

import de.bradatix.BradaTix;
import de.bradatix.element.ElementKind;
import de.bradatix.net.CoasterNetwork;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The build menu. Every category is a labelled row; each of its elements is a button with an icon.
 */
public class BuildMenuScreen extends Screen {
    private record Tile(Button button, ElementKind kind) {
    }

    private final List<Tile> tiles = new ArrayList<>();
    private int tileW, tileH, iconSize;
    /**
     * This list runs parallel to headerCats: entry i holds the x and y of the label for category
     * i.
     */
    private final List<int[]> headers = new ArrayList<>();
    private final List<ElementKind.Category> headerCats = new ArrayList<>();

    public BuildMenuScreen() {
        super(Component.translatable("gui.bradatix.menu.title"));
    }

    @Override
    protected void init() {
        // init runs again whenever the window is resized, so without clearing, the lists would
        // grow and hold stale labels.
        tiles.clear();
        headers.clear();
        headerCats.clear();
        ElementKind.Category[] cats = ElementKind.Category.values();
        int rows = cats.length;
        int top = 22;
        int bottom = 28;
        int labelW = Math.min(96, width / 5);
        // The height left after the 22-pixel top and 28-pixel bottom margins is split evenly
        // across the categories, clamped to 26..58. For example, with 4 categories at height 240,
        // (240 - 50) / 4 gives 47, so tileH is 43 and iconSize is min(32, 30) = 30.
        int rowH = Math.max(26, Math.min(58, (height - top - bottom) / rows));
        tileH = rowH - 4;
        // cols is the size of the largest category. Every row is then laid out on the same grid
        // width and the grid stays centered.
        int cols = 1;
        for (ElementKind.Category c : cats) {
            int n = 0;
            for (ElementKind k : ElementKind.values()) if (k.category == c) n++;
            cols = Math.max(cols, n);
        }
        // For example, width 480 with 5 columns gives labelW 96 and (480 - 96 - 16) / 5 - 4 = 69,
        // which lies inside the 44..84 clamp.
        tileW = Math.max(44, Math.min(84, (width - labelW - 16) / cols - 4));
        iconSize = Math.max(12, Math.min(32, tileH - 13));
        int gridW = labelW + cols * (tileW + 4);
        // Centers the label column plus the tiles, but never closer than 4 pixels to the left
        // edge.
        int left = Math.max(4, (width - gridW) / 2);

        for (int row = 0; row < rows; row++) {
            ElementKind.Category cat = cats[row];
            int y = top + row * rowH;
            // The category name sits to the left of the row's first button.
            headers.add(new int[]{left, y + (tileH / 2) - 4});
            headerCats.add(cat);
            int x = left + labelW;
            for (ElementKind k : ElementKind.values()) {
                if (k.category != cat) continue;
                Button b = new IconButton(x, y, tileW, tileH,
                        Component.translatable("element.bradatix." + k.key + ".short"),
                        BradaTix.id("textures/gui/element/" + k.key + ".png"), iconSize, btn -> choose(k));
                MutableComponent tip = Component.translatable("element.bradatix." + k.key)
                        .append(": ").append(Component.translatable("element.bradatix." + k.key + ".desc"));
                // The tooltip's first line is "name: description". A second line, added only for
                // kinds with parameters, lists their names separated by commas.
                if (!k.params().isEmpty()) {
                    MutableComponent names = Component.empty();
                    for (int i = 0; i < k.params().size(); i++) {
                        if (i > 0) names.append(", ");
                        names.append(Component.translatable("param.bradatix." + k.params().get(i).key() + ".name"));
                    }
                    tip.append("\n").append(Component.translatable("gui.bradatix.element.adjustable", names));
                }
                b.setTooltip(Tooltip.create(tip));
                addRenderableWidget(b);
                tiles.add(new Tile(b, k));
                x += tileW + 4;
            }
        }
        // Bottom row: utility actions.
        int by = height - bottom + 4;
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.undo"),
                        b -> send("undo")).bounds(bx(1), by, bw(), 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.menu.undo.desc"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.new_track"),
                        b -> {
                            // Unlike undo, which leaves the menu open, the new-track action closes
                            // the menu after sending.
                            send("new_track");
                            onClose();
                        }).bounds(bx(2), by, bw(), 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.menu.new_track.desc"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.done"),
                b -> onClose()).bounds(bx(5), by, bw(), 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.kind"),
                        b -> minecraft.gui.setScreen(new CarKindScreen(false))).bounds(bx(0), by, bw(), 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.menu.kind.desc"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.ride"),
                        b -> minecraft.gui.setScreen(new RideScreen())).bounds(bx(3), by, bw(), 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.menu.ride.desc"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.park"),
                        b -> minecraft.gui.setScreen(new ParkScreen())).bounds(bx(4), by, bw(), 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.menu.park.desc"))).build());
    }

    /**
     * Fits six buttons with 4-pixel gaps in the width minus 8, capped at 100. For example, width
     * 480 gives (472 / 6) - 4 = 74.
     */
    private int bw() {
        return Math.min(100, (width - 8) / 6 - 4);
    }

    /**
     * The buttons are added out of order, but each is placed by its slot index: kind 0, undo 1,
     * new track 2, ride 3, park 4, done 5. At width 480 the row is 6 * 74 + 20 = 464 wide, starts
     * at 8, and slot 1 begins at 86.
     */
    private int bx(int i) {
        int total = 6 * bw() + 5 * 4;
        return (width - total) / 2 + i * (bw() + 4);
    }

    private void choose(ElementKind kind) {
        // Kinds without parameters are sent right away; the others need ElementScreen to collect
        // their values first.
        if (kind.params().isEmpty()) {
            send("element:" + kind.key);
            onClose();
        } else {
            minecraft.gui.setScreen(new ElementScreen(kind));
        }
    }

    private static void send(String action) {
        ClientPlayNetworking.send(new CoasterNetwork.MenuAction(action));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 7, 0xFFFFFFFF);
        // Reads the positions and categories stored by init in the same order. The translation key
        // is built from the lower-cased enum name.
        for (int i = 0; i < headers.size(); i++) {
            int[] h = headers.get(i);
            graphics.text(font,
                    Component.translatable("gui.bradatix.category." + headerCats.get(i).name().toLowerCase()),
                    h[0], h[1], 0xFFFFE070);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
