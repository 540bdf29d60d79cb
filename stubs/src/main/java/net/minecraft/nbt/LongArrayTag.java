// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: a long array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equals uses array identity, unlike vanilla.
 */
public record LongArrayTag(long[] value) implements Tag {
    @Override
    public byte getId() {
        return 12;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) out.writeLong(v);
    }
}
