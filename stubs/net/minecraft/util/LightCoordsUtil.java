// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.util;

/** Block and sky light (0..15 each) packed into one int. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xF;
    }
}
