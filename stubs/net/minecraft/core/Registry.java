// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Values registered under ids, in registration order; each also has a numeric id (its position
 * in that order). The usual implementation is {@link MappedRegistry}.
 */
public interface Registry<T> extends Iterable<T> {
    /** The id of the registry of registries; registry keys belong to it. */
    Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

    /** The key of this registry. */
    ResourceKey<? extends Registry<T>> key();

    /**
     * Adds an entry.
     *
     * @throws IllegalStateException if the key or the value is registered already, or the
     *                               registry is frozen
     */
    Holder.Reference<T> add(ResourceKey<T> key, T value);

    /** The value with this id, or null (or the default entry of a registry that has one). */
    T getValue(Identifier id);

    /** The value with this id, empty if there is none. */
    Optional<T> getOptional(Identifier id);

    /** The id of a registered value, or null if it is not registered. */
    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    /** The ids, in registration order. */
    Set<Identifier> keySet();

    /** The values, in registration order. */
    Stream<T> stream();

    int size();

    /** The entry with that key. */
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** The entry with that id. */
    Optional<Holder.Reference<T>> get(Identifier id);

    /**
     * The entry with that key.
     *
     * @throws IllegalStateException if there is none
     */
    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing registry entry " + key));
    }

    /** Registers {@code value} under {@code key} and returns it. */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.add(key, value);
        return value;
    }

    /** Registers {@code value} under {@code id} in {@code registry} and returns it. */
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    /** Registers {@code value} under {@code id} and returns its entry. */
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.add(ResourceKey.create(registry.key(), id), value);
    }
}
