/*
 * Shows three equal picture buttons side by side in the middle of the screen, for standing,
 * hanging and flume car kinds. Clicking one sends the matching "kind:" menu action to the server
 * and closes the screen. The constructor flag only decides which button gets focus first. Width
 * and height are derived from the window, and the render method recomputes the same height to
 * place the title above the buttons and a hint below them.
 */
package de.bradatix.client.gui;

import de.bradatix.BradaTix;
import de.bradatix.net.CoasterNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Picks the car kind for what gets built next: three large picture buttons for standing,
 * hanging and flume.
 */
public class CarKindScreen extends Screen {
    /**
     * When true, the hanging button gets the initial focus; otherwise the standing button does.
     */
    private final boolean lastHanging;

    public CarKindScreen(boolean lastHanging) {
        super(Component.translatable("gui.bradatix.kind.title"));
        this.lastHanging = lastHanging;
    }

    @Override
    protected void init() {
        // Three buttons plus gaps must fit in the width minus a 40-pixel margin, capped at 130
        // each. For example, width 400 gives 360 / 3 - 8 = 112. Height is half the screen, capped
        // at 90.
        int w = Math.min(130, (width - 40) / 3 - 8);
        int h = Math.min(90, height / 2);
        int y = height / 2 - h / 2;
        // Centers the row of three buttons and their two 6-pixel gaps. At width 400 with w 112,
        // that is 200 - (336 + 12) / 2 = 26.
        int x0 = width / 2 - (w * 3 + 6 * 2) / 2;
        Button standing = new IconButton(x0, y, w, h,
                Component.translatable("gui.bradatix.kind.standing"),
                BradaTix.id("textures/gui/train/sitdown.png"), Math.min(48, h - 20),
                b -> choose("kind:standing"));
        standing.setTooltip(Tooltip.create(Component.translatable("gui.bradatix.kind.standing.desc")));
        Button hanging = new IconButton(x0 + w + 6, y, w, h,
                Component.translatable("gui.bradatix.kind.hanging"),
                BradaTix.id("textures/gui/train/inverted.png"), Math.min(48, h - 20),
                b -> choose("kind:hanging"));
        hanging.setTooltip(Tooltip.create(Component.translatable("gui.bradatix.kind.hanging.desc")));
        Button flume = new IconButton(x0 + 2 * (w + 6), y, w, h,
                Component.translatable("gui.bradatix.kind.flume"),
                BradaTix.id("textures/gui/train/style_log.png"), Math.min(48, h - 20),
                b -> choose("kind:flume"));
        flume.setTooltip(Tooltip.create(Component.translatable("gui.bradatix.kind.flume.desc")));
        addRenderableWidget(standing);
        addRenderableWidget(hanging);
        addRenderableWidget(flume);
        setInitialFocus(lastHanging ? hanging : standing);
    }

    private void choose(String action) {
        ClientPlayNetworking.send(new CoasterNetwork.MenuAction(action));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // This repeats init's h formula so the title lands 22 pixels above the buttons and the
        // hint 12 pixels below their bottom edge.
        graphics.centeredText(font, title, width / 2, height / 2 - Math.min(90, height / 2) / 2 - 22, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("gui.bradatix.kind.hint"),
                width / 2, height / 2 + Math.min(90, height / 2) / 2 + 12, 0xFFB0B0B0);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while the choice is open.
        return false;
    }
}
