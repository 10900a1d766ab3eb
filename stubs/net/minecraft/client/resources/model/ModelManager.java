// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** The baked models; a block's model is its state drawn with the texture named like the block. */
public class ModelManager {
    private final BlockStateModelSet blockStates = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStates;
    }

    /** Block state models. */
    public static class BlockStateModelSet {
        /** The texture of the block's breaking particles: block/&lt;block path&gt; in the blocks atlas. */
        public Material getParticleMaterial(BlockState state) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            return new Material(AtlasManager.BLOCKS.getSprite(id.withPath("block/" + id.getPath())));
        }
    }

    /** A texture in an atlas. */
    public record Material(TextureAtlasSprite sprite) {
    }
}
