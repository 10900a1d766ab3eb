// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core;

/** A point in the world with double coordinates. */
public interface Position {
    double x();

    double y();

    double z();
}
