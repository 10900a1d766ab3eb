// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A registry in memory: entries by id, by key, by value (identity) and by numeric id. A registry
 * made with a default id answers lookups of unknown ids with that entry (once it is registered),
 * as the block and item registries do with air; {@code getOptional} and {@code get} stay strict.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> numericByValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumericId = new ArrayList<>();
    /**
     * Nothing in this stub ever sets frozen, so add never fails for that reason, whereas the
     * game's registry has a freeze step after which any addition throws.
     */
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose unknown lookups fall back to the entry {@code defaultId}. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        // Here a plain MappedRegistry can carry a default entry, while in the game that fallback
        // belongs to a separate DefaultedMappedRegistry and a plain registry's getValue gives null
        // for an unknown id.
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> add(ResourceKey<T> entryKey, T value) {
        if (frozen) throw new IllegalStateException("Registry " + key.identifier() + " is frozen; cannot add " + entryKey.identifier());
        if (!entryKey.registry().equals(key.identifier())) {
            throw new IllegalStateException("Key " + entryKey + " does not belong to registry " + key.identifier());
        }
        // A null value throws IllegalStateException in this stub, where the game's registry
        // rejects it with a NullPointerException from a non-null check.
        if (value == null) throw new IllegalStateException("Null value for " + entryKey);
        if (byId.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Duplicate registration of " + entryKey.identifier() + " in " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice in " + key.identifier() + ": "
                    + byValue.get(value).key().identifier() + " and " + entryKey.identifier());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        numericByValue.put(value, byNumericId.size());
        byNumericId.add(ref);
        return ref;
    }

    private T fallback() {
        if (defaultId == null) return null;
        Holder.Reference<T> ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null ? ref.value() : fallback();
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public Stream<T> stream() {
        return List.copyOf(byNumericId).stream().map(Holder.Reference::value);
    }

    @Override
    public int size() {
        return byNumericId.size();
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        if (entryKey == null || !entryKey.registry().equals(key.identifier())) return Optional.empty();
        return get(entryKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + ", " + size() + " entries]";
    }
}
