// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;

/** An off-screen render target. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, GpuTexture.Format format, GpuTexture depth) {
        super(label, width, height, format);
    }
}
