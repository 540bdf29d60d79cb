/*
 * Tracks a per-player chew counter in ACTIVE, keyed by UUID. start resets the counter to 0 and
 * sends the screen effect. tick, once per server tick, advances every counter and emits particles
 * and sounds at the player's mouth. clear drops all entries.
 */
package me.c356.wearemonsterpets.carry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Chewing after a forced feed: for 2.5 seconds the player gets food-portion
 * particles at the mouth and eating sounds, ending with a burp. The client is
 * sent a "chew" screen effect for the same duration.
 */
public final class ChewEffects {
    /**
     * At 20 ticks per second, 50 ticks give the 2.5-second duration sent to the client.
     */
    static final int TICKS = 50;

    private static final Map<UUID, Integer> ACTIVE = new HashMap<>();

    private ChewEffects() {
    }

    public static void start(ServerPlayer player) {
        // put replaces any existing entry, so starting again mid-chew restarts from tick 0.
        ACTIVE.put(player.getUUID(), 0);
        if (ServerPlayNetworking.canSend(player, EffectPayloads.ScreenEffect.TYPE)) {
            ServerPlayNetworking.send(player, new EffectPayloads.ScreenEffect("chew", TICKS / 20.0f, 1.0f));
        }
    }

    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Integer>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            int t = entry.getValue();
            // Counters run from 0 to TICKS inclusive. The entry is removed when it reads 51, or as
            // soon as the player is no longer online.
            if (player == null || t > TICKS) {
                iterator.remove();
                continue;
            }
            entry.setValue(t + 1);
            ServerLevel level = player.level();
            Vec3 look = player.getViewVector(1.0f);
            Vec3 mouth = player.getEyePosition().add(look.scale(0.45)).add(0, -0.18, 0);
            // Every third tick (0, 3, … 48) gives 17 bursts of five particles.
            if (t % 3 == 0) {
                level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, MonsterPetsRegistries.FOOD_PORTION),
                        mouth.x, mouth.y, mouth.z, 5, 0.12, 0.08, 0.12, 0.06);
            }
            // Every fourth tick below 44 (0, 4, … 40) gives 11 eat sounds with pitch between 0.75
            // and 1.10. This leaves a quiet gap before the burp.
            if (t % 4 == 0 && t < 44) {
                level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                        SoundEvents.GENERIC_EAT.value(), SoundSource.PLAYERS,
                        0.9f, 0.75f + level.getRandom().nextFloat() * 0.35f);
            }
            // The burp plays once, on the last counted tick.
            if (t == TICKS) {
                level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                        SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.8f, 0.8f);
            }
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }
}
