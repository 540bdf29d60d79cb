// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: how pistons treat a block or entity.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, BLOCK, IGNORE
}
