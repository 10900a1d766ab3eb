// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.renderpearl.api.textures;

/** A view of a texture, as shaders sample it. */
public record GpuTextureView(GpuTexture texture) {
}
