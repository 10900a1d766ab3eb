// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** One texture's rectangle in an atlas; getU/getV map 0..1 within it to atlas uv. */
public record TextureAtlasSprite(Identifier name, float u0, float v0, float u1, float v1) {
    public float getU(float f) {
        return u0 + (u1 - u0) * f;
    }

    public float getV(float f) {
        return v0 + (v1 - v0) * f;
    }
}
