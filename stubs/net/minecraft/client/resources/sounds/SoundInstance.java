// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound the sound manager plays: which event, where, how loud and how high. */
public interface SoundInstance {
    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    Identifier getIdentifier();

    SoundSource getSource();

    boolean isLooping();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    /** Whether it starts even at volume 0. */
    default boolean canStartSilent() { return false; }
}
