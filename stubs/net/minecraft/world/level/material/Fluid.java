// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.material;

/** A fluid type. The flat stand-in world has none but the empty fluid. */
public class Fluid {
    private final String name;
    private final FluidState defaultState;

    protected Fluid(String name) {
        this.name = name;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isEmpty() {
        return this == Fluids.EMPTY;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
