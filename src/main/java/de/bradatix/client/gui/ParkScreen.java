/*
 * Shows and sets one park value, visitor intensity, on a slider from 0 to 200 percent in steps of
 * 10. It also shows the guest count and target reported by the server. Opening or resizing the
 * screen requests a report ("park:get"). onInfo() stores the report in static fields and moves the
 * slider unless the player is using it. The slider sends its value on mouse release and on each
 * scroll notch, not while dragging.
 */
package de.bradatix.client.gui;

import de.bradatix.net.CoasterNetwork;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Park-wide settings. Currently: visitor intensity. The slider value is
 * rounded to 10% steps (0 = off) and sent to the server on release or scroll;
 * the guest count reported back by the server is shown under the slider.
 */
public class ParkScreen extends Screen {

    /** Latest server report. */
    private static int percent = 100;
    /**
     * Static like percent, so the last report stays visible on a new screen instance.
     */
    private static int guests;
    private static int target;
    /**
     * Stays false until the first report arrives, and until then the guest line is not drawn.
     */
    private static boolean known;

    private Slider slider;

    public ParkScreen() {
        super(Component.translatable("gui.bradatix.park.title"));
    }

    /** Applies a {@code ParkInfo} report from the server. */
    public static void onInfo(CoasterNetwork.ParkInfo info) {
        percent = info.percent();
        guests = info.guests();
        target = info.target();
        known = true;
        // A focused slider is skipped so a report arriving mid-drag does not yank the handle away
        // from the player.
        if (Minecraft.getInstance().gui.screen() instanceof ParkScreen s
                && s.slider != null && !s.slider.isFocused()) {
            s.slider.sync();
        }
    }

    @Override
    protected void init() {
        // Runs on every init, including resizes, so the displayed report is refreshed each time.
        ClientPlayNetworking.send(new CoasterNetwork.MenuAction("park:get"));
        int cx = width / 2;
        int y = height / 2 - 30;

        slider = new Slider(cx - 150, y, 300);
        addRenderableWidget(slider);

        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.park.now_button"),
                        b -> ClientPlayNetworking.send(new CoasterNetwork.MenuAction("park:now")))
                .bounds(cx - 75, y + 72, 150, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.bradatix.park.now_button.desc")))
                .build());

        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.menu.done"), b -> onClose())
                .bounds(cx - 50, height - 28, 100, 20).build());
    }

    private static Component label(int pct) {
        return pct == 0
                ? Component.translatable("gui.bradatix.park.off")
                : Component.translatable("gui.bradatix.park.slider", pct);
    }

    /** Rounds to multiples of 10; sends the value on release and on scroll. */
    private static class Slider extends AbstractSliderButton {

        Slider(int x, int y, int w) {
            // Slider position is percent / 200, so the right end means 200 percent.
            super(x, y, w, 20, Component.empty(), percent / 200.0);
            updateMessage();
        }

        int pct() {
            // Snaps the position to 21 values, 0 to 200 in tens. Example: 0.37 * 20 = 7.4, which
            // rounds to 7 and gives 70.
            return (int) Math.round(value * 20) * 10;
        }

        /**
         * Moves the handle to the reported percent without sending anything back.
         */
        void sync() {
            value = percent / 200.0;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(ParkScreen.label(pct()));
        }

        @Override
        protected void applyValue() {
            // The value is sent on release.
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            super.onRelease(event);
            send();
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double sx, double sy) {
            if (sy == 0) return false;
            // Steps 10 from the snapped value and clamps to the slider range. Example: 200 + 10
            // gives 1.05, which is clamped to 1.0.
            value = Math.max(0, Math.min(1, (pct() + Math.signum(sy) * 10) / 200.0));
            updateMessage();
            send();
            return true;
        }

        private void send() {
            // Sends the snapped percent, so the server only ever gets multiples of 10.
            ClientPlayNetworking.send(new CoasterNetwork.MenuAction("park:visitors:" + pct()));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        int cx = width / 2;
        int y = height / 2 - 30;
        g.centeredText(font, title, cx, y - 30, 0xFFFFFFFF);
        // The guest count and target come from the last report and are not updated while the
        // slider moves.
        if (known) {
            g.centeredText(font, Component.translatable("gui.bradatix.park.now", guests, target),
                    cx, y + 30, 0xFFFFE070);
        }
        g.centeredText(font, Component.translatable("gui.bradatix.park.hint"), cx, y + 50, 0xFFB0B0B0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
