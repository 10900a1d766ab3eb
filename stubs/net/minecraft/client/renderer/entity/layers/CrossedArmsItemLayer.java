// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HoldingEntityRenderState;

/** The held item, shown in front of crossed arms. */
public class CrossedArmsItemLayer<S extends HoldingEntityRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {
    public CrossedArmsItemLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        if (state.heldItem == null) return;
        poseStack.pushPose();
        poseStack.translate(0, 0.4f, -0.4f);
        collector.submitItem(poseStack, state.heldItem);
        poseStack.popPose();
    }
}
