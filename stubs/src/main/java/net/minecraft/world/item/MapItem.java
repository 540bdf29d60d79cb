// Stand-in for Minecraft's net.minecraft.world.item.MapItem: the filled map item.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;

public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }

    /** The host draws no map colours: the map keeps the colours it was made with. */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
    }
}
