// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * A named block-state property with a fixed, ordered list of possible values. Properties are
 * compared by identity: two properties are the same only when they are the same object, so
 * shared constants (such as {@link BlockStateProperties#POWERED}) are how blocks share a property.
 *
 * @param <T> the value type
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** The name under which the value is saved ({@code Properties: {name: value}}). */
    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** All values, in the order states are enumerated; the first is the value of {@code any()}. */
    public abstract List<T> getPossibleValues();

    /** The saved name of a value. */
    public abstract String getName(T value);

    /** The value with that saved name, empty if there is none. */
    public abstract Optional<T> getValue(String name);

    /** Index of {@code value} in {@link #getPossibleValues()}, or -1. */
    public int getInternalIndex(T value) {
        return getPossibleValues().indexOf(value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
