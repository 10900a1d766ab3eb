// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

/** A {@link ValueInput} reading a gson {@link JsonObject}; codecs decode through {@link JsonOps}. */
public class JsonValueInput implements ValueInput {
    private final JsonObject json;

    public JsonValueInput(JsonObject json) {
        this.json = json;
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        JsonElement value = json.get(key);
        if (value == null) return Optional.empty();
        // A value the codec cannot decode gives empty here, and its error is dropped; Minecraft's
        // own input reports such a failure to the problem reporter it was made with.
        DataResult<T> result = codec.parse(JsonOps.INSTANCE, value);
        return result.result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonObject() ? Optional.of(new JsonValueInput(value.getAsJsonObject()))
                : Optional.empty();
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonArray()) return Optional.empty();
        List<ValueInput> children = new ArrayList<>();
        for (JsonElement e : value.getAsJsonArray()) {
            if (e.isJsonObject()) children.add(new JsonValueInput(e.getAsJsonObject()));
        }
        return Optional.of(new ChildList(List.copyOf(children)));
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> new ChildList(List.of()));
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonArray()) return Optional.empty();
        List<T> items = new ArrayList<>();
        for (JsonElement e : value.getAsJsonArray()) {
            codec.parse(JsonOps.INSTANCE, e).result().ifPresent(items::add);
        }
        return Optional.of(new TypedList<>(List.copyOf(items)));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> new TypedList<>(List.of()));
    }

    /** The primitive under key, or null. */
    private JsonPrimitive primitive(String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
    }

    /** The number under key (also from a numeric string such as "Infinity"), or null. */
    private Double number(String key) {
        JsonPrimitive p = primitive(key);
        if (p == null) return null;
        if (p.isNumber()) return p.getAsDouble();
        if (p.isBoolean()) return p.getAsBoolean() ? 1.0 : 0.0;
        try {
            return Double.parseDouble(p.getAsString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        JsonPrimitive p = primitive(key);
        if (p == null) return defaultValue;
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        return defaultValue;
    }

    @Override
    public Optional<Integer> getInt(String key) {
        JsonPrimitive p = primitive(key);
        return p != null && p.isNumber() ? Optional.of(p.getAsInt()) : Optional.empty();
    }

    @Override
    public int getIntOr(String key, int defaultValue) {
        return getInt(key).orElse(defaultValue);
    }

    @Override
    public Optional<Long> getLong(String key) {
        JsonPrimitive p = primitive(key);
        return p != null && p.isNumber() ? Optional.of(p.getAsLong()) : Optional.empty();
    }

    @Override
    public long getLongOr(String key, long defaultValue) {
        return getLong(key).orElse(defaultValue);
    }

    @Override
    public float getFloatOr(String key, float defaultValue) {
        // A numeric string such as "Infinity" under the key still gives a number here, through
        // number(), and getDoubleOr does the same. Minecraft's own numeric getters read only
        // numeric tags, so a string gives the default there.
        Double d = number(key);
        return d == null ? defaultValue : d.floatValue();
    }

    @Override
    public double getDoubleOr(String key, double defaultValue) {
        Double d = number(key);
        return d == null ? defaultValue : d;
    }

    @Override
    public Optional<String> getString(String key) {
        JsonPrimitive p = primitive(key);
        return p != null && p.isString() ? Optional.of(p.getAsString()) : Optional.empty();
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return getString(key).orElse(defaultValue);
    }

    /** An unmodifiable list of nested inputs. */
    private record ChildList(List<ValueInput> items) implements ValueInputList {
        @Override
        public Iterator<ValueInput> iterator() {
            return items.iterator();
        }
    }

    /** An unmodifiable list of decoded values. */
    private record TypedList<E>(List<E> items) implements TypedInputList<E> {
        @Override
        public Iterator<E> iterator() {
            return items.iterator();
        }
    }
}
