// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;

/** The villager's renderer constants. */
public final class VillagerRenderer {
    public static final CustomHeadLayer.Transforms CUSTOM_HEAD_TRANSFORMS = new CustomHeadLayer.Transforms(-0.1f, 1f);

    private VillagerRenderer() {
    }
}
