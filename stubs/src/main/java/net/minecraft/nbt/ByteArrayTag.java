// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: a byte array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equals uses array identity, unlike vanilla.
 */
public record ByteArrayTag(byte[] value) implements Tag {
    @Override
    public byte getId() {
        return 7;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }
}
