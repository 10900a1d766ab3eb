// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A level's chunks, by chunk coordinates. */
@FunctionalInterface
public interface ChunkSource {
    /** The chunk if it is loaded and at least {@code status}, else null (with {@code load} false). */
    LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load);
}
