// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A handle on a value: either a registry entry ({@link Reference}, which knows its key) or a
 * plain value ({@link #direct}, without a key).
 */
public interface Holder<T> {
    T value();

    /** The registry key of the entry; empty for a direct holder. */
    Optional<ResourceKey<T>> unwrapKey();

    /** Whether this is the registry entry with that key. */
    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    /** Whether this is a registry entry with that id. */
    default boolean is(Identifier id) {
        return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false);
    }

    /** A holder of a value that is not (or need not be) registered. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A value without a registry key. */
    record Direct<T>(T value) implements Holder<T> {
        public Direct {
            Objects.requireNonNull(value, "value");
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A registered entry: its key and its value. Registries hand out one reference per entry. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = Objects.requireNonNull(key, "key");
            this.value = Objects.requireNonNull(value, "value");
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
