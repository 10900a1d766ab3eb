// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** A renderer that carries layers over its model. */
public interface RenderLayerParent<S extends EntityRenderState, M extends EntityModel<? super S>> {
}
