// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world;

/** The hand an action uses. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
