// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A slider over 0..1: a click puts the 8 px handle under the mouse. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** The slider's position 0..1. */
    public double value() {
        return value;
    }

    /**
     * Only a click moves the handle in this stub, unlike Minecraft, whose slider also follows the
     * mouse while it is dragged and moves with the arrow keys when focused.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double old = value;
        value = Math.clamp((event.x() - (getX() + 4)) / (getWidth() - 8), 0.0, 1.0);
        if (value != old) applyValue();
        updateMessage();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.blit(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace("widget/slider"), getX(), getY(), 0, 0,
                getWidth(), getHeight(), getWidth(), getHeight());
        g.blit(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace(isHoveredOrFocused() ? "widget/slider_handle_highlighted" : "widget/slider_handle"),
                getX() + (int) (value * (getWidth() - 8)), getY(), 0, 0, 8, getHeight(), 8, getHeight());
        g.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
                getY() + (getHeight() - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
