// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** A model of parts posed from a render state before it is drawn. */
public abstract class EntityModel<S extends EntityRenderState> {
    private final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    /** Puts every part back to its rest pose; subclasses pose them from the state. */
    public void setupAnim(S state) {
        root.resetPose();
    }
}
