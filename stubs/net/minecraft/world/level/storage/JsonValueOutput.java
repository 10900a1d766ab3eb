// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A {@link ValueOutput} writing into a gson {@link JsonObject}; codecs encode through {@link JsonOps}. */
public class JsonValueOutput implements ValueOutput {
    private static final Logger LOGGER = LoggerFactory.getLogger("JsonValueOutput");

    private final JsonObject json;

    public JsonValueOutput(JsonObject json) {
        this.json = json;
    }

    /** A writer into a new, empty object. */
    public JsonValueOutput() {
        this(new JsonObject());
    }

    /** The object written so far (live). */
    public JsonObject json() {
        return json;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        json.addProperty(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        json.addProperty(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        json.addProperty(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        json.addProperty(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        json.addProperty(key, value);
    }

    @Override
    public void putString(String key, String value) {
        json.addProperty(key, value);
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // A value the codec cannot encode is only logged here and nothing is written, so the key
        // keeps any earlier value; Minecraft's own output reports the failure to its problem
        // reporter.
        DataResult<JsonElement> result = codec.encodeStart(JsonOps.INSTANCE, value);
        if (result.isError()) {
            LOGGER.error("Failed to store '{}': {}", key, result.errorMessage().orElse("?"));
            return;
        }
        json.add(key, result.getOrThrow());
    }

    @Override
    public ValueOutput child(String key) {
        JsonObject child = new JsonObject();
        json.add(key, child);
        return new JsonValueOutput(child);
    }

    @Override
    public ValueOutputList childrenList(String key) {
        JsonArray array = new JsonArray();
        json.add(key, array);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                JsonObject child = new JsonObject();
                array.add(child);
                return new JsonValueOutput(child);
            }

            @Override
            public void discardLast() {
                if (!array.isEmpty()) array.remove(array.size() - 1);
            }

            @Override
            public boolean isEmpty() {
                return array.isEmpty();
            }
        };
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        JsonArray array = new JsonArray();
        json.add(key, array);
        return new TypedOutputList<>() {
            @Override
            public void add(T value) {
                DataResult<JsonElement> result = codec.encodeStart(JsonOps.INSTANCE, value);
                if (result.isError()) {
                    LOGGER.error("Failed to store an element of '{}': {}", key, result.errorMessage().orElse("?"));
                    return;
                }
                array.add(result.getOrThrow());
            }
        };
    }

    @Override
    public void discard(String key) {
        json.remove(key);
    }
}
