// Stand-in for Minecraft's net.minecraft.world.level.block.StemBlock: a melon or pumpkin stem that ages one step per random tick.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StemBlock extends Block {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(AGE, 0);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.getValue(AGE);
        // Never grows a fruit at age 7 and skips Minecraft's light and chance checks.
        if (age < AGE.max()) level.setBlock(pos, state.setValue(AGE, age + 1), 2);
    }
}
