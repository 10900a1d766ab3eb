// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/** Finds the model of a block state for a display context. */
public class BlockModelResolver {
    public BlockModelResolver(ModelManager models) {
    }

    public void update(BlockModelRenderState target, BlockState state, DisplayContext context) {
        target.state = state;
    }

    /** Where a block is shown (in a minecart, held, ...). */
    public record DisplayContext(String name) {
    }
}
