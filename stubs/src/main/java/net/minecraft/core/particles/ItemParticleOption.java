// Stand-in for Minecraft's net.minecraft.core.particles.ItemParticleOption: item-crumb particles.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;

public record ItemParticleOption(ParticleType<ItemParticleOption> getType, Item item) implements ParticleOptions {
}
