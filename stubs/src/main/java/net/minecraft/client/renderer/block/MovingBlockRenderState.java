// Stand-in for Minecraft's net.minecraft.client.renderer.block.MovingBlockRenderState: a block drawn away from the grid.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public final class MovingBlockRenderState {
    public BlockState blockState;
    public BlockPos blockPos;
    public BlockPos randomSeedPos;
    public LevelLightEngine lightEngine;
    public CardinalLighting cardinalLighting;
    public Holder<Biome> biome;
}
