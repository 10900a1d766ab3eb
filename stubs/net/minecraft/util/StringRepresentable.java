// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.util;

/** A value with a stable lower-case name used when it is saved (for example a block-state property value). */
public interface StringRepresentable {
    String getSerializedName();
}
