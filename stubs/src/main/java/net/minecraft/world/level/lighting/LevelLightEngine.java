// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: block and sky light (the host is fully lit).
package net.minecraft.world.level.lighting;

public final class LevelLightEngine {
}
