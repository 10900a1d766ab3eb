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
}
