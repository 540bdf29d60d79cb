/*
 * Runs every active scene on the server, keyed by a random id. play fills in default body scale
 * and blood, builds the definition through SceneLibrary, registers the instance and sends its
 * state to players in its dimension. tick is meant to run once per server tick: it turns game time
 * into scene time, fires each event at most once, plays sound events itself and hands the rest to
 * the listener, then ends the scene at its duration. setPlayback re-bases an instance's clock, and
 * finish removes it, tells all players to stop it and calls onEnd.
 */
package me.c356.wearemonsterpets.scene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.network.ScenePayloads;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/** The one server-side playback director. Events fire on dynamic scene time. */
public final class ServerSceneDirector {
    /**
     * All callbacks are no-ops by default, so a listener overrides only the ones it needs.
     */
    public interface Listener {
        default void onEvent(Instance instance, SceneEvent event) {}
        default void onTick(Instance instance, float sceneTime) {}
        default void onEnd(Instance instance, boolean completed) {}
    }

    public static final class Instance {
        private final long id;
        private final String sceneId;
        private final SceneParams params;
        private final SceneDefinition definition;
        private final Anchor anchor;
        private final ResourceKey<Level> dimension;
        private final Listener listener;
        /**
         * Keys of events already dispatched or skipped; an event whose key is here is never fired
         * again for this instance.
         */
        private final Set<String> fired = new HashSet<>();
        /**
         * Incremented on each setPlayback, so each state sent after a change carries a higher
         * revision.
         */
        private int revision;
        private long baseGameTime;
        private float baseSceneTime;
        private float rate;
        private float lastTime;

        Instance(long id, String sceneId, SceneParams params, SceneDefinition definition, Anchor anchor,
                 ResourceKey<Level> dimension, Listener listener, long gameTime, float startTime) {
            this.id = id; this.sceneId = sceneId; this.params = params; this.definition = definition;
            this.anchor = anchor; this.dimension = dimension; this.listener = listener;
            this.baseGameTime = gameTime; this.baseSceneTime = startTime; this.rate = 1.0F;
            // Starting the last time slightly before startTime lets an event at exactly startTime
            // fall inside the first window tick checks.
            this.lastTime = startTime - 0.0001F;
        }
        public long id() { return id; } public String sceneId() { return sceneId; }
        public SceneParams params() { return params; }
        public SceneDefinition definition() { return definition; } public Anchor anchor() { return anchor; }
        public ResourceKey<Level> dimension() { return dimension; }
        /**
         * 20 game ticks per second; for example, base scene time 2.0 at rate 0.5, 40 ticks later,
         * gives 2.0 + 0.5 * 40 / 20 = 3.0.
         */
        public float time(long gameTime) { return baseSceneTime + rate * (gameTime - baseGameTime) / 20.0F; }
        public float lastTime() { return lastTime; }
        /**
         * At rate 0 the scene time stays at baseSceneTime whatever the game time.
         */
        public boolean paused() { return rate == 0.0F; }
        ScenePayloads.SceneState state() {
            return new ScenePayloads.SceneState(id, sceneId, params, anchor, revision, baseGameTime, baseSceneTime, rate);
        }
    }

    /**
     * Insertion order makes tick, stopAll and syncTo visit scenes in the order they started.
     */
    private final Map<Long, Instance> instances = new LinkedHashMap<>();
    /** Decides whether scenes played in a level get blood. Default: never bloodied. */
    public static volatile Predicate<ServerLevel> BLOODIED = l -> false;

    public Instance play(ServerLevel level, String sceneId, SceneParams params, Anchor anchor, Listener listener) {
        return play(level, sceneId, params, anchor, listener, 0.0F);
    }

    /** Start a scene at authored {@code startTime}; events before it are skipped. */
    public Instance play(ServerLevel level, String sceneId, SceneParams params, Anchor anchor, Listener listener,
                         float startTime) {
        // Use the configured full-body scale unless the caller sets one.
        if (!params.numbers().containsKey(StoryScenes.BODY_SCALE)) {
            // SceneParams is immutable, so a new copy is built; the caller's params object is left
            // as it was.
            params = SceneParams.builder()
                    .putAll(params)
                    .num(StoryScenes.BODY_SCALE, MonsterPetsConfig.get().fullBodyScale)
                    .build();
        }
        // Plays without an explicit blood value inherit the level's flag.
        if (!params.numbers().containsKey("blood") && BLOODIED.test(level)) {
            // Only added when the caller gave no blood value, so an explicit 0 stays 0.
            params = SceneParams.builder().putAll(params).num("blood", 1.0).build();
        }
        // An unknown scene id throws here, before any instance is registered or sent.
        SceneDefinition def = SceneLibrary.build(sceneId, params);
        // Clearing the sign bit keeps ids non-negative, which the staggered modulo in tick relies
        // on.
        long id = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
        Instance inst = new Instance(id, sceneId, params, def, anchor, level.dimension(),
                listener == null ? new Listener() {} : listener, level.getGameTime(), startTime);
        instances.put(id, inst);
        broadcast(level.getServer(), inst);
        MonsterPetsMod.LOGGER.info("Scene {} #{} started at {} params {}", sceneId, id, anchor, params);
        return inst;
    }

    public Collection<Instance> instances() { return List.copyOf(instances.values()); }
    public Instance get(long id) { return instances.get(id); }

    public void tick(MinecraftServer server) {
        // Iterates over a copy because finish, called here or from listener callbacks, removes
        // entries during the loop.
        for (Instance inst : new ArrayList<>(instances.values())) {
            ServerLevel level = server.getLevel(inst.dimension);
            // A scene whose dimension no longer loads is stopped as not completed.
            if (level == null) { stop(server, inst.id, false); continue; }
            float now = inst.time(level.getGameTime());
            // Events fire only when time has moved forward; while paused or running backwards,
            // none fire and lastTime stays put.
            if (now > inst.lastTime) {
                for (SceneEvent e : inst.definition.eventsBetween(inst.lastTime, now)) {
                    // Set.add returns false for a key already present, which skips events fired
                    // earlier or skipped by a seek.
                    if (!inst.fired.add(e.key())) continue;
                    if (e.id().equals(SceneDefinition.SOUND_EVENT)) playSceneSound(level, inst, e);
                    else inst.listener.onEvent(inst, e);
                }
                inst.lastTime = now;
            }
            inst.listener.onTick(inst, now);
            // With id 5, for example, (gameTime + 5) % 4 == 0 holds at game times 3, 7, 11 and so
            // on.
            if ((level.getGameTime() + inst.id) % 4L == 0L) {
                // Every fourth tick, staggered by instance id.
                SoftBlocks.clear(level, inst, now);
            }
            // The containsKey check stops a scene that a listener already stopped this tick from
            // being finished twice.
            if (now >= inst.definition.duration() && instances.containsKey(inst.id)) {
                finish(server, inst, true);
            }
        }
    }

    /** Plays a sound event whose subject is "sound|actor|socket|volume" or
     * "sound|@x,y,z|...|volume" (anchor-local offset); falls back to the
     * anchor position when the position can't be resolved. */
    static void playSceneSound(ServerLevel level, Instance inst, SceneEvent e) {
        // The pipe is put in a character class because split takes a regex; for example,
        // "story.hand|hand_r|socket_grip_r|5.0" gives sound, actor, socket and volume.
        String[] f = e.subject().split("[|]");
        // Subjects with fewer than four fields are dropped without a sound.
        if (f.length < 4) return;
        double x = inst.anchor().x(), y = inst.anchor().y(), z = inst.anchor().z();
        try {
            // The "@x,y,z" form is an offset in anchor space, turned into world coordinates by the
            // anchor matrix; this branch returns, so the lookup below is not reached.
            if (f[1].startsWith("@")) {
                String[] c = f[1].substring(1).split(",");
                Vector3d p = inst.anchor().toMatrix().transformPosition(new Vector3d(
                        Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2])));
                x = p.x; y = p.y; z = p.z;
                // Sound ids live in the wearemonsterpets namespace; an unregistered name plays
                // nothing.
                Identifier id0 = Identifier.fromNamespaceAndPath("wearemonsterpets", f[0]);
                SoundEvent sound0 = BuiltInRegistries.SOUND_EVENT.getValue(id0);
                if (sound0 != null) {
                    level.playSound(null, x, y, z, sound0, SoundSource.HOSTILE, Float.parseFloat(f[3]), 1.0F);
                }
                return;
            }
            // An empty socket field uses the actor's own transform at the event's time; otherwise
            // the named socket on that actor is used.
            Matrix4d m = f[2].isEmpty()
                    ? SceneGeometry.actorWorld(inst.anchor(), inst.definition().actor(f[1]), e.time())
                    : SceneGeometry.socketWorld(inst.definition(), inst.anchor(), f[1], f[2], e.time());
            // A null matrix leaves the anchor position in place.
            if (m != null) {
                Vector3d p = m.transformPosition(new Vector3d());
                x = p.x; y = p.y; z = p.z;
            }
        } catch (RuntimeException ex) {
            // A failed position lookup is logged, and the sound still plays below at whatever
            // position was set, the anchor by default.
            MonsterPetsMod.LOGGER.warn("Scene sound {} position: {}", e.subject(), ex.toString());
        }
        Identifier id = Identifier.fromNamespaceAndPath("wearemonsterpets", f[0]);
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(id);
        if (sound != null) level.playSound(null, x, y, z, sound, SoundSource.HOSTILE, Float.parseFloat(f[3]), 1.0F);
    }

    private void finish(MinecraftServer server, Instance inst, boolean completed) {
        // Removing first means a stop called from onEnd finds nothing and does no second finish.
        instances.remove(inst.id);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // The stop goes to every player who can receive it, whatever their dimension, unlike
            // broadcast.
            if (ServerPlayNetworking.canSend(p, ScenePayloads.SceneStop.TYPE)) {
                ServerPlayNetworking.send(p, new ScenePayloads.SceneStop(inst.id));
            }
        }
        inst.listener.onEnd(inst, completed);
    }

    /**
     * An unknown or already finished id is ignored.
     */
    public void stop(MinecraftServer server, long id, boolean completed) {
        Instance inst = instances.get(id);
        if (inst != null) finish(server, inst, completed);
    }

    public void stopAll(MinecraftServer server) {
        for (Instance inst : new ArrayList<>(instances.values())) finish(server, inst, false);
    }

    public void setPlayback(ServerLevel level, long id, float sceneTime, float rate) {
        Instance inst = instances.get(id); if (inst == null) return;
        long gt = level.getGameTime();
        // Events between the old last time and the new time are marked fired without dispatch;
        // seeking from 1.0 to 5.0, for example, skips every event in that span. A backward seek
        // clears no keys, so events already fired won't fire again.
        if (sceneTime > inst.lastTime) {
            for (SceneEvent e : inst.definition.eventsBetween(inst.lastTime, sceneTime)) inst.fired.add(e.key());
        }
        // Re-basing on the current game time makes time(gt) return sceneTime right now and then
        // advance at the new rate.
        inst.baseGameTime = gt; inst.baseSceneTime = sceneTime; inst.rate = rate; inst.lastTime = sceneTime;
        inst.revision++;
        broadcast(level.getServer(), inst);
    }

    private void broadcast(MinecraftServer server, Instance inst) {
        ScenePayloads.SceneState state = inst.state();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only players in the scene's dimension get its state.
            if (p.level().dimension() == inst.dimension && ServerPlayNetworking.canSend(p, ScenePayloads.SceneState.TYPE)) {
                ServerPlayNetworking.send(p, state);
            }
        }
    }

    /**
     * Sends the player the current state of each instance in its dimension without changing any
     * revision.
     */
    public void syncTo(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, ScenePayloads.SceneState.TYPE)) return;
        for (Instance inst : instances.values()) {
            if (player.level().dimension() == inst.dimension) ServerPlayNetworking.send(player, inst.state());
        }
    }
}
