// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationType: a kind of map marker.
package net.minecraft.world.level.saveddata.maps;

public record MapDecorationType(String assetName) {
}
