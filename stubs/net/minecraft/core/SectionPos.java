// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core;

/** Conversions between block coordinates and 16-block section (chunk) coordinates. */
public final class SectionPos {
    private SectionPos() {}

    /** The section holding block coordinate {@code block} (floor division by 16). */
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    /** The first block coordinate of section {@code section}. */
    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }
}
