// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock: a facing chest block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChestBlock extends HorizontalDirectionalBlock {
    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
