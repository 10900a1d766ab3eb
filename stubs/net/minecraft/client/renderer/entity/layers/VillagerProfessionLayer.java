// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * The clothes: the villager type's outfit, then (adults with a profession) the profession's, each
 * drawn with this layer's own model from textures/entity/&lt;path&gt;/type|profession/&lt;id&gt;.png.
 */
public class VillagerProfessionLayer<S extends VillagerRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {
    private final String path;
    private final M model, babyModel;

    /**
     * The resource manager is ignored in this stub, unlike Minecraft, which reads each texture's
     * hat metadata from it.
     */
    public VillagerProfessionLayer(RenderLayerParent<S, M> parent, ResourceManager resources, String path, M model,
            M babyModel) {
        super(parent);
        this.path = path;
        this.model = model;
        this.babyModel = babyModel;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        if (state.villagerData == null) return;
        M m = state.isBaby ? babyModel : model;
        collector.submitModel(m, state, poseStack, RenderTypes.entityCutoutNoCull(texture("type", state.villagerData.type())),
                light, OverlayTexture.NO_OVERLAY);
        Identifier prof = state.villagerData.profession().unwrapKey().orElseThrow().identifier();
        // Only type and profession outfits are drawn here, unlike Minecraft, which also draws a
        // profession-level badge on adults.
        if (!state.isBaby && !prof.equals(VillagerProfession.NONE.identifier()))
            collector.submitModel(m, state, poseStack, RenderTypes.entityCutoutNoCull(texture("profession", state.villagerData.profession())),
                    light, OverlayTexture.NO_OVERLAY);
    }

    private Identifier texture(String kind, Holder<?> holder) {
        Identifier id = holder.unwrapKey().orElseThrow().identifier();
        return id.withPath("textures/entity/" + path + "/" + kind + "/" + id.getPath() + ".png");
    }
}
