// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A texture made of many sprites laid out on a grid of GRID x GRID cells (each sprite inset by 1/8 of a cell), a cell given to each
 * sprite name on first request (nothing is loaded, so every name exists).
 */
public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    static final int GRID = 64;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final List<TextureAtlasSprite> cells = new ArrayList<>();

    public synchronized TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, n -> {
            int i = cells.size() % (GRID * GRID);
            float s = 1f / GRID, u = (i % GRID + 0.125f) * s, v = (i / GRID + 0.125f) * s;
            TextureAtlasSprite sp = new TextureAtlasSprite(n, u, v, u + 0.75f * s, v + 0.75f * s);
            cells.add(sp);
            return sp;
        });
    }

    /** The sprite whose cell holds the atlas point (u, v), or null. */
    public synchronized TextureAtlasSprite spriteAt(float u, float v) {
        int i = Math.min(GRID - 1, (int) (v * GRID)) * GRID + Math.min(GRID - 1, (int) (u * GRID));
        return i >= 0 && i < cells.size() ? cells.get(i) : null;
    }
}
