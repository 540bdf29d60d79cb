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
import me.c356.wearemonsterpets.scene.PropTrack;
import me.c356.wearemonsterpets.scene.SceneDefinition;
import me.c356.wearemonsterpets.scene.SceneEvent;
import me.c356.wearemonsterpets.scene.SceneGeometry;
import me.c356.wearemonsterpets.scene.SceneLibrary;
import me.c356.wearemonsterpets.scene.SceneParams;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;
import me.c356.wearemonsterpets.scene.StoryScenes;
import me.c356.wearemonsterpets.structure.StructureSceneDirector;
import me.c356.wearemonsterpets.structure.StructureService;
import me.c356.wearemonsterpets.structure.StubStructures;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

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
        if (now % 20 == 0) {
            trackFragments(server, level, s, ps);
            exhaust(s, ps);
        }
        hint(s, ps, now);

        switch (s.stage) {
            case INTRO -> {
                if (s.stageActiveTicks >= MonsterPetsConfig.pace(MonsterPetsConfig.get().introSeconds)) advance(s, now);
            }
            case SIGNALS -> signals(server, level, s, ps, now);
            case TRACKS -> tracks(level, s, ps, now);
            case NIGHT_PASS -> nightPass(server, level, s, ps, now);
            case HOUSE -> house(server, level, s, ps, now);
            case FOOD_LOSS -> foodLoss(server, level, s, ps, now);
            case FIRST_FEED -> {
                if (chapterOffer(server, level, s, ps, "first", MonsterPetsConfig.get().firstFeedPortionsPerPlayer))
                    advance(s, now);
            }
            case MILL -> mill(server, level, s, ps, now);
            case TOWER -> tower(server, level, s, ps, now);
            case TEMPLE -> temple(server, level, s, ps, now);
            case ESCORT -> escort(server, level, s, ps, now);
            // FinaleDirector.tick below runs the finale; COMPLETED never gets here.
            case FINALE, COMPLETED -> { }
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

    /** A second's exhaustion for participants in the story zone, and more for those refusing an offer. */
    private static void exhaust(StorySession s, List<ServerPlayer> ps) {
        MonsterPetsConfig cfg = MonsterPetsConfig.get();
        for (ServerPlayer p : ps) {
            if (FoodLoss.inZone(s, p.getX(), p.getZ())) p.causeFoodExhaustion(cfg.storyZoneExhaustionPerSecond);
            FeedingRules.PlayerFood f = s.food.get(p.getUUID());
            if (f != null && f.activeRefusalOffer != null) p.causeFoodExhaustion(cfg.refuserExhaustionPerSecond);
        }
    }

    /**
     * Every hintIntervalSeconds (through pace), a thud from the direction of the place the story
     * waits at (the chapter's target, the glade from the escort on) for participants away from it.
     */
    private static void hint(StorySession s, List<ServerPlayer> ps, long now) {
        if (s.lastHintTick >= 0 && now - s.lastHintTick < MonsterPetsConfig.pace(MonsterPetsConfig.get().hintIntervalSeconds)) return;
        s.lastHintTick = now;
        Anchor g = s.sites.get(switch (s.stage) {
            case MILL, TOWER, TEMPLE -> "target:" + s.stage.name().toLowerCase(Locale.ROOT);
            case ESCORT, FINALE -> "glade";
            default -> "";
        });
        if (g == null) return;
        for (ServerPlayer p : ps)
            if (Math.hypot(p.getX() - g.x(), p.getZ() - g.z()) > MonsterPetsConfig.get().homeRadius)
                StorySounds.from(p, g.x(), g.z(), StorySounds.THUD, 5, 0.9f);
    }

    /** Scenes in the overworld carry blood once the Keeper has taken an animal. */
    public static boolean bloodied(ServerLevel level) {
        return level == level.getServer().overworld() && StorySession.get(level.getServer()).animalsTaken > 0;
    }

    /** Blocks inside a placed story structure (between its "site:min" and "site:max" markers) are left alone. */
    public static boolean protectedPos(ServerLevel level, BlockPos p) {
        if (level != level.getServer().overworld()) return false;
        StorySession s = StorySession.get(level.getServer());
        for (Map.Entry<String, BlockPos> e : s.markers.entrySet()) {
            if (!e.getKey().endsWith(":min")) continue;
            BlockPos min = e.getValue(), max = s.markers.get(e.getKey().replace(":min", ":max"));
            if (max != null && p.getX() >= min.getX() && p.getX() <= max.getX() && p.getY() >= min.getY()
                    && p.getY() <= max.getY() && p.getZ() >= min.getZ() && p.getZ() <= max.getZ()) return true;
        }
        return false;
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
            level.setBlock(p, MonsterPetsRegistries.VEIL.defaultBlockState(), Block.UPDATE_ALL);
            placed.add(p);
        }
    }

    /** Removes the veil blocks placed at the recorded positions and clears the list. */
    static void removeVeil(ServerLevel level, List<BlockPos> placed) {
        FinaleDirector.removeRing(level, placed);
    }

    // ---------------------------------------------------------------- chapter one: SIGNALS to HOUSE

    /** The presence scenes in the order SIGNALS shows them. */
    static final List<String> PRESENCES = List.of(StoryScenes.PRESENCE_FINGERS, StoryScenes.PRESENCE_STEP,
            StoryScenes.PRESENCE_SILHOUETTE);
    /** Seconds between the Keeper's direct appearances in SIGNALS (through pace). */
    static final int PRESENCE_GAP_SECONDS = 90;
    /** How far out the full body is shown, in blocks. */
    static final double BODY_DIST = 64;
    /** Planned footprints of the tracks, and how far out the first one lies. */
    static final int TRACK_COUNT = 8;
    static final double TRACK_START = 24;

    /** SIGNALS: the presences one at a time, each a gap after the last appearance; then TRACKS. */
    static void signals(MinecraftServer server, ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        if (RT.running.contains("presence")) return;
        String id = PRESENCES.stream().filter(k -> !s.presenceShown.contains(k)).findFirst().orElse(null);
        if (id == null) {
            advance(s, now);
            return;
        }
        long since = Math.max(s.stageStartTick, s.lastDirectAppearanceTick);
        if (busy() || now - since < MonsterPetsConfig.pace(PRESENCE_GAP_SECONDS)) return;
        ServerPlayer p = ps.get(0);
        Anchor a = presenceAnchor(level, p, id);
        if (runScene(s, "presence", l -> MonsterPetsMod.scenes().play(level, id, NightEvents.nightLight(level), a, l),
                new ServerSceneDirector.Listener() {
                    @Override
                    public void onEvent(ServerSceneDirector.Instance i, SceneEvent e) {
                        // The step's feet land as the night pass's do, felt without a print.
                        if (e.id().equals("foot_contact")) shake(participants(server, s), 1.0f, 0.5f);
                    }
                }, server)) {
            s.presenceShown.add(id);
            s.lastPresenceTick = now;
        }
        // Set even when the scene did not start, so a failing scene is retried only after a gap.
        s.lastDirectAppearanceTick = now;
        s.setDirty();
    }

    /**
     * The fingers rise behind a tree canopy ahead of the player, facing them; the step walks across
     * the view where the legs are seen; the silhouette stands there, placed so that its turn ends
     * with its back to the player.
     */
    static Anchor presenceAnchor(ServerLevel level, ServerPlayer p, String id) {
        if (id.equals(StoryScenes.PRESENCE_FINGERS)) {
            double[] at = StoryWorld.behindTrees(level, p.getX(), p.getZ(), p.getYRot(), 24, 56, 45);
            return onGround(level, at[0], at[1], yawToward(p.getX(), p.getZ(), at[0], at[1]));
        }
        Anchor a = crossing(level, p);
        return id.equals(StoryScenes.PRESENCE_STEP) ? a : new Anchor(a.x(), a.y(), a.z(),
                yawToward(a.x(), a.z(), p.getX(), p.getZ()) - StoryScenes.turnAwayYaw());
    }

    /** BODY_DIST out along the yaw where most of a giant's legs are seen, facing across the view. */
    static Anchor crossing(ServerLevel level, ServerPlayer p) {
        float yaw = legsYaw(p, BODY_DIST);
        double[] d = StoryWorld.dir(yaw);
        return onGround(level, p.getX() + d[0] * BODY_DIST, p.getZ() + d[1] * BODY_DIST, yaw + 90);
    }

    static Anchor onGround(ServerLevel level, double x, double z, float yaw) {
        return new Anchor(x, StoryWorld.groundY(level, (int) Math.floor(x), (int) Math.floor(z)), z, yaw);
    }

    /** The yaw within 40 degrees of the player's look along which most of a giant's legs are seen at dist. */
    static float legsYaw(ServerPlayer p, double dist) {
        float best = p.getYRot();
        int most = -1;
        for (int off : new int[]{0, -20, 20, -40, 40}) {
            int n = Sight.legsVisible(p, p.getYRot() + off, dist);
            if (n > most) {
                most = n;
                best = p.getYRot() + off;
            }
        }
        return best;
    }

    /** TRACKS: a line of prints planned over land, each carved in turn once nobody can see its spot; then NIGHT_PASS. */
    static void tracks(ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        if (s.trackPrints.isEmpty()) {
            ServerPlayer p = ps.get(0);
            s.trackYaw = StoryWorld.landDirection(level, p.getX(), p.getZ(), TRACK_START,
                    TRACK_START + 16 * (TRACK_COUNT - 1), Float.NaN, new float[0], 0, RT.rnd);
            s.trackPrints.addAll(StoryWorld.planTracks(level, p.getX(), p.getZ(), s.trackYaw, TRACK_START, TRACK_COUNT));
            s.trackCarved = 0;
            s.setDirty();
            MonsterPetsMod.LOGGER.info("Story: tracks planned from {} {} yaw {}", p.getBlockX(), p.getBlockZ(), s.trackYaw);
        }
        while (s.trackCarved < s.trackPrints.size()) {
            BlockPos c = s.trackPrints.get(s.trackCarved);
            // Planned prints carry a placeholder y, so the sight test uses the ground under them.
            BlockPos ground = new BlockPos(c.getX(), StoryWorld.groundY(level, c.getX(), c.getZ()), c.getZ());
            if (!Sight.unseen(ps, StoryWorld.printArea(ground))) return;
            StoryWorld.carvePrint(level, c, s.trackYaw, s.trackCarved == s.trackPrints.size() - 1);
            s.trackCarved++;
            s.setDirty();
            MonsterPetsMod.LOGGER.info("Story: track print {} carved at {}", s.trackCarved, ground);
        }
        advance(s, now);
    }

    /**
     * NIGHT_PASS: at night the body walks across the view along the sampled ground, a giant print and a
     * shake at each step; then the hand takes an animal a player sees; then HOUSE.
     */
    static void nightPass(MinecraftServer server, ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        if (RT.running.contains("night_pass") || RT.running.contains("take_animal")) return;
        if (!s.isDone("night_pass")) {
            if (!isNight(level) || busy()) return;
            Anchor a = crossing(level, ps.get(0));
            SceneParams.Builder b = StoryScenes.nightBody(SceneParams.builder());
            groundTrack(level, a, 360, b);
            runScene(s, "night_pass", l -> MonsterPetsMod.scenes().play(level, StoryScenes.NIGHT_PASS, b.build(), a, l),
                    new ServerSceneDirector.Listener() {
                        @Override
                        public void onEvent(ServerSceneDirector.Instance i, SceneEvent e) {
                            if (!e.id().equals("foot_contact")) return;
                            Vector3d at = SceneGeometry.actorWorld(i.anchor(), i.definition().actor("body"), e.time())
                                    .transformPosition(new Vector3d());
                            StoryWorld.stepPrint(level, at.x, at.z, i.anchor().yaw(), StoryScenes.bodyScale(i.params()));
                            shake(participants(server, s), 1.0f, 0.5f);
                        }

                        @Override
                        public void onEnd(ServerSceneDirector.Instance i, boolean completed) {
                            if (completed) s.markDone("night_pass");
                        }
                    }, server);
            s.lastDirectAppearanceTick = now;
            return;
        }
        if (s.markDone("night_take")) {
            for (ServerPlayer p : ps) {
                Animal a = FoodLoss.visibleAnimalNear(level, p, 32);
                if (a != null && takeAnimal(server, level, s, p, a)) return;
            }
        }
        advance(s, now);
    }

    /** The ground under a walk of {@code len} centred on the anchor along its +Z, every 8 blocks, relative to the anchor. */
    static void groundTrack(ServerLevel level, Anchor a, double len, SceneParams.Builder b) {
        int n = (int) (len / 8) + 1;
        b.num("len", len).num("gn", n).num("gstep", 8).num("gfrom", -len / 2);
        for (int i = 0; i < n; i++) {
            Vector3d w = a.toWorld(0, 0, -len / 2 + 8 * i);
            b.num("gy" + i, StoryWorld.groundY(level, (int) Math.floor(w.x), (int) Math.floor(w.z)) - a.y());
        }
    }

    /**
     * The left hand takes the animal: the scene is placed so that its grip socket reaches the animal
     * when the carried-animal prop begins; the animal then rides that socket until the animal_gone
     * event, when it is discarded and counted. Returns whether the scene started.
     */
    static boolean takeAnimal(MinecraftServer server, ServerLevel level, StorySession s, ServerPlayer p, Animal animal) {
        SceneDefinition def = SceneLibrary.build(StoryScenes.TAKE_ANIMAL, SceneParams.EMPTY);
        PropTrack.CarriedAnimal prop = def.props().stream().filter(t -> t instanceof PropTrack.CarriedAnimal)
                .map(t -> (PropTrack.CarriedAnimal) t).findFirst().orElseThrow();
        // Facing the player; an anchor on the animal shows how far the grip lies from it.
        float yaw = yawToward(p.getX(), p.getZ(), animal.getX(), animal.getZ());
        Anchor probe = new Anchor(animal.getX(), animal.getY(), animal.getZ(), yaw);
        Vector3d grip = SceneGeometry.socketWorld(def, probe, prop.actorRole(), prop.socket(), prop.from())
                .transformPosition(new Vector3d());
        Anchor a = new Anchor(2 * probe.x() - grip.x, 2 * probe.y() - grip.y, 2 * probe.z() - grip.z, yaw);
        boolean started = runScene(s, "take_animal",
                l -> MonsterPetsMod.scenes().play(level, StoryScenes.TAKE_ANIMAL, NightEvents.nightLight(level), a, l),
                new ServerSceneDirector.Listener() {
                    @Override
                    public void onEvent(ServerSceneDirector.Instance i, SceneEvent e) {
                        if (!e.id().equals("animal_gone") || animal.isRemoved()) return;
                        animal.discard();
                        s.animalsTaken++;
                        s.setDirty();
                        MonsterPetsMod.LOGGER.info("Story: animal taken ({} so far)", s.animalsTaken);
                    }

                    @Override
                    public void onTick(ServerSceneDirector.Instance i, float t) {
                        if (!prop.visibleAt(t) || animal.isRemoved()) return;
                        Matrix4d m = SceneGeometry.socketWorld(i.definition(), i.anchor(), prop.actorRole(), prop.socket(), t);
                        if (m == null) return;
                        Vector3d at = m.transformPosition(new Vector3d());
                        animal.setPos(at.x, at.y, at.z);
                        animal.setDeltaMovement(Vec3.ZERO);
                    }
                }, server);
        if (started) {
            // Kept from the food-loss sweeps until the hand has taken it.
            animal.addTag(FoodLoss.KEEP_TAG);
            s.lastDirectAppearanceTick = level.getGameTime();
        }
        return started;
    }

    /**
     * HOUSE: the hands bring the house to a flat site in the lead player's view, the ground levelled
     * as it lands; its placement records the site and markers, the rules, graves and fragment 1.
     * Graves are placed only unseen, so they are retried each second; then FOOD_LOSS.
     */
    static void house(MinecraftServer server, ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        if (RT.running.contains("house")) return;
        if (!s.isDone("house_placed")) {
            if (busy()) return;
            Anchor site = StoryWorld.siteInView(level, ps.get(0), 20, 40, 30, false, (x, z) -> onParticipant(ps, x, z));
            if (site == null) return;
            Anchor a = new Anchor(site.x(), StoryWorld.flattenTarget(level, site.x(), site.z(), StoryWorld.SITE_HALF, 0),
                    site.z(), site.yaw());
            runScene(s, "house", l -> StructureSceneDirector.start(level, StubStructures.HOUSE, a,
                    () -> StoryWorld.flatten(level, a, StoryWorld.SITE_HALF, 12, 0),
                    placed -> housePlaced(server, level, s, a, placed), l),
                    new ServerSceneDirector.Listener() {}, server);
            s.lastDirectAppearanceTick = now;
            return;
        }
        if (!s.isDone("graves_placed")) {
            Anchor h = NightEvents.house(s);
            if (now % 20 != 0 || h == null || !Lore.placeGraves(level, s, ps, h.x(), h.z(), RT.rnd)) return;
            s.markDone("graves_placed");
        }
        advance(s, now);
    }

    /** True when a site at (x, z) would stand on a participant. */
    private static boolean onParticipant(List<ServerPlayer> ps, double x, double z) {
        return ps.stream().anyMatch(q -> Math.hypot(q.getX() - x, q.getZ() - z) < StoryWorld.SITE_HALF + 2);
    }

    /** The house stands: its site, bounds and spawn, the rules lectern at the spawn facing the door, fragment 1. */
    static void housePlaced(MinecraftServer server, ServerLevel level, StorySession s, Anchor a,
                            StructureService.Placed placed) {
        s.sites.put("house", a);
        s.markers.put("house:min", placed.min());
        s.markers.put("house:max", placed.max());
        List<StructureService.WorldMarker> spawns = placed.markers("spawn"), frames = placed.markers("fragment");
        BlockPos spawn = spawns.isEmpty() ? BlockPos.containing(a.x(), a.y(), a.z()) : spawns.getFirst().pos();
        if (!spawns.isEmpty()) s.markers.put("house:spawn", spawn);
        if (!frames.isEmpty()) MapFragments.spawn(level, s, 1, frames.getFirst().pos(), frames.getFirst().facing());
        Lore.placeRules(level, spawn, placed.rotation().rotate(Direction.SOUTH));
        if (Lore.placeGraves(level, s, participants(server, s), a.x(), a.z(), RT.rnd)) s.markDone("graves_placed");
        s.markDone("house_placed");
        s.setDirty();
        MonsterPetsMod.LOGGER.info("Story: house placed at {} .. {}", placed.min(), placed.max());
    }

    // ---------------------------------------------------------------- chapter two: FOOD_LOSS to COMPLETED

    /** Paced seconds between the beats of chapter two: a stage's first beat, and the escort scenes. */
    private static final int BEAT_GAP_SECONDS = 60;

    /**
     * FOOD_LOSS: food animals and fish vanish where nobody sees (with removeAnimals), crops wither,
     * and the hand takes an animal a participant sees; with none around, one is spawned where
     * nobody sees it, to be taken once someone looks. Over once the take has begun, the beat gap
     * has passed and no food animal is left around the house.
     */
    private static void foodLoss(MinecraftServer server, ServerLevel level, StorySession s,
                                 List<ServerPlayer> ps, long now) {
        if (now % 20 != 0) return;
        boolean remove = MonsterPetsConfig.get().removeAnimals;
        if (remove) {
            FoodLoss.sweepUnseen(level, ps, 4, 16);
            FoodLoss.removeUnseenFar(level, s, ps, 4);
        }
        FoodLoss.wither(level, s, ps, 8);
        if (!s.isDone("food_loss_take")) {
            if (busy()) return;
            for (ServerPlayer p : ps) {
                Animal a = FoodLoss.visibleAnimalNear(level, p, 32);
                if (a != null) {
                    if (takeAnimal(server, level, s, p, a)) s.markDone("food_loss_take");
                    return;
                }
                if (FoodLoss.animalsNear(level, p, 32) == 0) FoodLoss.spawnUnseenAnimal(level, p, ps);
            }
            return;
        }
        Anchor home = s.sites.getOrDefault("house", s.origin);
        if (s.stageActiveTicks >= MonsterPetsConfig.pace(BEAT_GAP_SECONDS)
                && (!remove || FoodLoss.countAnimals(level, s, home.x(), home.z()) == 0)) advance(s, now);
    }

    /**
     * A chapter's offer ({@code key}): played (again, after a scene that ended early) until its
     * consideration window opens, then "key_offer_done" is marked once StoryFood.tick has resolved
     * it. True when done.
     */
    private static boolean chapterOffer(MinecraftServer server, ServerLevel level, StorySession s,
                                        List<ServerPlayer> ps, String key, int[] portionsPerPlayer) {
        StorySession.Offer o = s.offer(key);
        if (o == null || o.considerationEndTick <= 0) StoryFood.runOffer(server, level, s, ps, key, portionsPerPlayer);
        else if (o.resolved) s.markDone(key + "_offer_done");
        return s.isDone(key + "_offer_done");
    }

    /** MILL: after the beat gap the mill with fragment 2 is placed, then its offer; done, TOWER. */
    private static void mill(MinecraftServer server, ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        if (!s.sites.containsKey("target:mill")) {
            if (s.stageActiveTicks >= MonsterPetsConfig.pace(BEAT_GAP_SECONDS))
                placeChapter(server, level, s, ps, StubStructures.MILL, 2);
        } else if (chapterOffer(server, level, s, ps, "mill", MonsterPetsConfig.get().millPortionsPerPlayer)) {
            advance(s, now);
        }
    }

    /**
     * TOWER: NightEvents' night visit comes first (when there is a house to visit); the beat gap
     * after its morning the tower with fragment 3 is placed, the Keeper is seen walking away
     * (tower_view), then the tower offer; done, TEMPLE.
     */
    private static void tower(MinecraftServer server, ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        if (!s.sites.containsKey("target:tower")) {
            if (s.isDone("house_placed") && !s.isDone("visit_done")) return;
            long since = s.isDone("visit_done") ? now - s.number("wake_tick", now) : s.stageActiveTicks;
            if (since >= MonsterPetsConfig.pace(BEAT_GAP_SECONDS))
                placeChapter(server, level, s, ps, StubStructures.TOWER, 3);
        } else if (!s.isDone(StoryScenes.TOWER_VIEW)) {
            if (busy()) return;
            // The body stands beyond the tower as the first participant sees it, facing them.
            Anchor t = s.sites.get("target:tower");
            ServerPlayer p = ps.get(0);
            double[] d = StoryWorld.dir(yawToward(t.x(), t.z(), p.getX(), p.getZ()));
            double x = t.x() + d[0] * 32, z = t.z() + d[1] * 32;
            Anchor at = new Anchor(x, StoryWorld.groundY(level, (int) Math.floor(x), (int) Math.floor(z)), z,
                    yawToward(p.getX(), p.getZ(), x, z));
            // The walk-out's ground: it starts 2r to the anchor's -X after the U-turn and heads along its -Z.
            Anchor out = at.withOffset(-2 * StoryScenes.towerTurnRadius(MonsterPetsConfig.get().fullBodyScale), 0, 0);
            SceneParams.Builder b = SceneParams.builder().putAll(NightEvents.nightLight(level));
            groundTrack(level, new Anchor(out.x(), out.y(), out.z(), out.yaw() + 180), 360, b);
            runScene(s, StoryScenes.TOWER_VIEW, l -> MonsterPetsMod.scenes().play(level, StoryScenes.TOWER_VIEW,
                    b.build(), at, l), new ServerSceneDirector.Listener() {
                @Override
                public void onEnd(ServerSceneDirector.Instance i, boolean completed) {
                    s.markDone(StoryScenes.TOWER_VIEW);
                }
            }, server);
        } else if (chapterOffer(server, level, s, ps, "tower", MonsterPetsConfig.get().towerPortionsPerPlayer)) {
            advance(s, now);
        }
    }

    /**
     * TEMPLE: after the beat gap the temple with fragment 4 on its altar is placed. When a
     * participant is inside, the foot blocks the door, then the eye looks in. Whoever holds
     * fragment 4 (the chapter's end for NightEvents) finds the diary pages with it; the assembled
     * map moves the story on to ESCORT.
     */
    private static void temple(MinecraftServer server, ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        if (s.mapAssembled) {
            advance(s, now);
            return;
        }
        if (!s.sites.containsKey("target:temple")) {
            if (s.stageActiveTicks >= MonsterPetsConfig.pace(BEAT_GAP_SECONDS))
                placeChapter(server, level, s, ps, StubStructures.TEMPLE, 4);
            return;
        }
        if (s.fragments.contains(4) && !s.isDone("diary")) {
            for (ServerPlayer p : ps) if (MapFragments.held(p).contains(4) && s.markDone("diary"))
                for (int n = 1; n <= Lore.DIARY_PAGES; n++) Lore.giveDiaryPage(p, n);
        }
        BlockPos min = s.markers.get("temple:min"), max = s.markers.get("temple:max");
        if (s.markers.get("temple:door") == null || busy()) return;
        if (!s.isDone(StoryScenes.FOOT_BLOCK)) {
            if (ps.stream().anyMatch(p -> Openings.inside(p, min, max)))
                atTempleDoor(server, level, s, StoryScenes.FOOT_BLOCK, NightEvents.nightLight(level), "foot_contact", "exit_open");
        } else if (!s.isDone(StoryScenes.TEMPLE_PEEK)) {
            atTempleDoor(server, level, s, StoryScenes.TEMPLE_PEEK, NightEvents.nightEye(level), "eye_open", null);
        }
    }

    /**
     * Plays scene {@code id} once at the temple door, facing in: the door is veiled from event
     * {@code veilAt} until event {@code openAt} or the scene's end, which marks {@code id} done.
     */
    private static void atTempleDoor(MinecraftServer server, ServerLevel level, StorySession s, String id,
                                     SceneParams params, String veilAt, String openAt) {
        BlockPos door = s.markers.get("temple:door");
        Anchor t = s.sites.get("target:temple");
        // Structures turn by quarter turns, so the inward yaw is the nearest one toward the site.
        Anchor at = new Anchor(door.getX() + 0.5, door.getY(), door.getZ() + 0.5,
                Math.round(yawToward(t.x(), t.z(), door.getX() + 0.5, door.getZ() + 0.5) / 90f) * 90f);
        List<BlockPos> veil = new ArrayList<>();
        runScene(s, id, l -> MonsterPetsMod.scenes().play(level, id, params, at, l), new ServerSceneDirector.Listener() {
            @Override
            public void onEvent(ServerSceneDirector.Instance i, SceneEvent event) {
                if (event.id().equals(openAt)) removeVeil(level, veil);
                if (!event.id().equals(veilAt)) return;
                for (Openings.Opening o : Openings.find(level, s.markers.get("temple:min"), s.markers.get("temple:max")))
                    if (o.kind() == Openings.Kind.DOOR) veilDoor(level, o.feet(), veil);
            }

            @Override
            public void onEnd(ServerSceneDirector.Instance i, boolean completed) {
                removeVeil(level, veil);
                s.markDone(id);
            }
        }, server);
    }

    /**
     * Carries structure {@code id} in where the first participant looks and records it: site
     * "target:id", markers "id:min", "id:max" and "id:kind" for its spawn and door markers, and map
     * fragment {@code fragment} at its fragment marker. The ground levels when the structure lands.
     */
    private static void placeChapter(MinecraftServer server, ServerLevel level, StorySession s,
                                     List<ServerPlayer> ps, String id, int fragment) {
        if (busy() || level.getGameTime() % 20 != 0) return;
        Anchor site = StoryWorld.siteInView(level, ps.get(0), 32, 64, 40, id.equals(StubStructures.TOWER),
                (x, z) -> onParticipant(ps, x, z)
                        || s.sites.values().stream().anyMatch(a -> FoodLoss.dist2(a, x, z) < 24 * 24));
        if (site == null) return;
        Anchor at = new Anchor(site.x(), StoryWorld.flattenTarget(level, site.x(), site.z(), StoryWorld.SITE_HALF, 0),
                site.z(), site.yaw());
        runScene(s, id + "_place", l -> StructureSceneDirector.start(level, id, at,
                () -> StoryWorld.flatten(level, at, StoryWorld.SITE_HALF, 12, 0), placed -> {
                    s.sites.put("target:" + id, at);
                    s.markers.put(id + ":min", placed.min());
                    s.markers.put(id + ":max", placed.max());
                    for (StructureService.WorldMarker m : placed.markers()) {
                        if (m.kind().equals("fragment")) MapFragments.spawn(level, s, fragment, m.pos(), m.facing());
                        else s.markers.put(id + ":" + m.kind(), m.pos());
                    }
                    s.setDirty();
                }, l), new ServerSceneDirector.Listener() {}, server);
    }

    /**
     * ESCORT: on the way to the glade the Keeper walks alongside, an escort scene every beat gap
     * while everyone is 70 blocks or more from it; once someone arrives at the cross (as the finale
     * itself waits for), FINALE.
     */
    private static void escort(MinecraftServer server, ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        if (FinaleDirector.arrived(s, ps)) {
            advance(s, now);
            return;
        }
        Anchor g = s.sites.get("glade");
        if (g == null || busy() || ps.stream().anyMatch(p -> Math.hypot(p.getX() - g.x(), p.getZ() - g.z()) < 70)
                || !timer(StoryScenes.ESCORT, now, MonsterPetsConfig.pace(BEAT_GAP_SECONDS))) return;
        ServerPlayer p = ps.get(0);
        // Facing along the route, so the steps and the hand pass on either side of it.
        Anchor at = new Anchor(p.getX(), StoryWorld.groundY(level, p.getBlockX(), p.getBlockZ()), p.getZ(),
                yawToward(g.x(), g.z(), p.getX(), p.getZ()));
        runScene(s, StoryScenes.ESCORT, l -> MonsterPetsMod.scenes().play(level, StoryScenes.ESCORT,
                NightEvents.nightLight(level), at, l), new ServerSceneDirector.Listener() {}, server);
    }
}

