// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** A living entity that shows the item in its main hand (null: none). */
public class HoldingEntityRenderState extends LivingEntityRenderState {
    public Identifier heldItem;

    public static void extractHoldingEntityRenderState(LivingEntity entity, HoldingEntityRenderState state,
            ItemModelResolver resolver) {
        state.heldItem = resolver.modelOf(entity.getMainHandItem());
    }
}
