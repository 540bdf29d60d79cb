// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's play connection.
package net.minecraft.server.network;

import host.Console;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Prints the reason as "[disconnect]" and takes the player off the server; the local player's client leaves. */
    public void disconnect(Component reason) {
        Console.print("disconnect", reason.getString());
        if (server.getPlayerList().isLocal(player)) Minecraft.getInstance().disconnect();
        server.getPlayerList().remove(player);
    }
}
