// Stand-in for DataFixerUpper (not served): only what BradaTix calls, written from its callers.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.function.Function;

/**
 * One named part of a map value (a field); the building block of record codecs.
 */
public abstract class MapCodec<A> {
    /** Reads this part from the entries of a map value. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Writes value into out and returns out, or an error. */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    /** Binds this field to the record type O, read from an O through getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
