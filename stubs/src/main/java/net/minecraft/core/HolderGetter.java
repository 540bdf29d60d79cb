// Stand-in for Minecraft's net.minecraft.core.HolderGetter: looks entries of one registry up by id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface HolderGetter<T> {
    /** The entry registered under id, or null. */
    T getValue(Identifier id);
}
