// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: reads and writes fields of a map.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    /**
     * Returns the value itself, unlike DataFixerUpper's MapCodec, whose decode wraps the result or
     * error in a DataResult.
     */
    public abstract <T> A read(DynamicOps<T> ops, Map<String, T> map);

    public abstract <T> void write(DynamicOps<T> ops, A value, Map<String, T> out);

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public <T> A read(DynamicOps<T> ops, Map<String, T> map) {
                return value;
            }

            @Override
            public <T> void write(DynamicOps<T> ops, A v, Map<String, T> out) {
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }

    /** The fields as one map value. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> T write(DynamicOps<T> ops, A value) {
                Map<String, T> out = new LinkedHashMap<>();
                self.write(ops, value, out);
                return ops.createMap(out);
            }

            @Override
            public <T> A read(DynamicOps<T> ops, T input) {
                return self.read(ops, ops.getMap(input));
            }
        };
    }
}
