// Stand-in for DataFixerUpper (not served): only what BradaTix calls, written from its callers.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Part of a record codec: reads an F from the fields of a map value and writes the matching
 * fields of an O. One field comes from MapCodec.forGetter; Instance.group(...).apply(...) joins
 * fields into the whole record, and create turns that into a Codec of map values.
 */
public abstract class RecordCodecBuilder<O, F> {
    private RecordCodecBuilder() {}

    /** Reads this part from the entries of a map value. */
    abstract <T> DataResult<F> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Writes this part of object into out. */
    abstract <T> DataResult<Map<String, T>> encode(O object, DynamicOps<T> ops, Map<String, T> out);

    /** One field of O: codec reads and writes it, getter takes it out of an O. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>() {
            @Override
            <T> DataResult<F> decode(DynamicOps<T> ops, Map<String, T> input) {
                return codec.decode(ops, input);
            }

            @Override
            <T> DataResult<Map<String, T>> encode(O object, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encode(getter.apply(object), ops, out);
            }
        };
    }

    /** A codec for O stored as a map value, with the fields that builder groups. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, O value) {
                return record.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> record.decode(ops, entries));
            }
        };
    }

    /**
     * The parts decoded in order and handed to make as an array; written in the same order. The
     * first part that fails ends decoding with its error.
     */
    private static <O, R> RecordCodecBuilder<O, R> join(List<RecordCodecBuilder<O, ?>> parts,
                                                        Function<Object[], R> make) {
        return new RecordCodecBuilder<>() {
            @Override
            <T> DataResult<R> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[parts.size()];
                for (int k = 0; k < values.length; k++) {
                    DataResult<?> r = parts.get(k).decode(ops, input);
                    if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse("?"));
                    values[k] = r.getOrThrow();
                }
                return DataResult.success(make.apply(values));
            }

            @Override
            <T> DataResult<Map<String, T>> encode(O object, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<O, ?> part : parts) {
                    DataResult<Map<String, T>> r = part.encode(object, ops, out);
                    if (r.isError()) return r;
                }
                return DataResult.success(out);
            }
        };
    }

    /** Handed to the function given to create; groups the record's fields. */
    public static final class Instance<O> {
        Instance() {}

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5) {
            return new P5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
            return new P6<>(List.of(f1, f2, f3, f4, f5, f6));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8> P8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6,
                RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8) {
            return new P8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9> P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6,
                RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9) {
            return new P9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9));
        }
    }

    /** 3 grouped fields, waiting for the function that makes the record. */
    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P3(List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function3<F1, F2, F3, R> make) {
            return join(parts, a -> make.apply(at(a, 0), at(a, 1), at(a, 2)));
        }
    }

    /** 4 grouped fields, waiting for the function that makes the record. */
    public static final class P4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P4(List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function4<F1, F2, F3, F4, R> make) {
            return join(parts, a -> make.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3)));
        }
    }

    /** 5 grouped fields, waiting for the function that makes the record. */
    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P5(List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, R> make) {
            return join(parts, a -> make.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3), at(a, 4)));
        }
    }

    /** 6 grouped fields, waiting for the function that makes the record. */
    public static final class P6<O, F1, F2, F3, F4, F5, F6> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P6(List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function6<F1, F2, F3, F4, F5, F6, R> make) {
            return join(parts, a -> make.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3), at(a, 4), at(a, 5)));
        }
    }

    /** 8 grouped fields, waiting for the function that makes the record. */
    public static final class P8<O, F1, F2, F3, F4, F5, F6, F7, F8> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P8(List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance,
                Function8<F1, F2, F3, F4, F5, F6, F7, F8, R> make) {
            return join(parts, a -> make.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3),
                    at(a, 4), at(a, 5), at(a, 6), at(a, 7)));
        }
    }

    /** 9 grouped fields, waiting for the function that makes the record. */
    public static final class P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> {
        private final List<RecordCodecBuilder<O, ?>> parts;

        P9(List<RecordCodecBuilder<O, ?>> parts) {
            this.parts = parts;
        }

        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance,
                Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, R> make) {
            return join(parts, a -> make.apply(at(a, 0), at(a, 1), at(a, 2), at(a, 3),
                    at(a, 4), at(a, 5), at(a, 6), at(a, 7), at(a, 8)));
        }
    }

    /** Element k of the decoded field values, as the type its function expects. */
    @SuppressWarnings("unchecked")
    private static <X> X at(Object[] values, int k) {
        return (X) values[k];
    }
}
