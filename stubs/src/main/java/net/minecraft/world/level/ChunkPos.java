// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: a 16x16 column of the world.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
