/*
 * Holds a scene's named numbers and strings in two sorted, read-only maps, built through Builder
 * and sent over the network with write and read. Lookups return the caller's default when a key is
 * absent. Keys are sorted, so equal contents always write the same bytes and print the same text.
 */
package me.c356.wearemonsterpets.scene;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;

/** Small, deterministic scene-parameter map used by both commands and network payloads. */
public final class SceneParams {
    public static final SceneParams EMPTY = new SceneParams(Map.of(), Map.of());

    private final Map<String, Double> numbers;
    private final Map<String, String> strings;

    private SceneParams(Map<String, Double> numbers, Map<String, String> strings) {
        // Copying into a TreeMap sorts the keys and detaches the instance from the builder's maps,
        // so later builder calls don't change a built SceneParams.
        this.numbers = Collections.unmodifiableMap(new TreeMap<>(numbers));
        this.strings = Collections.unmodifiableMap(new TreeMap<>(strings));
    }

    public static Builder builder() { return new Builder(); }

    public double num(String key, double def) { return numbers.getOrDefault(key, def); }
    /**
     * Rounds with Math.round, so 2.5 gives 3 and -2.5 gives -2; a missing key gives def.
     */
    public int integer(String key, int def) { Double v = numbers.get(key); return v == null ? def : (int) Math.round(v); }
    public String str(String key, String def) { return strings.getOrDefault(key, def); }
    public Map<String, Double> numbers() { return numbers; }
    public Map<String, String> strings() { return strings; }

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(numbers.size());
        // The 64 and 256 length limits must match those in read, or read would reject what was
        // written.
        numbers.forEach((k, v) -> { buf.writeUtf(k, 64); buf.writeDouble(v); });
        buf.writeVarInt(strings.size());
        strings.forEach((k, v) -> { buf.writeUtf(k, 64); buf.writeUtf(v, 256); });
    }

    public static SceneParams read(FriendlyByteBuf buf) {
        Builder b = builder();
        // Each count is checked before its entries are read, so at most 64 numbers and 64 strings
        // are accepted; a repeated key keeps its last value.
        int n = buf.readVarInt(); if (n > 64) throw new IllegalArgumentException("too many scene params");
        for (int i = 0; i < n; i++) b.num(buf.readUtf(64), buf.readDouble());
        int s = buf.readVarInt(); if (s > 64) throw new IllegalArgumentException("too many scene params");
        for (int i = 0; i < s; i++) b.str(buf.readUtf(64), buf.readUtf(256));
        return b.build();
    }

    @Override
    public String toString() { return "SceneParams" + numbers + strings; }

    public static final class Builder {
        private final Map<String, Double> numbers = new TreeMap<>();
        private final Map<String, String> strings = new TreeMap<>();

        public Builder num(String key, double value) { numbers.put(key, value); return this; }
        public Builder str(String key, String value) { strings.put(key, value); return this; }
        /**
         * Entries from other replace entries with the same key already in the builder, and later
         * num or str calls replace them in turn.
         */
        public Builder putAll(SceneParams other) { numbers.putAll(other.numbers); strings.putAll(other.strings); return this; }
        public SceneParams build() { return new SceneParams(numbers, strings); }
    }
}
