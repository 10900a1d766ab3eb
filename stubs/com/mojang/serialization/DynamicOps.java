// Stand-in for DataFixerUpper (not served): only what BradaTix calls, written from its callers.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/**
 * One serialized format (JSON, NBT, ...) seen as a tree of values of type T. Codecs build and
 * read such trees only through these methods. Map keys are plain strings.
 */
public interface DynamicOps<T> {
    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    /** A list value holding the given elements in order. */
    T createList(List<T> elements);

    /** A map value holding the given entries in iteration order. */
    T createMap(Map<String, T> entries);

    /** Any numeric value; an error for everything else. */
    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    /** The elements of a list value; an error for everything else. */
    DataResult<List<T>> getList(T input);

    /** The entries of a map value; an error for everything else. */
    DataResult<Map<String, T>> getMap(T input);
}
