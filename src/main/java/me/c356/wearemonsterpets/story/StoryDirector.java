package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneEvent;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.Vec3;

/**
 * The story's conductor: starts the session, runs the per-tick bookkeeping and the
 * sub-directors ({@link StoryFood}, {@link NightEvents}, {@link Tension}, {@link FinaleDirector}),
 * and holds the shared helpers they use: scene tracking, timers, shakes and small world edits.
 * All runtime state lives in {@link #RT} and is lost on restart; the story itself is the
 * {@link StorySession}.
 */
public final class StoryDirector {
    private StoryDirector() {}

    /** Runtime state of the running story, shared by the sub-directors. */
    static final class Runtime {
        /**
         * Named values, mostly game ticks. A few keys hold other numbers (visit_cd in seconds,
         * visit_scene a scene instance id), so no clean-up may treat every value as a tick.
         */
        final Map<String, Long> timers = new HashMap<>();
        /** runScene keys of the scenes now playing. */
        final Set<String> running = new HashSet<>();
        final java.util.Random rnd = new java.util.Random();
        /** Overworld game time at which the last story scene ended; 0 before any. */
        long lastSceneEnd;
        /** Animals held by freezeAnimals. */
        private final Map<Animal, Frozen> frozen = new HashMap<>();
    }

    /** Where a frozen animal is held, which way it looks, and the game tick it moves again. */
    private record Frozen(Vec3 at, float yaw, float pitch, long until) {}

    static final Runtime RT = new Runtime();

    /** The food animals spawnAnimal picks from. */
    private static final List<EntityType<?>> FOOD_ANIMALS =
            List.of(EntityType.COW, EntityType.PIG, EntityType.SHEEP, EntityType.CHICKEN);

    // ---------------------------------------------------------------- session

    /**
     * Starts the story with {@code player} and everyone else in the overworld (up to maxPlayers),
     * or adds {@code player} to a story already running. Throws IllegalStateException only when
     * the story of this world is complete.
     */
    public static StorySession start(MinecraftServer server, ServerPlayer player) {
        StorySession s = StorySession.get(server);
        if (s.completed) throw new IllegalStateException("The story of this world is complete");
        if (s.active) {
            enlist(s, player);
            return s;
        }
        ServerLevel level = server.overworld();
        // The origin is an overworld point, so a story never starts from another dimension.
        if (player.level() != level) throw new IllegalArgumentException("The story starts in the overworld");
        long now = level.getGameTime();
        resetRuntime();
        s.active = true;
        // A fresh id keeps slab and event ids apart from any earlier session.
        s.sessionId = UUID.randomUUID();
        s.setStage(Stage.INTRO, now);
        s.stageStartTick = now;
        s.stageActiveTicks = 0;
        s.origin = new Anchor(player.getX(), player.getY(), player.getZ(), player.getYRot());
        s.roster.clear();
        s.names.clear();
        // The starting player is always first on the roster.
        enlist(s, player);
        for (ServerPlayer p : level.players()) enlist(s, p);
        s.setDirty();
        MonsterPetsMod.LOGGER.info("Story session {} started by {} with {}",
                s.sessionId, player.getPlainTextName(), s.names.values());
        return s;
    }

    /** Adds the player to the roster while it has room, and refreshes the shown name. */
    private static void enlist(StorySession s, ServerPlayer p) {
        UUID id = p.getUUID();
        if (!s.isParticipant(id)) {
            if (s.roster.size() >= MonsterPetsConfig.get().maxPlayers) return;
            s.roster.add(id);
        }
        s.names.put(id, p.getPlainTextName());
        s.setDirty();
    }

    /** Manual stage forcing; the stage clocks restart when the stage changes. */
    public static void setStage(MinecraftServer server, Stage stage) {
        StorySession s = StorySession.get(server);
        s.setStage(stage, server.overworld().getGameTime());
        MonsterPetsMod.LOGGER.info("Story: stage forced to {}", stage);
    }

    /** Clears the runtime state: timers, scene keys, frozen animals and the spawning block. */
    public static void resetRuntime() {
        RT.frozen.clear();
        RT.timers.clear();
        RT.running.clear();
        RT.lastSceneEnd = 0;
        FoodLoss.setSpawningBlocked(false);
    }

    /** A play-phase join: a participant's name is refreshed, a newcomer joins a running story if there is room. */
    static void onJoin(MinecraftServer server, ServerPlayer player) {
        StorySession s = StorySession.get(server);
        if (s.active && !s.completed) enlist(s, player);
    }

    /** Beds are refused for the whole running story, so the night never skips. */
    static boolean sleepBlocked(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        return s.active && !s.completed;
    }

    /**
     * Where a participant who died comes back: the chapter site's spawn marker (or the site) in
     * MILL, TOWER and TEMPLE, else the house once it stands, else the origin; null without any.
     */
    static Vec3 chapterSafePoint(StorySession s) {
        if (s.stage.atLeast(Stage.MILL) && !s.stage.atLeast(Stage.ESCORT)) {
            String site = s.stage.name().toLowerCase(Locale.ROOT);
            BlockPos spawn = s.markers.get(site + ":spawn");
            if (spawn != null) return Vec3.atBottomCenterOf(spawn);
            Anchor a = s.sites.get("target:" + site);
            if (a != null) return new Vec3(a.x(), a.y(), a.z());
        }
        if (NightEvents.house(s) != null) return NightEvents.homePoint(s);
        return s.origin == null ? null : new Vec3(s.origin.x(), s.origin.y(), s.origin.z());
    }

    /** Roster players that are online and in the overworld; may be empty. */
    static List<ServerPlayer> participants(MinecraftServer server, StorySession s) {
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : s.roster) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && p.level() == server.overworld()) out.add(p);
        }
        return out;
    }

    // ---------------------------------------------------------------- tick

    /** The story's server tick, called once per server tick. */
    public static void tick(MinecraftServer server) {
        StorySession s = StorySession.get(server);
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        boolean live = s.active && !s.completed && s.stage != Stage.COMPLETED;
        // Runtime only, so it is derived from the session every tick and survives a restart.
        FoodLoss.setSpawningBlocked(live && MonsterPetsConfig.get().removeAnimals
                && s.stage.atLeast(Stage.FOOD_LOSS));
        holdFrozen(now);
        if (!live) return;
        List<ServerPlayer> ps = participants(server, s);
        // Time passes for the story only while someone plays it.
        if (ps.isEmpty()) return;
        s.activeTicks++;
        s.stageActiveTicks++;
        s.setDirty();
        if (now % 20 == 0) trackFragments(server, level, s, ps);

        switch (s.stage) {
            case INTRO -> {
                if (s.stageActiveTicks >= MonsterPetsConfig.pace(MonsterPetsConfig.get().introSeconds)) advance(s, now);
            }
            case SIGNALS, TRACKS, NIGHT_PASS, HOUSE -> { }
            case FOOD_LOSS, FIRST_FEED, MILL, TOWER, TEMPLE -> { }
            case ESCORT, FINALE, COMPLETED -> { }
        }

        StoryFood.tick(server, level, s, ps, now);
        NightEvents.tick(server, level, s, ps, now);
        if (s.stage.atLeast(Stage.SIGNALS) && !s.stage.atLeast(Stage.FINALE)) Tension.tick(server, level, s, ps, now);
        if (s.stage == Stage.FINALE) FinaleDirector.tick(server, level, s, ps, now);
    }

    /** Moves the story on to the next stage. */
    static void advance(StorySession s, long now) {
        Stage from = s.stage;
        s.setStage(from.next(), now);
        MonsterPetsMod.LOGGER.info("Story: {} -> {}", from, s.stage);
    }

    /** Fragments a participant carries join the session in the order gained; lost ones return home. */
    private static void trackFragments(MinecraftServer server, ServerLevel level, StorySession s,
                                       List<ServerPlayer> ps) {
        for (ServerPlayer p : ps) for (int n : MapFragments.held(p)) {
            if (s.fragments.add(n)) {
                s.setDirty();
                MonsterPetsMod.LOGGER.info("Story: {} has map fragment {}", p.getPlainTextName(), n);
            }
        }
        for (int n : s.fragmentHomes.keySet())
            MapFragments.restoreIfLost(level, s, n, server.getPlayerList().getPlayers());
    }

    // ---------------------------------------------------------------- scenes

    /** True while a story scene plays (its key tracked by runScene). */
    static boolean keySceneActive() {
        return !RT.running.isEmpty();
    }

    /** True while a story scene plays or the night visit's black screen is scheduled or shown. */
    static boolean busy() {
        return keySceneActive() || NightEvents.blackout();
    }

    /**
     * Starts a scene under {@code key} unless one with that key is already playing. The starter
     * gets the listener to hand to the scene and returns the instance, or null when nothing
     * started. The key stays in {@link Runtime#running} until the scene ends; at the end
     * lastSceneEnd is set before {@code listener.onEnd} runs. Returns whether the scene started.
     */
    static boolean runScene(StorySession s, String key,
                            Function<ServerSceneDirector.Listener, ServerSceneDirector.Instance> starter,
                            ServerSceneDirector.Listener listener, MinecraftServer server) {
        if (RT.running.contains(key)) return false;
        boolean[] ended = new boolean[1];
        ServerSceneDirector.Listener wrapper = new ServerSceneDirector.Listener() {
            @Override
            public void onEvent(ServerSceneDirector.Instance i, SceneEvent event) {
                listener.onEvent(i, event);
            }

            @Override
            public void onTick(ServerSceneDirector.Instance i, float sceneTime) {
                listener.onTick(i, sceneTime);
            }

            @Override
            public void onEnd(ServerSceneDirector.Instance i, boolean completed) {
                // The key goes first, so the caller's onEnd may start a follow-up scene.
                ended[0] = true;
                RT.running.remove(key);
                RT.lastSceneEnd = server.overworld().getGameTime();
                listener.onEnd(i, completed);
            }
        };
        ServerSceneDirector.Instance inst;
        try {
            inst = starter.apply(wrapper);
        } catch (RuntimeException e) {
            MonsterPetsMod.LOGGER.error("Story: scene {} failed to start", key, e);
            return false;
        }
        // A scene that already ended inside the starter must not leave its key behind.
        if (inst == null || ended[0]) return false;
        RT.running.add(key);
        MonsterPetsMod.LOGGER.info("Story: scene {} ({}) playing in {}", key, inst.sceneId(), s.stage);
        return true;
    }

    // ---------------------------------------------------------------- timers

    /** True when {@code interval} ticks have passed since it last returned true for the key (or never did). */
    static boolean timer(String key, long now, long interval) {
        Long last = RT.timers.get(key);
        if (last != null && now - last < interval) return false;
        RT.timers.put(key, now);
        return true;
    }

    /** True exactly once per key, {@code delay} ticks after the first call; false afterwards until reset. */
    static boolean timerOnce(String key, long now, long delay) {
        Long due = RT.timers.putIfAbsent(key, now + delay);
        if (due == null) due = now + delay;
        // Long.MAX_VALUE marks a key that has fired.
        if (due == Long.MAX_VALUE || now < due) return false;
        RT.timers.put(key, Long.MAX_VALUE);
        return true;
    }

    /** Night on the overworld clock: day time 13000 to 23000. */
    static boolean isNight(ServerLevel level) {
        long t = StoryTime.dayTime(level);
        return t >= 13000 && t < 23000;
    }

    // ---------------------------------------------------------------- effects

    /** A screen shake for each player, its strength scaled by the config's shakeStrength. */
    static void shake(List<ServerPlayer> ps, float seconds, float strength) {
        broadcast(ps, new EffectPayloads.ScreenEffect("shake", seconds,
                strength * MonsterPetsConfig.get().shakeStrength));
    }

    /** Sends the payload to every player whose client can receive it. */
    static void broadcast(List<ServerPlayer> ps, CustomPacketPayload payload) {
        for (ServerPlayer p : ps)
            if (ServerPlayNetworking.canSend(p, payload.type())) ServerPlayNetworking.send(p, payload);
    }

    /** Minecraft yaw of the direction from (fromX, fromZ) toward (x, z); the inverse of {@link StoryWorld#dir}. */
    static float yawToward(double x, double z, double fromX, double fromZ) {
        return (float) Math.toDegrees(Math.atan2(-(x - fromX), z - fromZ));
    }

    // ---------------------------------------------------------------- animals

    /**
     * Animals with AI within 40 blocks of the players stop and face {@code look} until game tick
     * {@code untilTick}. They are held in place by the tick rather than by NoAI, which would be
     * saved with them.
     */
    static void freezeAnimals(ServerLevel level, List<ServerPlayer> ps, Vec3 look, long untilTick) {
        for (ServerPlayer p : ps)
            for (Animal a : level.getEntitiesOfClass(Animal.class, p.getBoundingBox().inflate(40), a -> !a.isNoAi())) {
                Vec3 eye = a.getEyePosition();
                float pitch = (float) -Math.toDegrees(
                        Math.atan2(look.y - eye.y, Math.hypot(look.x - eye.x, look.z - eye.z)));
                RT.frozen.put(a, new Frozen(a.position(), yawToward(look.x, look.z, eye.x, eye.z), pitch, untilTick));
            }
    }

    /** Puts each frozen animal back in place, looking at its spot, until its time is up. */
    private static void holdFrozen(long now) {
        RT.frozen.entrySet().removeIf(e -> now >= e.getValue().until() || e.getKey().isRemoved());
        RT.frozen.forEach((a, f) -> {
            a.setPos(f.at());
            a.setDeltaMovement(Vec3.ZERO);
            a.setYRot(f.yaw());
            a.setYHeadRot(f.yaw());
            a.setXRot(f.pitch());
        });
    }

    /** Spawns one food animal on the ground at (x, z), tagged so the food-loss guards keep it. */
    static void spawnAnimal(ServerLevel level, double x, double z) {
        Entity e = FOOD_ANIMALS.get(RT.rnd.nextInt(FOOD_ANIMALS.size())).create(level, EntitySpawnReason.EVENT);
        if (e == null) return;
        e.setPos(x, StoryWorld.groundY(level, (int) Math.floor(x), (int) Math.floor(z)), z);
        e.setYRot(RT.rnd.nextFloat() * 360f);
        e.addTag(FoodLoss.KEEP_TAG);
        level.addFreshEntity(e);
    }

    // ---------------------------------------------------------------- places

    /**
     * The glade with the red cross, the story's target: made once, crossMinDistance to
     * crossMaxDistance from the house (or the origin) in a direction over land. Sets routeYaw.
     */
    static Anchor ensureCross(ServerLevel overworld, StorySession s, ServerPlayer p) {
        Anchor g = s.sites.get("glade");
        if (g != null) return g;
        MonsterPetsConfig cfg = MonsterPetsConfig.get();
        Anchor from = s.sites.getOrDefault("house", s.origin);
        double fx = from != null ? from.x() : p.getX(), fz = from != null ? from.z() : p.getZ();
        double dist = cfg.crossMinDistance
                + RT.rnd.nextInt(Math.max(1, cfg.crossMaxDistance - cfg.crossMinDistance + 1));
        float yaw = StoryWorld.landDirection(overworld, fx, fz, 32, dist, Float.NaN, new float[0], 0, RT.rnd);
        double[] d = StoryWorld.dir(yaw);
        Anchor site = StoryWorld.findSite(overworld, fx + d[0] * dist, fz + d[1] * dist, yaw, 32, false);
        g = StoryWorld.prepareGlade(overworld, site);
        s.sites.put("glade", g);
        s.routeYaw = yaw;
        s.setDirty();
        MonsterPetsMod.LOGGER.info("Story: glade at {} {} {}, route yaw {}",
                (int) g.x(), (int) g.y(), (int) g.z(), yaw);
        return g;
    }

    /**
     * Fills a door opening (feet and head) with veil blocks. Only air is replaced and only placed
     * positions are recorded, so removal never touches blocks that were there before.
     */
    static void veilDoor(ServerLevel level, BlockPos feet, List<BlockPos> placed) {
        for (BlockPos p : List.of(feet, feet.above())) {
            if (!level.getBlockState(p).isAir()) continue;
            level.setBlock(p, MonsterPetsRegistries.VEIL.defaultBlockState(), 3);
            placed.add(p);
        }
    }

    /** Removes the veil blocks placed at the recorded positions and clears the list. */
    static void removeBarriers(ServerLevel level, List<BlockPos> placed) {
        FinaleDirector.removeRing(level, placed);
    }

    // ---------------------------------------------------------------- chapter one: SIGNALS to HOUSE

    // ---------------------------------------------------------------- chapter two: FOOD_LOSS to COMPLETED
}
