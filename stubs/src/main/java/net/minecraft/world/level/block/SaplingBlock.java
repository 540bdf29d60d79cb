// Stand-in for Minecraft's net.minecraft.world.level.block.SaplingBlock: the sapling block type.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SaplingBlock extends Block {
    public SaplingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
