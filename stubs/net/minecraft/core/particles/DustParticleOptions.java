// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core.particles;

/**
 * A coloured dust particle.
 *
 * @param color 0xRRGGBB
 * @param scale size factor, kept within 0.01..4
 */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    public DustParticleOptions {
        color &= 0xFFFFFF;
        scale = Math.max(0.01f, Math.min(4.0f, scale));
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
