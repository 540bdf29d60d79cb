// Stand-in for Minecraft's net.minecraft.client.renderer.block.CardinalLighting: how a level shades block faces by direction.
package net.minecraft.client.renderer.block;

public enum CardinalLighting {
    DEFAULT
}
