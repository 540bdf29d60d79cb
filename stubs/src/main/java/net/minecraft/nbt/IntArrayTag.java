// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: an int array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equals uses array identity, unlike vanilla.
 */
public record IntArrayTag(int[] value) implements Tag {
    @Override
    public byte getId() {
        return 11;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }
}
