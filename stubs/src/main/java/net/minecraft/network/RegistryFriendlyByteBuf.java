// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: the play-phase buffer (registries are global here).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
