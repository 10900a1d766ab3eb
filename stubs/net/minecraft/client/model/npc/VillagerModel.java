// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.model.npc;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.util.Mth;

/** A villager: the head follows the look, and shakes while the villager is unhappy. */
public class VillagerModel extends EntityModel<VillagerRenderState> {
    private final ModelPart head;

    public VillagerModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
    }

    @Override
    public void setupAnim(VillagerRenderState state) {
        super.setupAnim(state);
        head.yRot = (float) Math.toRadians(state.yRot);
        head.xRot = (float) Math.toRadians(state.xRot);
        if (state.isUnhappy) head.zRot = 0.3f * Mth.sin(state.ageInTicks * 0.45f);
    }
}
