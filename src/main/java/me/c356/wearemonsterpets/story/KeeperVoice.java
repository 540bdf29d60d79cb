package me.c356.wearemonsterpets.story;

import java.util.List;

import me.c356.wearemonsterpets.network.EffectPayloads;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends the Keeper's text lines to players' clients.
 */
public final class KeeperVoice {
    /**
     * Style codes sent in the payload.
     */
    public static final int WHITE = 0;
    public static final int RED = 1;
    public static final int GLITCH = 2;

    private KeeperVoice() {}

    /** Sends a text line to every player whose client can receive it. */
    public static void say(List<ServerPlayer> ps, String key, int style, float seconds, int countdown) {
        // One payload is built and sent to every recipient.
        var payload = new EffectPayloads.KeeperText(key, style, seconds, countdown);
        for (ServerPlayer pl : ps) {
            // Clients that cannot receive this payload type are skipped rather than sent it.
            if (ServerPlayNetworking.canSend(pl, EffectPayloads.KeeperText.TYPE))
                ServerPlayNetworking.send(pl, payload);
        }
    }

    public static void say(ServerPlayer p, String key, int style, float seconds, int countdown) {
        say(List.of(p), key, style, seconds, countdown);
    }

    /** Clears the line by sending an empty one. */
    public static void clear(List<ServerPlayer> ps) {
        for (ServerPlayer pl : ps) {
            if (ServerPlayNetworking.canSend(pl, EffectPayloads.KeeperText.TYPE))
                ServerPlayNetworking.send(pl, new EffectPayloads.KeeperText("", 0, 0f, 0));
        }
    }
}
