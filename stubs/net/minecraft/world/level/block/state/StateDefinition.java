// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * All states of one owner: every combination of its properties' values, built once. Properties
 * are kept in name order; the state list enumerates the combinations with the last property
 * changing fastest, so {@link #any()} (the first) has every property at its first value.
 *
 * @param <O> the owner type
 * @param <S> the state type
 */
public final class StateDefinition<O, S extends StateHolder<O, S>> {
    private static final Pattern NAME = Pattern.compile("^[a-z0-9_]+$");

    private final O owner;
    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName;
    private final int[] strides;
    private final List<S> states;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        Map<String, Property<?>> names = new LinkedHashMap<>();
        for (Property<?> p : this.properties) names.put(p.getName(), p);
        this.byName = Collections.unmodifiableMap(names);

        int n = this.properties.size();
        this.strides = new int[n];
        int total = 1;
        for (int i = n - 1; i >= 0; i--) {
            strides[i] = total;
            total *= this.properties.get(i).getPossibleValues().size();
        }
        List<S> built = new ArrayList<>(total);
        for (int idx = 0; idx < total; idx++) {
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                Property<?> p = this.properties.get(i);
                List<?> possible = p.getPossibleValues();
                values.put(p, (Comparable<?>) possible.get((idx / strides[i]) % possible.size()));
            }
            S state = factory.create(owner, Collections.unmodifiableMap(values));
            state.attach(this, idx);
            built.add(state);
        }
        this.states = Collections.unmodifiableList(built);
    }

    /** The state at {@code index} with one property moved from value index {@code from} to {@code to}. */
    S neighbour(int index, Property<?> property, int from, int to) {
        int i = properties.indexOf(property);
        return states.get(index + (to - from) * strides[i]);
    }

    /** Every state, in enumeration order. */
    public List<S> getPossibleStates() {
        return states;
    }

    /** The first state: every property at its first possible value. */
    public S any() {
        return states.get(0);
    }

    /** The property with that name, or null. */
    public Property<?> getProperty(String name) {
        return byName.get(name);
    }

    @Override
    public String toString() {
        return "StateDefinition{" + owner + ", " + byName.keySet() + "}";
    }

    /** Creates the state object for one combination of values. */
    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    /** Collects the properties of an owner, then builds its definition. */
    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Adds properties.
         *
         * @throws IllegalArgumentException for a bad or duplicate name, or a property with fewer than two values
         */
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (!NAME.matcher(p.getName()).matches()) {
                    throw new IllegalArgumentException(owner + " has invalidly named property: " + p.getName());
                }
                if (p.getPossibleValues().size() <= 1) {
                    throw new IllegalArgumentException(owner + " attempted use property " + p.getName()
                            + " with <= 1 possible values");
                }
                if (properties.containsKey(p.getName())) {
                    throw new IllegalArgumentException(owner + " has duplicate property: " + p.getName());
                }
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Property<?>> sorted = new ArrayList<>(properties.values());
            sorted.sort(Comparator.comparing(Property::getName));
            return new StateDefinition<>(owner, sorted, factory);
        }
    }
}
