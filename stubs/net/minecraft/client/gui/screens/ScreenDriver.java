// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;

import java.util.ArrayList;
import java.util.List;

/** The player's mouse and keyboard on the open screen, and what the player reads on it. */
public final class ScreenDriver {
    private static int mouseX = -1, mouseY = -1;

    private ScreenDriver() {}

    /** Draws the screen with the mouse where the player last put it. */
    public static GuiGraphicsExtractor render(Screen screen, GuiGraphicsExtractor g) {
        screen.extractRenderState(g, mouseX, mouseY, 0);
        return g;
    }

    /** Title, the texts the screen draws itself, then each widget with its handle, kind, value, state and tooltip. */
    public static List<String> describe(Screen screen) {
        List<String> out = new ArrayList<>();
        out.add("Screen: " + screen.getTitle().getString() + (screen.isPauseScreen() ? " (pauses the game)" : ""));
        for (GuiGraphicsExtractor.Drawn d : render(screen, new GuiGraphicsExtractor(screen.width, screen.height)).drawn()) {
            if (d.source() == null && d.kind().equals("text")) out.add("  " + d.text());
        }
        for (AbstractWidget w : screen.children()) {
            if (!w.visible) continue;
            StringBuilder s = new StringBuilder("  [").append(handle(screen, w)).append("] ");
            if (w instanceof AbstractSliderButton sl) s.append(String.format(java.util.Locale.ROOT, "slider at %.3f", sl.value()));
            else if (w instanceof EditBox e) s.append("text field \"").append(e.getValue()).append('"');
            else s.append("button");
            if (!w.active) s.append(", inactive");
            if (w.isFocused()) s.append(", focused");
            if (w.getTooltip() != null) s.append(" - ").append(w.getTooltip().message().getString().replace("\n", " / "));
            out.add(s.toString());
        }
        return out;
    }

    /** A widget's label, with "#n" (n counted from 1) when more visible widgets carry the same one. */
    public static String handle(Screen screen, AbstractWidget w) {
        String label = w.getMessage().getString();
        int n = 0, same = 0;
        for (AbstractWidget o : screen.children()) {
            if (o.visible && o.getMessage().getString().equals(label)) same++;
            if (o == w) n = same;
        }
        return same > 1 ? label + "#" + n : label;
    }

    /** The visible widget of that handle, else the only one whose label starts with it. */
    public static AbstractWidget find(Screen screen, String label) {
        List<AbstractWidget> prefix = new ArrayList<>();
        for (AbstractWidget w : screen.children()) {
            if (!w.visible) continue;
            String h = handle(screen, w);
            if (h.equals(label)) return w;
            if (h.startsWith(label)) prefix.add(w);
        }
        if (prefix.size() == 1) return prefix.getFirst();
        throw new IllegalArgumentException((prefix.isEmpty() ? "no widget " : "more than one widget ") + "\"" + label + "\" on "
                + screen.getTitle().getString() + ": " + screen.children().stream().filter(w -> w.visible).map(w -> handle(screen, w)).toList());
    }

    /** A left click at the middle of the widget's visible part; false if nothing took it (say, an inactive widget). */
    public static boolean click(Screen screen, String label) {
        AbstractWidget w = find(screen, label);
        int x0 = Math.max(0, w.getX()), x1 = Math.min(screen.width, w.getX() + w.getWidth());
        if (x1 <= x0) throw new IllegalArgumentException("\"" + label + "\" is off the screen");
        return press(screen, (x0 + x1) / 2, w.getY() + w.getHeight() / 2);
    }

    /** Moves a slider: a click at the place for {@code value} (0..1), then the release; returns the slider. */
    public static AbstractWidget slide(Screen screen, String label, double value) {
        AbstractWidget w = find(screen, label);
        press(screen, (int) Math.round(w.getX() + 4 + value * (w.getWidth() - 8)), w.getY() + w.getHeight() / 2);
        return w;
    }

    /** Turns the mouse wheel over the widget, one event per notch (negative = down); returns the widget. */
    public static AbstractWidget scroll(Screen screen, String label, int notches) {
        AbstractWidget w = find(screen, label);
        move(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
        for (int i = 0; i < Math.abs(notches); i++) screen.mouseScrolled(mouseX, mouseY, 0, Math.signum(notches));
        return w;
    }

    /** Types into the focused text field, else clicks the first one and types there. */
    public static EditBox type(Screen screen, String text) {
        EditBox box = screen.getFocused() instanceof EditBox e ? e : null;
        if (box == null) {
            box = (EditBox) screen.children().stream().filter(w -> w instanceof EditBox && w.visible).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no text field on " + screen.getTitle().getString()));
            press(screen, box.getX() + box.getWidth() / 2, box.getY() + box.getHeight() / 2);
        }
        box.insertText(text);
        return box;
    }

    /** Escape: the screen closes as it does on its own. */
    public static void close(Screen screen) {
        screen.onClose();
    }

    private static boolean press(Screen screen, int x, int y) {
        move(x, y);
        MouseButtonEvent e = new MouseButtonEvent(x, y, 0);
        boolean taken = screen.mouseClicked(e, false);
        screen.mouseReleased(e);
        return taken;
    }

    private static void move(int x, int y) {
        mouseX = x;
        mouseY = y;
    }
}
