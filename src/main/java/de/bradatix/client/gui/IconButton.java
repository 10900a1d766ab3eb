/*
 * Draws a button with its standard background, an icon centered horizontally 3 px below the top
 * edge, and the label centered 10 px above the bottom edge. The label turns pale yellow while
 * hovered or focused.
 */
package de.bradatix.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A small menu button showing a sprite above its label. */
public class IconButton extends Button {
    private final Identifier icon;
    private final int iconSize;

    public IconButton(int x, int y, int width, int height, Component label,
                      Identifier icon, int iconSize, OnPress onPress) {
        super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
        this.icon = icon;
        this.iconSize = iconSize;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractDefaultSprite(graphics);
        int ix = getX() + (getWidth() - iconSize) / 2;
        // The texture size passed equals the drawn size, so the whole image is scaled into an
        // iconSize square.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, icon,
                ix, getY() + 3, 0.0F, 0.0F,
                iconSize, iconSize, iconSize, iconSize
        );
        Font font = Minecraft.getInstance().font;
        graphics.centeredText(font, getMessage(), getX() + getWidth() / 2,
                getY() + getHeight() - 10, isHoveredOrFocused() ? 0xFFFFFFA0 : 0xFFFFFFFF);
    }
}
