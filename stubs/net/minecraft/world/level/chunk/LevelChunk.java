// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.chunk;

/** A 16-block-wide column of the level, in sections of 16 blocks height from the bottom up. */
public class LevelChunk {
    private final LevelChunkSection[] sections;
    private final int minSection;

    public LevelChunk(LevelChunkSection[] sections, int minSection) {
        this.sections = sections;
        this.minSection = minSection;
    }

    public LevelChunkSection[] getSections() { return sections; }

    /** The section y (block y / 16) of the section at that index. */
    public int getSectionYFromSectionIndex(int index) { return minSection + index; }
}
