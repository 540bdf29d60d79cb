// Stand-in for Minecraft's net.minecraft.world.level.block.FurnaceBlock: a facing furnace block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FurnaceBlock extends HorizontalDirectionalBlock {
    public FurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
