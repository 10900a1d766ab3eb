// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core.particles;

/**
 * A kind of particle. {@code overrideLimiter} marks types that show even when the client limits
 * particles.
 *
 * @param <T> the options that come with a particle of this type
 */
public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }
}
