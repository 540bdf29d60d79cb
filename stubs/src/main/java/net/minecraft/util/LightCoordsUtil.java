// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil: packed block/sky light values.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int block(int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int withBlock(int packed, int block) {
        return packed & ~0xF0 | (block & 0xF) << 4;
    }

    /** The host keeps no light: an open flat world, full sky light and no block light. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return 15 << 20;
    }
}
