// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createNumeric(Number value) {
        // Picks the tag by the boxed class, so a Short or other Number becomes an IntTag, while
        // vanilla's createNumeric always yields a DoubleTag.
        return switch (value) {
            case Byte b -> ByteTag.valueOf(b);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            case Double d -> DoubleTag.valueOf(d);
            default -> IntTag.valueOf(value.intValue());
        };
    }

    @Override
    public Number getNumberValue(Tag input) {
        if (input instanceof NumericTag n) return n.box();
        throw new DataResult.Failure("Not a number: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public String getStringValue(Tag input) {
        if (input instanceof StringTag s) return s.value();
        throw new DataResult.Failure("Not a string: " + input);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public boolean getBooleanValue(Tag input) {
        return getNumberValue(input).byteValue() != 0;
    }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag l = new ListTag();
        l.addAll(values);
        return l;
    }

    @Override
    public List<Tag> getList(Tag input) {
        if (input instanceof ListTag l) return l;
        throw new DataResult.Failure("Not a list: " + input);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach(c::put);
        return c;
    }

    @Override
    public Map<String, Tag> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) throw new DataResult.Failure("Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String k : c.keySet()) out.put(k, c.get(k));
        return out;
    }
}
