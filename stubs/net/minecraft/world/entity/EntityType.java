// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.ValueInput;

/**
 * A kind of entity: how to make one, its size and category, and its id. As an
 * {@link EntityTypeTest} it passes exactly the entities of this type.
 *
 * @param <T> the entity class
 */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {

    static {
        // The vanilla types register themselves when EntityTypes is initialised.
        EntityTypes.bootstrap();
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final boolean serialize;
    private final boolean hasLootTable;
    private final ResourceKey<EntityType<?>> key;
    private final String descriptionId;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
            int clientTrackingRange, int updateInterval, boolean serialize, boolean hasLootTable,
            ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.serialize = serialize;
        this.hasLootTable = hasLootTable;
        this.key = key;
        Identifier id = key.identifier();
        this.descriptionId = "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** A new entity of this type in {@code level}, or null if this type cannot be made that way. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    /**
     * Reads an entity saved by {@link Entity#saveAsPassenger}: the {@code "id"} gives the type,
     * the rest is loaded into a new entity, and the saved passengers are loaded the same way and
     * seated on it. Nothing is added to the level; the caller adds the entity and all its
     * passengers.
     */
    public static Optional<Entity> loadEntity(ValueInput input, Level level) {
        return loadEntity(input, level, EntitySpawnReason.LOAD);
    }

    /** {@link #loadEntity(ValueInput, Level)} with a spawn reason. */
    public static Optional<Entity> loadEntity(ValueInput input, Level level, EntitySpawnReason reason) {
        Optional<EntityType<?>> type = by(input);
        if (type.isEmpty() || !type.get().canSerialize()) {
            return Optional.empty();
        }
        Entity entity = type.get().create(level, reason);
        if (entity == null) {
            return Optional.empty();
        }
        entity.load(input);
        for (ValueInput saved : input.childrenListOrEmpty("Passengers")) {
            loadEntity(saved, level, reason).ifPresent(passenger -> passenger.startRiding(entity, true, false));
        }
        return Optional.of(entity);
    }

    /** The type named by the {@code "id"} of saved entity data. */
    public static Optional<EntityType<?>> by(ValueInput input) {
        return byString(input.getStringOr("id", ""));
    }

    /** The registered type with this id. */
    public static Optional<EntityType<?>> byString(String id) {
        Identifier parsed = Identifier.tryParse(id);
        return parsed == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(parsed);
    }

    /** The id of {@code type}. */
    public static Identifier getKey(EntityType<?> type) {
        return type.key.identifier();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity != null && entity.getType() == this ? (T) entity : null;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    /** Whether entities of this type are written when the level is saved. */
    public boolean canSerialize() {
        return serialize;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    /** Makes an entity of a type in a level; usually the entity class's constructor. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Collects the properties of a new entity type. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private Float eyeHeight;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private boolean serialize = true;
        private boolean hasLootTable = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** A builder for a type that cannot be created by {@link EntityType#create} (players). */
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            this.clientTrackingRange = chunks;
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            this.updateInterval = ticks;
            return this;
        }

        public Builder<T> noLootTable() {
            this.hasLootTable = false;
            return this;
        }

        /** Entities of this type are not saved with the level. */
        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            EntityDimensions dims = eyeHeight == null ? dimensions : dimensions.withEyeHeight(eyeHeight);
            return new EntityType<>(factory, category, dims, clientTrackingRange, updateInterval,
                    serialize, hasLootTable, key);
        }
    }
}
