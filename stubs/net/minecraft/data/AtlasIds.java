// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

/** Ids of the texture atlases. */
public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");

    private AtlasIds() {
    }
}
