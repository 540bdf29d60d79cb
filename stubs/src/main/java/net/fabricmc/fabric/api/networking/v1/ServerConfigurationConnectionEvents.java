// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents: before a player enters play.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Fabric API also has BEFORE_CONFIGURE and DISCONNECT, which this stub lacks.
 */
public final class ServerConfigurationConnectionEvents {
    public static final Event<Configure> CONFIGURE = EventFactory.createArrayBacked(Configure.class,
            listeners -> (handler, server) -> {
                for (Configure l : listeners) l.onSendConfiguration(handler, server);
            });

    private ServerConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
