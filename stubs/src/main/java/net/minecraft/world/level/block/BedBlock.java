// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: a two-part facing bed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Has no occupied property, unlike the game's bed.
 */
public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> PART = EnumProperty.create("part", BedPart.class);

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(PART, BedPart.FOOT);
    }
}
