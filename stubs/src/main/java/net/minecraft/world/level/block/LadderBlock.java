// Stand-in for Minecraft's net.minecraft.world.level.block.LadderBlock: a facing ladder block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LadderBlock extends HorizontalDirectionalBlock {
    public LadderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
