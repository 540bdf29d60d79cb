// Stand-in for Minecraft's net.minecraft.nbt.Tag: one NBT value, written in the vanilla binary layout.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    /** The payload, without the type id. */
    void write(DataOutput out) throws IOException;
}
