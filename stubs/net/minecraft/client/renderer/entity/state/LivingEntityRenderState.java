// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity.state;

/** A living entity's body turn, head look (yRot relative to the body, xRot) and size. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot, scale = 1;
    public boolean isBaby;
}
