// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: a filled map's centre, scale, pixels.
package net.minecraft.world.level.saveddata.maps;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    /** The vanilla NBT layout, kept whole: dimension, xCenter, zCenter, scale, colors and the tracking flags. */
    public static final Codec<MapItemSavedData> CODEC = CompoundTag.CODEC.xmap(MapItemSavedData::new, d -> d.tag);

    private final CompoundTag tag;

    private MapItemSavedData(CompoundTag tag) {
        this.tag = tag;
    }

    /** The host draws no map markers, so the stack is left as it is. */
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String type,
                                           Holder<MapDecorationType> decoration) {
    }
}
