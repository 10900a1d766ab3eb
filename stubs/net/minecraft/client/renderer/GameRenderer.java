// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;

import net.minecraft.client.Camera;

/** The frame's camera and the window's render target (854x480). */
public class GameRenderer {
    public static final int WIDTH = 854, HEIGHT = 480;
    private final Camera camera = new Camera();
    private final RenderTarget mainTarget = new RenderTarget("Main", WIDTH, HEIGHT, GpuTexture.Format.RGBA8);

    public Camera getMainCamera() { return camera; }

    public RenderTarget mainRenderTarget() { return mainTarget; }
}
