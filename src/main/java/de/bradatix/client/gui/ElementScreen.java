/*
 * Opens a parameter dialog for one ElementKind. Each parameter becomes either an on/off button or
 * a slider that edits the shared values array in place. "Build" stores a copy of the values as
 * this kind's last-used set, sends "element:<key>:" followed by the values as comma-separated
 * numbers, and closes. "Defaults" copies the kind's defaults back in and forgets the stored set.
 * Rows and the title block use the same vertically centered top, computed in both init() and
 * extractRenderState().
 */
package de.bradatix.client.gui;

import de.bradatix.element.ElementKind;
import de.bradatix.net.CoasterNetwork;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Parameter dialog shared by all element kinds. "Build" sends the parameter
 * vector of the chosen kind to the server.
 */
public class ElementScreen extends Screen {

    /** Last-used parameters per element kind (survives menu re-opens). */
    private static final Map<ElementKind, double[]> LAST = new EnumMap<>(ElementKind.class);

    private final ElementKind kind;
    private final List<ElementKind.Param> params;
    private final double[] values;

    public ElementScreen(ElementKind kind) {
        super(Component.translatable("element.bradatix." + kind.key));
        this.kind = kind;
        this.params = kind.params();
        // LAST holds no entry for a kind until Build is pressed, or after Defaults removes it, so
        // sanitize may be given null here.
        this.values = kind.sanitize(LAST.get(kind));
    }

    @Override
    protected void init() {
        int w = Math.min(260, width - 40);
        int x = width / 2 - w / 2;
        int rows = params.size();
        // The rows plus the 30 px button block are centered vertically, but never start above y =
        // 40, which keeps room for the title and description drawn above.
        int y = Math.max(40, height / 2 - (rows * 24 + 30) / 2);

        for (int i = 0; i < rows; i++) {
            final int idx = i;
            ElementKind.Param p = params.get(i);
            if (p.toggle()) {
                Button b = Button.builder(label(p, values[i]), btn -> {
                            // Values above 0.5 count as on, and a toggle always stores exactly 0.0
                            // or 1.0.
                            values[idx] = values[idx] > 0.5 ? 0.0 : 1.0;
                            btn.setMessage(label(p, values[idx]));
                        })
                        .bounds(x, y + i * 24, w, 20).build();
                b.setTooltip(Tooltip.create(Component.translatable(
                        "param.bradatix." + p.key() + ".desc")));
                addRenderableWidget(b);
            } else {
                Slider s = new Slider(x, y + i * 24, w, p, idx);
                s.setTooltip(Tooltip.create(Component.translatable(
                        "param.bradatix." + p.key() + ".desc")
                        .append("\n").append(Component.translatable("gui.bradatix.element.slider_hint"))));
                addRenderableWidget(s);
            }
        }

        int by = y + rows * 24 + 10;
        // Three buttons share the width with two 4 px gaps. Example: w = 260 gives 84 px each.
        int bw = (w - 8) / 3;
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.element.build"),
                        b -> build()).bounds(x, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.element.defaults"),
                        b -> {
                            // kind.defaults() must hold at least values.length entries, or
                            // arraycopy throws. The rebuild makes sliders and toggles pick up the
                            // new values.
                            System.arraycopy(kind.defaults(), 0, values, 0, values.length);
                            LAST.remove(kind);
                            rebuildWidgets();
                        }).bounds(x + bw + 4, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.bradatix.element.back"),
                        b -> minecraft.gui.setScreen(new BuildMenuScreen()))
                .bounds(x + 2 * (bw + 4), by, bw, 20).build());
    }

    private void build() {
        // A clone is stored so later edits on a reopened screen do not change the saved set until
        // the next Build.
        LAST.put(kind, values.clone());
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Locale.ROOT keeps a dot as the decimal point, so the commas between values are the
            // only separators. Example: 2.5 becomes "2.500".
            csv.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "%.3f", values[i]));
        }
        ClientPlayNetworking.send(new CoasterNetwork.MenuAction("element:" + kind.key + ":" + csv));
        onClose();
    }

    private static Component label(ElementKind.Param p, double v) {
        if (p.toggle()) {
            return Component.translatable("param.bradatix." + p.key(),
                    Component.translatable(v > 0.5 ? "gui.bradatix.element.on" : "gui.bradatix.element.off"));
        }
        String num;
        // Fractional steps show two decimals with a German decimal comma (2.5 becomes "2,50"), and
        // whole steps show a rounded integer. This affects display only, not the sent CSV.
        if (p.step() < 1) {
            num = String.format(Locale.GERMAN, "%.2f", v);
        } else {
            num = String.valueOf(Math.round(v));
        }
        return Component.translatable("param.bradatix." + p.key(), num);
    }

    /**
     * An inner, non-static class, so it can read and write the screen's values array directly.
     */
    private class Slider extends AbstractSliderButton {
        private final ElementKind.Param p;
        private final int idx;

        Slider(int x, int y, int w, ElementKind.Param p, int idx) {
            // Starts at the value's position between min and max. Example: min 0, max 10, value
            // 2.5 gives 0.25.
            super(x, y, w, 20, Component.empty(), (values[idx] - p.min()) / (p.max() - p.min()));
            this.p = p;
            this.idx = idx;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(ElementScreen.label(p, values[idx]));
        }

        @Override
        protected void applyValue() {
            // Maps the 0 to 1 slider position back to the parameter range, then clamps it.
            values[idx] = p.clamp(p.min() + this.value * (p.max() - p.min()));
        }

        @Override
        public boolean mouseScrolled(double mx, double my, double sx, double sy) {
            if (sy == 0) return false;
            // Each scroll notch moves one step in the scroll direction, clamped. The slider
            // position is then recomputed from the value so handle and label agree.
            values[idx] = p.clamp(values[idx] + Math.signum(sy) * p.step());
            this.value = (values[idx] - p.min()) / (p.max() - p.min());
            updateMessage();
            return true;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        // Must match the y computed in init(), so title and description sit 30 and 16 px above the
        // first row.
        int top = Math.max(40, height / 2 - (params.size() * 24 + 30) / 2);
        g.centeredText(font, title, width / 2, top - 30, 0xFFFFE070);
        g.centeredText(font, Component.translatable("element.bradatix." + kind.key + ".desc"),
                width / 2, top - 16, 0xFFB0B0B0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
