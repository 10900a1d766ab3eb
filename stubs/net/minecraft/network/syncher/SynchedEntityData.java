// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

/**
 * The values of an entity that the client sees: one item per accessor defined along the entity's
 * class chain. Each item remembers whether it changed since the client mirror last copied it.
 */
public class SynchedEntityData {

    /** Highest id handed out so far for each class that defined accessors. */
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final Entity entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(Entity entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /**
     * A new accessor for {@code clazz}: its id follows the ids of the class's earlier accessors, or,
     * for the first one, the last id of the nearest superclass that defined any.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> clazz,
            EntityDataSerializer<T> serializer) {
        int id = lastId(clazz) + 1;
        LAST_IDS.put(clazz, id);
        return serializer.createAccessor(id);
    }

    /** The last id used along the chain of {@code clazz}, -1 if none. */
    private static synchronized int lastId(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Integer last = LAST_IDS.get(c);
            if (last != null) {
                return last;
            }
        }
        return -1;
    }

    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) itemsById[accessor.id()];
        return item;
    }

    /** The current value. */
    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).getValue();
    }

    /** Sets the value; an unchanged value (by {@code equals}) leaves the item clean. */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    /** Sets the value, marking it changed even when equal if {@code force}. */
    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.getValue())) {
            item.setValue(value);
            item.setDirty(true);
            this.isDirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    /** The changed values (copied for the other side), clearing their dirty flags; empty if none. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> out = new ArrayList<>();
        if (!isDirty) {
            return out;
        }
        for (DataItem<?> item : itemsById) {
            if (item.isDirty()) {
                item.setDirty(false);
                out.add(item.value());
            }
        }
        isDirty = false;
        return out;
    }

    /** Every value (copied), in id order. */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            out.add(item.value());
        }
        return out;
    }

    /** Takes values from the other side (the client mirror), then tells the entity. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            assign(value);
        }
        entity.onSyncedDataUpdated(values);
    }

    private <T> void assign(DataValue<T> value) {
        DataItem<?> raw = itemsById[value.id()];
        if (raw.getAccessor().serializer() != value.serializer()) {
            throw new IllegalStateException("Data value " + value.id() + " of " + entity
                    + " has a different serializer than its accessor");
        }
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) raw;
        item.setValue(value.serializer().copy(value.value()));
        entity.onSyncedDataUpdated(item.getAccessor());
    }

    /** One value with its accessor, default and dirty flag. */
    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private final T initialValue;
        private T value;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        /** The value as it would be sent, copied by the serializer. */
        public DataValue<T> value() {
            return DataValue.create(accessor, value);
        }
    }

    /** A value on its way to the other side. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }
    }

    /** Collects the defaults of all accessors of an entity while it is constructed. */
    public static class Builder {
        private final Entity entity;
        private final DataItem<?>[] itemsById;

        public Builder(Entity entity) {
            this.entity = entity;
            this.itemsById = new DataItem<?>[lastId(entity.getClass()) + 1];
        }

        /** Defines the default value of {@code accessor}; each accessor exactly once. */
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id < 0 || id >= itemsById.length) {
                throw new IllegalArgumentException("Data value id " + id + " is out of range for "
                        + entity.getClass().getName() + " (0.." + (itemsById.length - 1) + ")");
            }
            if (itemsById[id] != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id);
            }
            itemsById[id] = new DataItem<>(accessor, value);
            return this;
        }

        /** The finished data; every id along the class chain must have been defined. */
        public SynchedEntityData build() {
            for (int i = 0; i < itemsById.length; i++) {
                if (itemsById[i] == null) {
                    throw new IllegalStateException("Entity " + entity.getClass().getName()
                            + " has not defined synched data value " + i);
                }
            }
            return new SynchedEntityData(entity, itemsById);
        }
    }
}
