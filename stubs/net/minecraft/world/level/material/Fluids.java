// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.material;

/** The fluid types. */
public final class Fluids {
    private Fluids() {}

    /** No fluid: what every block of the stand-in holds. */
    public static final Fluid EMPTY = new Fluid("empty");
}
