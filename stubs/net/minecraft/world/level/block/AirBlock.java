// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Air: no shape, replaced by any placement. Made with {@code Properties.air()}. */
public class AirBlock extends Block {
    public AirBlock(BlockBehaviour.Properties properties) {
        super(properties.air());
    }
}
