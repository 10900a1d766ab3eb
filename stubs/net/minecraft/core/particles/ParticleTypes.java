// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The vanilla particle types BradaTix uses, registered under their vanilla ids. */
public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * These types carry no codec or stream codec here, unlike the game's ParticleType, which must
     * supply both so that particle options can be encoded and sent.
     */
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>(false) {});
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke", true);
    public static final SimpleParticleType CLOUD = simple("cloud", false);
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark", true);
    public static final SimpleParticleType END_ROD = simple("end_rod", false);
    public static final SimpleParticleType FALLING_WATER = simple("falling_water", false);
    public static final SimpleParticleType FIREWORK = simple("firework", false);
    public static final SimpleParticleType FLAME = simple("flame", false);
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager", false);
    public static final SimpleParticleType LARGE_SMOKE = simple("large_smoke", false);
    public static final SimpleParticleType LAVA = simple("lava", false);
    public static final SimpleParticleType SPLASH = simple("splash", false);

    private static SimpleParticleType simple(String name, boolean overrideLimiter) {
        return register(name, new SimpleParticleType(overrideLimiter));
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
