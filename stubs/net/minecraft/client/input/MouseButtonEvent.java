// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.input;

/** A mouse button pressed or released at a GUI position; button 0 is the left one. */
public record MouseButtonEvent(double x, double y, int button) {
}
