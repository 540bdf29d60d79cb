// Stand-in for Minecraft's net.minecraft.server.packs.PackType: which resource tree a pack serves.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
