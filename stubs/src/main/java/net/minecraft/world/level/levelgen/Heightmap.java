// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: which blocks count as a column's top.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a state stops the column scan for this heightmap. */
        public boolean isOpaque(BlockState state) {
            boolean blocking = state.blocksMotion() || !state.getFluidState().isEmpty();
            return this == MOTION_BLOCKING ? blocking : blocking && !state.is(BlockTags.LEAVES);
        }
    }
}
