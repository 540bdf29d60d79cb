// Stand-in for Minecraft's net.minecraft.server.network.ServerConfigurationPacketListenerImpl: a connection before play.
package net.minecraft.server.network;

import host.Console;
import net.minecraft.network.chat.Component;

public class ServerConfigurationPacketListenerImpl {
    private boolean disconnected;

    /** Prints the reason as "[disconnect]"; the player then never enters play. */
    public void disconnect(Component reason) {
        Console.print("disconnect", reason.getString());
        disconnected = true;
    }

    public boolean isDisconnected() {
        return disconnected;
    }
}
