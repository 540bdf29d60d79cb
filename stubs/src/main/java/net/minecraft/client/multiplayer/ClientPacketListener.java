// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's side of a play connection.
package net.minecraft.client.multiplayer;

public final class ClientPacketListener {
}
