// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** Something frames are drawn into: a colour texture of a size. */
public class RenderTarget {
    public int width, height;
    protected GpuTexture color;

    public RenderTarget(String label, int width, int height, GpuTexture.Format format) {
        this.width = width;
        this.height = height;
        this.color = new GpuTexture(label, format, width, height);
    }

    /** Null once the buffers are destroyed. */
    public GpuTexture getColorTexture() { return color; }

    public GpuTextureView getColorTextureView() { return color == null ? null : new GpuTextureView(color); }

    public void destroyBuffers() { color = null; }

    /** Copies the other target's colour (same size required). */
    public void copyColorFrom(RenderTarget from) {
        if (color == null || from.color == null) throw new IllegalStateException("Render target has no buffers");
        if (from.width != width || from.height != height) throw new IllegalArgumentException("Render targets differ in size");
    }
}
