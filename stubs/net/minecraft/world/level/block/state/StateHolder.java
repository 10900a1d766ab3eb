// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * One combination of property values of an owner (a block). Every combination is built once by
 * {@link StateDefinition}; {@link #setValue} looks up the pre-built neighbour, so an unchanged
 * value returns this very instance.
 *
 * @param <O> the owner type
 * @param <S> the state type itself
 */
public abstract class StateHolder<O, S extends StateHolder<O, S>> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private StateDefinition<O, S> definition;
    private int index;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /** Called once by the definition that built this state. */
    void attach(StateDefinition<O, S> definition, int index) {
        this.definition = definition;
        this.index = index;
    }

    /**
     * The value of {@code property}.
     *
     * @throws IllegalArgumentException if this state has no such property
     */
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(v);
    }

    /**
     * The state that differs from this one only in {@code property} = {@code value}; this same
     * instance when the value is unchanged.
     *
     * @throws IllegalArgumentException if this state has no such property or the value is not allowed
     */
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (current.equals(value)) return self();
        int to = property.getInternalIndex(value);
        if (to < 0) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                    + ", it is not an allowed value");
        }
        @SuppressWarnings("unchecked")
        int from = property.getInternalIndex((T) current);
        return definition.neighbour(index, property, from, to);
    }

    /** The state with the next possible value of {@code property} (wrapping around). */
    public <T extends Comparable<T>> S cycle(Property<T> property) {
        java.util.List<T> possible = property.getPossibleValues();
        int i = possible.indexOf(getValue(property));
        return setValue(property, possible.get((i + 1) % possible.size()));
    }

    /** Property values in name order (unmodifiable). */
    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    @Override
    public String toString() {
        String s = String.valueOf(owner);
        if (values.isEmpty()) return s;
        return s + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + valueName(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
