// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/** A block or skull worn on the head. Stand-in mobs wear nothing on their heads, so it submits nothing. */
public class CustomHeadLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {
    public CustomHeadLayer(RenderLayerParent<S, M> parent, EntityModelSet models, PlayerSkinRenderCache skins,
            Transforms transforms) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
    }

    /** Where a worn head item sits on this kind of head. */
    public record Transforms(float yOffset, float scale) {
    }
}
