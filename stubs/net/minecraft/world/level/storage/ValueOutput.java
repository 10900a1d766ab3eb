// Stand-in for Minecraft (not served): only what BradaTix calls, written from its callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/**
 * Where an object writes its saved fields: named values, values through a codec, nested children
 * and lists. A value the codec cannot encode is left out (and logged), as the game does.
 */
public interface ValueOutput {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    /** Writes {@code value} encoded with {@code codec}. */
    <T> void store(String key, Codec<T> codec, T value);

    /** A nested object under {@code key}. */
    ValueOutput child(String key);

    /** A list of nested objects under {@code key}. */
    ValueOutputList childrenList(String key);

    /** A list of codec-encoded values under {@code key}. */
    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    /** Removes what was written under {@code key}. */
    void discard(String key);

    /** A list of nested objects. */
    interface ValueOutputList {
        /** Appends a new nested object and returns it for writing. */
        ValueOutput addChild();

        /** Removes the last appended object. */
        void discardLast();

        boolean isEmpty();
    }

    /** A list of codec-encoded values. */
    interface TypedOutputList<T> {
        void add(T value);
    }
}
