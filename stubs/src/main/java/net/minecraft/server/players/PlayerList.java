// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private ServerPlayer localPlayer;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    /** In chunks. */
    public int getViewDistance() {
        return 10;
    }

    /**
     * Host: a player joins. ServerConfigurationConnectionEvents.CONFIGURE may refuse them (false); otherwise they
     * get a play connection, enter their level at the world spawn and ServerPlayConnectionEvents.JOIN fires.
     */
    public boolean placeNewPlayer(ServerPlayer player) {
        ServerConfigurationPacketListenerImpl configuration = new ServerConfigurationPacketListenerImpl();
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(configuration, server);
        if (configuration.isDisconnected()) return false;
        ServerLevel level = player.level();
        player.setPos(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        if (localPlayer == null) localPlayer = player;
        level.addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {}, server);
        return true;
    }

    /** Host: the player leaves the server and its level. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removePlayer(player);
        if (localPlayer == player) localPlayer = null;
    }

    /** Host: the player whose client runs in this process (the first to join unless set). */
    public void setLocalPlayer(ServerPlayer player) {
        localPlayer = player;
    }

    public boolean isLocal(ServerPlayer player) {
        return player == localPlayer;
    }
}
