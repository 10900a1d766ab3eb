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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A registry in memory: entries by id, by key, by value (identity) and by numeric id. A registry
 * made with a default id answers lookups of unknown ids and numeric ids with that entry (once it
 * is registered), as the block and item registries do with air; {@code getOptional} and
 * {@code get} stay strict. {@link #freeze()} stops further registration.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> numericByValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumericId = new ArrayList<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose unknown lookups fall back to the entry {@code defaultId}. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** The id of the default entry, or null. */
    public Identifier getDefaultKey() {
        return defaultId;
    }

    @Override
    public synchronized Holder.Reference<T> add(ResourceKey<T> entryKey, T value) {
        if (frozen) throw new IllegalStateException("Registry " + key.identifier() + " is frozen; cannot add " + entryKey.identifier());
        if (!entryKey.registry().equals(key.identifier())) {
            throw new IllegalStateException("Key " + entryKey + " does not belong to registry " + key.identifier());
        }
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

    /** Stops registration; later {@link #add} calls throw. */
    public synchronized void freeze() {
        frozen = true;
    }

    public synchronized boolean isFrozen() {
        return frozen;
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
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null || !entryKey.registry().equals(key.identifier()) ? fallback() : getValue(entryKey.identifier());
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> entryKey) {
        return get(entryKey).map(Holder.Reference::value);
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
    public int getId(T value) {
        Integer id = numericByValue.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byNumericId.size() ? byNumericId.get(id).value() : fallback();
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return get(entryKey).isPresent();
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return byNumericId.stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byNumericId) out.add(Map.entry(ref.key(), ref.value()));
        return Collections.unmodifiableSet(out);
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
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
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
