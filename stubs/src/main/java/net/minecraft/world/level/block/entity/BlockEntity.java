// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: extra data kept at a block position.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
