// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.material;

/** The fluid in a block. */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    @Override
    public String toString() {
        return "FluidState{" + type + "}";
    }
}
