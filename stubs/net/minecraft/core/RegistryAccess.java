// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * Finds registries by their key. The stand-in has only the built-in registries, so
 * {@link #builtIn()} is the access every level hands out.
 */
public interface RegistryAccess {
    /** The registry with that key, empty if there is none. */
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    /**
     * The registry with that key.
     *
     * @throws IllegalStateException if there is none
     */
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key.identifier()));
    }

    /** Access to the registries of {@link BuiltInRegistries}. */
    static RegistryAccess builtIn() {
        return BuiltInRegistries.ACCESS;
    }
}
