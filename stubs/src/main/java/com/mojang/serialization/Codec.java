// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: two-way conversion of a value through DynamicOps.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = primitive(DynamicOps::createString, DynamicOps::getStringValue);
    Codec<Integer> INT = primitive(Codec::createInt, Codec::readInt);
    Codec<Boolean> BOOL = primitive(DynamicOps::createBoolean, DynamicOps::getBooleanValue);

    /** Throws {@link DataResult.Failure} when the value cannot be written. */
    <T> T write(DynamicOps<T> ops, A value);

    /** Throws {@link DataResult.Failure} when the input cannot be read. */
    <T> A read(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success(write(ops, value));
        } catch (DataResult.Failure e) {
            // The error result holds only the failure's message, while DataFixerUpper's DataResult
            // can also carry a partial result.
            return DataResult.error(e.getMessage());
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(ops, input));
        } catch (DataResult.Failure e) {
            return DataResult.error(e.getMessage());
        }
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> T write(DynamicOps<T> ops, B value) {
                return self.write(ops, from.apply(value));
            }

            @Override
            public <T> B read(DynamicOps<T> ops, T input) {
                return to.apply(self.read(ops, input));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> T write(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A a : value) out.add(self.write(ops, a));
                return ops.createList(out);
            }

            @Override
            public <T> List<A> read(DynamicOps<T> ops, T input) {
                List<A> out = new ArrayList<>();
                for (T t : ops.getList(input)) out.add(self.read(ops, t));
                return List.copyOf(out);
            }
        };
    }

    /** A required field. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> A read(DynamicOps<T> ops, java.util.Map<String, T> map) {
                T t = map.get(name);
                if (t == null) throw new DataResult.Failure("No key " + name + " in " + map.keySet());
                return self.read(ops, t);
            }

            @Override
            public <T> void write(DynamicOps<T> ops, A value, java.util.Map<String, T> out) {
                out.put(name, self.write(ops, value));
            }
        };
    }

    /** A field that reads as fallback when absent and is left out when equal to it. */
    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> A read(DynamicOps<T> ops, java.util.Map<String, T> map) {
                T t = map.get(name);
                return t == null ? fallback : self.read(ops, t);
            }

            @Override
            public <T> void write(DynamicOps<T> ops, A value, java.util.Map<String, T> out) {
                if (!Objects.equals(value, fallback)) out.put(name, self.write(ops, value));
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, Integer> check = v -> {
            if (v < min || v > max) throw new DataResult.Failure("Value " + v + " outside of range [" + min + ":" + max + "]");
            return v;
        };
        return INT.xmap(check, check);
    }

    private static <T> T createInt(DynamicOps<T> ops, Integer value) {
        return ops.createNumeric(value);
    }

    private static <T> Integer readInt(DynamicOps<T> ops, T input) {
        return ops.getNumberValue(input).intValue();
    }

    private static <A> Codec<A> primitive(Writer<A> writer, Reader<A> reader) {
        return new Codec<>() {
            @Override
            public <T> T write(DynamicOps<T> ops, A value) {
                return writer.write(ops, value);
            }

            @Override
            public <T> A read(DynamicOps<T> ops, T input) {
                return reader.read(ops, input);
            }
        };
    }

    interface Writer<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    interface Reader<A> {
        <T> A read(DynamicOps<T> ops, T input);
    }
}
