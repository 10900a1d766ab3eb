// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core;

/** Conversions between block coordinates and 16-block section (chunk) coordinates. */
public final class SectionPos {
    private SectionPos() {}

    /** The section holding block coordinate {@code block} (floor division by 16). */
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    /** The section holding block coordinate {@code block}. */
    public static int blockToSectionCoord(double block) {
        return blockToSectionCoord((int) Math.floor(block));
    }

    /** The first block coordinate of section {@code section}. */
    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    /** Block coordinate {@code offset} (0..15) inside section {@code section}. */
    public static int sectionToBlockCoord(int section, int offset) {
        return (section << 4) + offset;
    }
}
