// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import java.util.ArrayList;
import java.util.List;

/** Collects what a frame's GUI draws (texts, fills, textured blits) in GUI pixels, after the pose. */
public class GuiGraphicsExtractor {
    /** One drawn item: kind "text", "fill" or "blit"; source is the widget (or tooltip) drawing it, null for the screen or HUD. */
    public record Drawn(String kind, String text, int x, int y, int x2, int y2, int color, Identifier texture, Object source) {
        @Override
        public String toString() {
            return switch (kind) {
                case "text" -> "text \"" + text + "\" at " + x + "," + y + String.format(" #%08X", color);
                case "fill" -> "fill " + x + "," + y + " to " + x2 + "," + y2 + String.format(" #%08X", color);
                default -> "blit " + texture + " at " + x + "," + y + " size " + (x2 - x) + "x" + (y2 - y);
            };
        }
    }

    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();
    private Object source;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        width = guiWidth;
        height = guiHeight;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public Matrix3x2fStack pose() { return pose; }

    public List<Drawn> drawn() { return drawn; }

    /** Sets who draws the following items (widgets set themselves while drawing); returns the previous one. */
    public Object source(Object who) {
        Object old = source;
        source = who;
        return old;
    }

    public void text(Font font, String text, int x, int y, int color) {
        add("text", text, x, y, x + font.width(text), y + font.lineHeight, color, null);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        add("fill", null, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int w, int h, int texW, int texH) {
        add("blit", null, x, y, x + w, y + h, 0xFFFFFFFF, texture);
    }

    private void add(String kind, String text, int x1, int y1, int x2, int y2, int color, Identifier tex) {
        Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
        drawn.add(new Drawn(kind, text, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color, tex, source));
    }
}
