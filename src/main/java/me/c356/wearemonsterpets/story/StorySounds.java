/*
 * Registers every story sound under the mod namespace and offers two ways to play one on the
 * server. Each constant is created by reg as the class initializes, so calling init once is enough
 * to register all of them and fill ALL in declaration order. The playback helpers send sounds from
 * a world point or from a point set toward a target around a player, both in the hostile category.
 */
package me.c356.wearemonsterpets.story;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * All story sound events, registered under the mod namespace as variable-range events.
 */
public final class StorySounds {
    private StorySounds() {}

    /** path → event, registered in declaration order. */
    public static final Map<String, SoundEvent> ALL = new LinkedHashMap<>();

    /**
     * Builds the namespaced id, registers a variable-range event for it in the built-in sound
     * registry, and records it in ALL under its bare path.
     */
    private static SoundEvent reg(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("wearemonsterpets", path);
        SoundEvent e = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        ALL.put(path, e);
        return e;
    }

    /**
     * Static fields initialize top to bottom, so ALL must stay declared above these constants or
     * reg would put into a null map.
     */
    public static final SoundEvent RUMBLE = reg("story.rumble");
    public static final SoundEvent THUD = reg("story.thud");
    public static final SoundEvent STEP = reg("story.step");
    public static final SoundEvent WIND = reg("story.wind");
    public static final SoundEvent HAND = reg("story.hand");
    public static final SoundEvent FEED = reg("story.feed");
    public static final SoundEvent SWALLOW = reg("story.swallow");
    public static final SoundEvent MOUTH = reg("story.mouth");
    public static final SoundEvent CAGE = reg("story.cage");
    public static final SoundEvent EYE = reg("story.eye");
    public static final SoundEvent MOUTH_CLOSE = reg("story.mouth_close");
    public static final SoundEvent STRUCTURE_LAND = reg("story.structure_land");
    public static final SoundEvent CUT = reg("food.cut");
    public static final SoundEvent MAP_ASSEMBLE = reg("map.assemble");
    public static final SoundEvent HAND_DESCEND = reg("story.hand_descend");
    public static final SoundEvent HAND_RISE = reg("story.hand_rise");
    public static final SoundEvent TREE_CRACK = reg("story.tree_crack");
    public static final SoundEvent BREATH = reg("story.breath");
    public static final SoundEvent CHOMP = reg("story.chomp");
    public static final SoundEvent BONE_CRUNCH = reg("story.bone_crunch");
    public static final SoundEvent CHEW = reg("story.chew");
    public static final SoundEvent STING = reg("story.sting");
    public static final SoundEvent HEARTBEAT = reg("story.heartbeat");
    public static final SoundEvent PURR = reg("story.purr");
    public static final SoundEvent KNOCK = reg("story.knock");
    public static final SoundEvent GROWL = reg("story.growl");

    /** Registration happens at class init; calling this forces the class to load. */
    public static void init() {
    }

    /** Play at a world point. */
    public static void at(ServerLevel level, double x, double y, double z, SoundEvent e, float volume, float pitch) {
        // A null player excludes nobody, so every nearby listener hears it, with volume governed
        // by the hostile sound category.
        level.playSound(null, x, y, z, e, SoundSource.HOSTILE, volume, pitch);
    }

    /** Play at eye height from a point up to 40 blocks from the player in the direction of (tx,_,tz). */
    public static void from(ServerPlayer p, double tx, double tz, SoundEvent e, float volume, float pitch) {
        double dx = tx - p.getX(), dz = tz - p.getZ();
        // The 0.001 floor avoids dividing by zero when the target is at the player's own column;
        // the offset then stays zero.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // Capping at 40 keeps far sources audible: a target 100 blocks east plays 40 blocks east,
        // while one 10 blocks east plays at the target.
        double d = Math.min(len, 40);
        p.level().playSound(null, p.getX() + dx / len * d, p.getEyeY(), p.getZ() + dz / len * d,
                e, SoundSource.HOSTILE, volume, pitch);
    }
}
