// Stand-in for Minecraft's net.minecraft.world.level.block.WallTorchBlock: a facing wall torch block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WallTorchBlock extends HorizontalDirectionalBlock {
    public WallTorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
