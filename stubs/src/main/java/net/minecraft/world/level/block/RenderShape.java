// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape: whether a block draws its model.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
