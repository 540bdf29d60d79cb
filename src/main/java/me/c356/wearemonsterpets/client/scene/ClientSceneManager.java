package me.c356.wearemonsterpets.client.scene;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.network.ScenePayloads;
import me.c356.wearemonsterpets.scene.SceneDefinition;
import me.c356.wearemonsterpets.scene.SceneLibrary;

import net.minecraft.client.Minecraft;

/**
 * Tracks concurrent scene instances by id. Each instance keeps its own cache,
 * carried over when a new state for the same scene arrives.
 */
public final class ClientSceneManager {
    public static final ClientSceneManager INSTANCE = new ClientSceneManager();

    public static final float EXIT_SECONDS = 3.0f;

    public static final class ClientScene {
        private final ScenePayloads.SceneState state;
        private final SceneDefinition definition;
        private final Map<String, Object> cache = new LinkedHashMap<>();
        private float stoppedAt = Float.NaN; // scene time when the stop arrived
        private long stoppedNanos;

        ClientScene(ScenePayloads.SceneState state, SceneDefinition definition) {
            this.state = state;
            this.definition = definition;
        }

        public ScenePayloads.SceneState state() { return state; }
        public SceneDefinition definition() { return definition; }
        public Map<String, Object> cache() { return cache; }
        public float stoppedAt() { return stoppedAt; }
        /** Scene time on the exit clock: stop time plus elapsed real time. */
        public float exitTime() {
            // Advances on real time, not game ticks. For example, stopped at 5.0 s and checked 1.5
            // s later gives 6.5.
            return stoppedAt + (System.nanoTime() - stoppedNanos) / 1.0e9f;
        }

        /** Current scene time from the received base and local game-time clock. */
        public float time(float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return state.baseSceneTime();
            return state.sceneTime((double) mc.level.getGameTime() + partialTick);
        }
    }

    private final Map<Long, ClientScene> scenes = new LinkedHashMap<>();
    private final Map<Long, ClientScene> exiting = new LinkedHashMap<>();

    private ClientSceneManager() {}

    /**
     * Every access to both maps goes through synchronized methods. Readers get copies, so they
     * never iterate a live map.
     */
    public synchronized void accept(ScenePayloads.SceneState state) {
        try {
            SceneDefinition def = SceneLibrary.build(state.sceneId(), state.params());
            ClientScene previous = scenes.get(state.instanceId());
            ClientScene next = new ClientScene(state, def);
            // The cache carries over only when the rebuilt definition has the same id. A different
            // scene under the same instance id starts with an empty cache.
            if (previous != null && previous.definition.id().equals(def.id())) {
                next.cache.putAll(previous.cache);
            }
            scenes.put(state.instanceId(), next);
            // A fresh state for an instance cancels any pending exit of that instance.
            exiting.remove(state.instanceId());
        } catch (RuntimeException e) {
            // If the build fails, nothing changes: the previous state stays live and any pending
            // exit continues.
            MonsterPetsMod.LOGGER.error("WeAreMonsterPets: cannot build scene {} with {}",
                    state.sceneId(), state.params(), e);
        }
    }

    /** Moves the instance to the exiting set, recording the scene time of the stop. */
    public synchronized void stop(long instanceId) {
        ClientScene scene = scenes.remove(instanceId);
        if (scene != null) {
            // Clamped to the duration, so a scene stopped after its end exits from the end. With
            // duration 10 and time 12.3, the stop is recorded at 10.
            scene.stoppedAt = Math.min(scene.time(0.0f), scene.definition.duration());
            scene.stoppedNanos = System.nanoTime();
            exiting.put(instanceId, scene);
        }
    }

    public synchronized void clear() {
        scenes.clear();
        exiting.clear();
    }

    /** Drains finished exits, then returns the instances still mid-exit. */
    public synchronized Collection<ClientScene> exitingScenes() {
        // An exit is dropped once more than EXIT_SECONDS + 0.2 s of real time (3.2 s) has passed
        // since the stop.
        exiting.values().removeIf(sc -> sc.exitTime() > sc.stoppedAt + EXIT_SECONDS + 0.2f);
        return List.copyOf(exiting.values());
    }

    /** Snapshot of live instances. */
    public synchronized Collection<ClientScene> scenes() {
        return List.copyOf(scenes.values());
    }
}
