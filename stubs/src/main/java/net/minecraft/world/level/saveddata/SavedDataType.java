// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: id, constructor and codec of saved data.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** {@code dataFixType} is accepted and ignored: the host runs no data fixers. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
                                                 Object dataFixType) {
}
