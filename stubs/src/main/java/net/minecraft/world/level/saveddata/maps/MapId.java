// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapId: the number of a filled map.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
