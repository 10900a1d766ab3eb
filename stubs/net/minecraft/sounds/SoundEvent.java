// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * A sound by id. A variable-range event is heard farther the louder it plays (16 blocks at volume
 * 1, 16 × volume above that); a fixed-range one always as far as its range.
 *
 * @param location   the sound id, for example {@code minecraft:block.lever.click}
 * @param fixedRange the hearing range in blocks, or empty for variable range
 */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }
}
