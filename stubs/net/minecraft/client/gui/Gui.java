// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.gui;

import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ScreenDriver;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** What is drawn over the world: the HUD (its elements and the action bar) and the open screen. */
public class Gui {
    /** GUI size: the 854x480 window at GUI scale 2. */
    public static final int WIDTH = 427, HEIGHT = 240;
    /** How long an action-bar line stays (ticks). */
    public static final int OVERLAY_TICKS = 60;
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;
    private Component overlay;
    private int overlayTicks;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The open screen, or null in the game. */
    public Screen screen() { return screen; }

    /** Opens a screen (sized to the GUI, its widgets built), or goes back to the game with null. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(minecraft, WIDTH, HEIGHT);
    }

    /** Shows a line on the action bar. */
    public void setOverlayMessage(Component message) {
        overlay = message;
        overlayTicks = OVERLAY_TICKS;
    }

    public void tick() {
        if (overlayTicks > 0) overlayTicks--;
    }

    /** The HUD (in a world, unless hidden), each element's drawing marked with its id, then the open screen. */
    public void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (minecraft.level != null && !hud.isHidden()) {
            for (Map.Entry<Identifier, HudElementRegistry.HudElement> e : HudElementRegistry.elements().entrySet()) {
                Object was = g.source(e.getKey());
                e.getValue().render(g, delta);
                g.source(was);
            }
            if (overlayTicks > 0) {
                Object was = g.source(ACTION_BAR);
                g.centeredText(minecraft.font, overlay, WIDTH / 2, HEIGHT - 68, 0xFFFFFFFF);
                g.source(was);
            }
        }
        if (screen != null) ScreenDriver.render(screen, g);
    }

    /** The source of the action bar's drawing. */
    public static final Identifier ACTION_BAR = Identifier.withDefaultNamespace("action_bar");

    /** Whether the HUD is shown (F1 hides it). */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() { return hidden; }

        public void toggle() { hidden = !hidden; }
    }
}
