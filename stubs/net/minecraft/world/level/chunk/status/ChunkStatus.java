// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated; the stand-in's chunks are always complete. */
public enum ChunkStatus { EMPTY, FULL }
