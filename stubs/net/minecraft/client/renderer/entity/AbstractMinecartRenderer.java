// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.block.BlockModelResolver;

/** Minecarts show a block model inside. */
public abstract class AbstractMinecartRenderer {
    public static final BlockModelResolver.DisplayContext BLOCK_DISPLAY_CONTEXT = new BlockModelResolver.DisplayContext("minecart");
}
