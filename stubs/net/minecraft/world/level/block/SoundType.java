// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes when broken, stepped on, placed, hit and fallen on. */
public class SoundType {
    public static final SoundType STONE = of("stone", 1.0f, 1.0f);
    public static final SoundType WOOD = of("wood", 1.0f, 1.0f);
    public static final SoundType GRAVEL = of("gravel", 1.0f, 1.0f);
    public static final SoundType GRASS = of("grass", 1.0f, 1.0f);
    public static final SoundType METAL = of("metal", 1.0f, 1.5f);
    public static final SoundType GLASS = of("glass", 1.0f, 1.0f);
    public static final SoundType WOOL = of("wool", 1.0f, 1.0f);
    public static final SoundType COPPER = of("copper", 1.0f, 1.0f);

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** The {@code minecraft:block.<material>.<action>} events of one material. */
    private static SoundType of(String material, float volume, float pitch) {
        return new SoundType(volume, pitch, event(material, "break"), event(material, "step"), event(material, "place"),
                event(material, "hit"), event(material, "fall"));
    }

    /** The registered event with that id if there is one, else a new variable-range event. */
    private static SoundEvent event(String material, String action) {
        Identifier id = Identifier.withDefaultNamespace("block." + material + "." + action);
        return BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }
}
