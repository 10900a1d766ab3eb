// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

/** The camera of the frame being drawn. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Frustum cullFrustum;
}
