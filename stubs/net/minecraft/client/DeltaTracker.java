// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client;

/** How far the frame is between two game ticks. */
public interface DeltaTracker {
    /** Frames drawn right after a tick: the entities stand where the tick left them. */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
