// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory: the spawning categories of entities.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    WATER_AMBIENT,
    MISC
}
