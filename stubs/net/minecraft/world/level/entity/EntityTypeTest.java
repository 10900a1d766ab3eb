// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.entity;

/**
 * A filter for entity queries that also casts: {@code tryCast} gives the entity as {@code T} when
 * it passes, else null. Every {@code EntityType} is one (exact type match).
 *
 * @param <B> the base type the query runs over
 * @param <T> the type of the entities that pass
 */
public interface EntityTypeTest<B, T extends B> {

    /** {@code entity} as {@code T} if it passes, else null. */
    T tryCast(B entity);

    /** The base class of the query. */
    Class<? extends B> getBaseClass();

    /** Passes every instance of {@code clazz} (subclasses included). */
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) {
                return clazz.isInstance(entity) ? clazz.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return clazz;
            }
        };
    }

    /** Passes only instances whose class is exactly {@code clazz}. */
    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) {
                return entity != null && entity.getClass() == clazz ? clazz.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return clazz;
            }
        };
    }
}
