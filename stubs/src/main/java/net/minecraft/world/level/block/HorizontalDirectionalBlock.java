// Stand-in for Minecraft's net.minecraft.world.level.block.HorizontalDirectionalBlock: a block facing one of four ways.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class HorizontalDirectionalBlock extends Block {
    /**
     * Allows up and down, unlike Minecraft's horizontal-only facing.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    public HorizontalDirectionalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
    }
}
