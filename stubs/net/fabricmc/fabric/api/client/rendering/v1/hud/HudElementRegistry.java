// Stand-in for Fabric API (not served): only what BradaTix calls, written from its callers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD's elements by id, drawn in order each frame over the world unless the HUD is hidden. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    /** Adds an element drawn after all others. @throws IllegalArgumentException for an id in use */
    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " exists already");
    }

    /** The elements in drawing order (a copy). */
    public static synchronized Map<Identifier, HudElement> elements() { return new LinkedHashMap<>(ELEMENTS); }

    @FunctionalInterface
    public interface HudElement { void render(GuiGraphicsExtractor graphics, DeltaTracker delta); }
}
