// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package com.mojang.renderpearl.api.textures;

/** A texture on the (absent) graphics card: label, format and size. */
public record GpuTexture(String label, Format getFormat, int width, int height) {
    public enum Format { RGBA8, DEPTH32 }
}
