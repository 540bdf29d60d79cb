// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: a facing stair block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StairBlock extends HorizontalDirectionalBlock {
    public StairBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
