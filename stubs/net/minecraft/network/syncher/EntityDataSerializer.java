// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

/**
 * How one kind of synched entity value is handled. The stand-in never sends entity data over a
 * wire: the client mirror copies values in the same process, so a serializer only says how to
 * copy a value safely to the other side.
 *
 * @param <T> the value type
 */
public interface EntityDataSerializer<T> {

    /** A copy of {@code value} that the other side may keep; immutable values come back as they are. */
    T copy(T value);

    /** An accessor with this serializer and the given id. */
    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    /** A serializer for immutable values: copying returns the value itself. */
    static <T> EntityDataSerializer<T> forValueType() {
        return value -> value;
    }

    /** A serializer that copies values with {@code copier} (null stays null). */
    static <T> EntityDataSerializer<T> copying(UnaryOperator<T> copier) {
        return value -> value == null ? null : copier.apply(value);
    }
}
