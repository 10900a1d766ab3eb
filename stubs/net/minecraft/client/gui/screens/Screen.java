// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A menu over the game: a title, own drawing and widgets that take the mouse and keys. */
public class Screen {
    protected final Component title;
    public int width, height;
    protected Font font;
    protected Minecraft minecraft;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;
    private AbstractWidget pressed;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens (or resizes) the screen at a GUI size: sets the game, font and size, then builds the widgets. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        focused = null;
        pressed = null;
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets in the order they were added. */
    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(widgets);
    }

    /** Back to the game. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** A dimmed background, the widgets, then the tooltip of the widget under the mouse; screens draw their own text after. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xC0101010);
        for (AbstractWidget w : widgets) w.extractRenderState(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : widgets) {
            if (w.isHovered() && w.getTooltip() != null) {
                Object was = g.source(w.getTooltip());
                int y = mouseY - 12;
                for (String line : w.getTooltip().message().getString().split("\n")) {
                    g.text(font, line, mouseX + 12, y, 0xFFFFFFFF);
                    y += font.lineHeight + 1;
                }
                g.source(was);
                break;
            }
        }
    }

    /** A press goes to the first widget under the mouse that takes it, which gets the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(event, doubleClick)) {
                setFocused(w);
                pressed = w;
                return true;
            }
        }
        return false;
    }

    /** The release goes to the widget the press went to. */
    public boolean mouseReleased(MouseButtonEvent event) {
        AbstractWidget w = pressed;
        pressed = null;
        return w != null && w.mouseReleased(event);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.isMouseOver(mouseX, mouseY)) return w.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        return false;
    }
}
