// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/**
 * A handle on a value: a registry entry ({@link Reference}, which knows its key).
 */
public interface Holder<T> {
    T value();

    /** The registry key of the entry. */
    Optional<ResourceKey<T>> unwrapKey();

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
