// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.material;

/** The fluid in a block. */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return false;
    }

    public int getAmount() {
        return isEmpty() ? 0 : 8;
    }

    @Override
    public String toString() {
        return "FluidState{" + type + "}";
    }
}
