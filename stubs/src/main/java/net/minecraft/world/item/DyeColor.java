// Stand-in for Minecraft's net.minecraft.world.item.DyeColor: the dye colours the mod picks blocks by.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE,
    LIGHT_BLUE,
    RED
}
