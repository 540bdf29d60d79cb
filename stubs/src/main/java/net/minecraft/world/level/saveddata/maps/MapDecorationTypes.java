// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationTypes: the map markers the mod uses.
package net.minecraft.world.level.saveddata.maps;

import java.util.Set;

import net.minecraft.core.Holder;

public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> TARGET_POINT =
            Holder.direct(new MapDecorationType("target_point"), Set.of());

    private MapDecorationTypes() {
    }
}
