// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.util;

/**
 * A light level pair, each 0..15.
 *
 * @param block light from blocks
 * @param sky   light from the sky
 */
public record Brightness(int block, int sky) {
    public Brightness {
        if (block < 0 || block > 15) throw new IllegalArgumentException("Block light out of 0..15: " + block);
        if (sky < 0 || sky > 15) throw new IllegalArgumentException("Sky light out of 0..15: " + sky);
    }
}
