// Stand-in for Minecraft's net.minecraft.ChatFormatting: named text colours.
package net.minecraft;

public enum ChatFormatting {
    GRAY
}
