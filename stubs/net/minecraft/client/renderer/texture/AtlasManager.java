// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.texture;

import java.util.Map;

import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/** The game's atlases by atlas id (the stand-in has the blocks atlas). */
public class AtlasManager {
    /** Shared by every AtlasManager, so sprites keep their cells for the whole run. */
    public static final TextureAtlas BLOCKS = new TextureAtlas();
    private static final Map<Identifier, TextureAtlas> ATLASES = Map.of(AtlasIds.BLOCKS, BLOCKS);

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas a = ATLASES.get(id);
        if (a == null) throw new IllegalArgumentException("No atlas " + id);
        return a;
    }
}
