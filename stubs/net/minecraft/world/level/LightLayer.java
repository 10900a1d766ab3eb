// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level;

/** Sky light or block light. */
public enum LightLayer {
    SKY, BLOCK
}
