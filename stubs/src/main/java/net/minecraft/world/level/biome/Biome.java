// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome (the flat world is all one plain biome).
package net.minecraft.world.level.biome;

public final class Biome {
}
