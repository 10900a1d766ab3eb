// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core.particles;

/** What to spawn: a particle type plus its settings (colour, size, ...). */
public interface ParticleOptions {
    ParticleType<?> getType();
}
