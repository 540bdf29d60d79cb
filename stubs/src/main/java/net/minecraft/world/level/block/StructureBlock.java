// Stand-in for Minecraft's net.minecraft.world.level.block.StructureBlock: the structure block with its mode.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.StructureMode;

/**
 * Carries no block entity, unlike Minecraft's structure block.
 */
public class StructureBlock extends Block {
    public static final EnumProperty<StructureMode> MODE = EnumProperty.create("mode", StructureMode.class);

    public StructureBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(MODE, StructureMode.LOAD);
    }
}
