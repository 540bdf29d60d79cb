// Stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption: block-crumb particles.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> getType, BlockState state) implements ParticleOptions {
}
