package me.c356.wearemonsterpets.story;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.carry.ForceFeedDirector;
import me.c356.wearemonsterpets.carry.PlayerCarryController;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.food.FoodService;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneDefinition;
import me.c356.wearemonsterpets.scene.SceneEvent;
import me.c356.wearemonsterpets.scene.SceneGeometry;
import me.c356.wearemonsterpets.scene.SceneLibrary;
import me.c356.wearemonsterpets.scene.SceneParams;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;
import me.c356.wearemonsterpets.scene.SlabOfferTrajectory;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The food system's meeting points with the story: the offer scene and resolver, the
 * forced feeding trigger, eating credit, and the food starvation exemption. */
public final class StoryFood {

    private StoryFood() {}

    // ------------------------------------------------------------------ offers

    /** Offer scene parameters for the given slab states. */
    static SceneParams offerParams(int[] states) {
        // Keys are "slabs", "slabN" and "dropN"; the hand drop takes the state scaled by 0.1, e.g.
        // state 7 gives 0.7.
        SceneParams.Builder b = SceneParams.builder().num("slabs", states.length);
        for (int i = 0; i < states.length; i++) {
            b.num("slab" + i, states[i]);
            b.num("drop" + i, SlabOfferTrajectory.handDropFor(states[i] * 0.1f));
        }
        return b.build();
    }

    /** True when a column is clear: solid ground under it, and no solid block or fluid
     * from y to y+clear. */
    static boolean clearColumn(ServerLevel level, int x, int y, int z, int clear) {
        // The ground cell is y-1 and must be solid, non-air and fluid-free; the loop checks y to
        // y+clear inclusive, so clear+1 cells.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y - 1, z);
        BlockState ground = level.getBlockState(p);
        if (ground.isAir() || !ground.getFluidState().isEmpty() || !ground.isSolidRender()) return false;
        for (int k = 0; k <= clear; k++) {
            BlockState st = level.getBlockState(p.set(x, y + k, z));
            if ((!st.isAir() && !st.canBeReplaced()) || !st.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    /** True when the column holds no non-replaceable blocks and no fluid (ground not required). */
    static boolean airColumn(ServerLevel level, int x, int y, int z, int clear) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Inclusive bound: clear+1 cells from y upward.
        for (int k = 0; k <= clear; k++) {
            BlockState st = level.getBlockState(p.set(x, y + k, z));
            if ((!st.isAir() && !st.canBeReplaced()) || !st.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    /**
     * The offer's spot: a free patch in front of the player, scored by angle and distance.
     * Higher relax levels widen the search area and loosen the ground checks.
     */
    static Anchor offerAnchor(ServerLevel level, ServerPlayer p, SceneParams params, int slabCount, int relax) {
        SceneDefinition def = SceneLibrary.build("offer_food", params);
        // Relax 0: 6-10 blocks, within 35 degrees, 6 clear; 1: 4-14, 45, 3 clear; 2: 4-14, 63,
        // loose outer cells; 3: 4-16, any direction, 8-block height difference.
        double rMin = relax == 0 ? 6.0 : 4.0;
        double rMax = relax == 0 ? 10.0 : (relax < 3 ? 14.0 : 16.0);
        double aMax = relax == 0 ? 35.0 : (relax == 1 ? 45.0 : (relax == 2 ? 63.0 : 180.0));
        int clear = relax == 0 ? 6 : 3;
        Anchor best = null;
        double bestScore = Double.MAX_VALUE;
        for (double r = rMin; r <= rMax; r += 1.0) {
            // Steps of 7 degrees; at 35 that is 11 angles from -35 to 35, at 180 it runs -180 to
            // 177.
            for (double a = -aMax; a <= aMax; a += 7.0) {
                double[] d = StoryWorld.dir((float) (p.getYRot() + a));
                double x = p.getX() + d[0] * r;
                double z = p.getZ() + d[1] * r;
                int y = StoryWorld.groundY(level, (int) Math.floor(x), (int) Math.floor(z));
                // Skips spots more than 3 blocks, or 8 at relax 3, above or below the player's
                // feet.
                if (Math.abs(y - p.getY()) > (relax >= 3 ? 8 : 3)) continue;
                float yaw = StoryDirector.yawToward(x, z, p.getX(), p.getZ()) + 180.0f;
                Anchor cand = new Anchor(x, y, z, yaw);
                boolean ok = true;
                // Every slab's rest spot needs its 3x3 footprint to pass; the first failing cell
                // ends all loops.
                for (int i = 0; i < slabCount && ok; i++) {
                    SceneGeometry.SlabRest rest = SceneGeometry.slabRest(def, cand, i);
                    for (int ox = -1; ox <= 1 && ok; ox++) {
                        for (int oz = -1; oz <= 1 && ok; oz++) {
                            int cx = (int) Math.floor(rest.pivot().x) + ox;
                            int cz = (int) Math.floor(rest.pivot().z) + oz;
                            boolean edge = ox != 0 || oz != 0;
                            // relax 2+: the outer cells only need free space above,
                            // not level solid ground.
                            ok = (relax >= 2 && edge)
                                    ? StoryWorld.groundY(level, cx, cz) <= y
                                            && airColumn(level, cx, y, cz, clear)
                                    : StoryWorld.groundY(level, cx, cz) == y
                                            && clearColumn(level, cx, y, cz, clear);
                        }
                    }
                }
                if (!ok) continue;
                // Lower is better: small angles and distances near 7.5 win; e.g. a=14, r=9 scores
                // 1.4+1.5=2.9. Ties keep the earlier spot.
                double score = Math.abs(a) / 10.0 + Math.abs(r - 7.5);
                if (score < bestScore) {
                    bestScore = score;
                    best = cand;
                }
            }
        }
        // Null when no candidate passes.
        return best;
    }

    /** Start the offer scene. */
    static void runOffer(MinecraftServer server, ServerLevel level, StorySession s,
                         List<ServerPlayer> ps, String key, int[] range) {
        // Returns without starting anything while another scene is running.
        if (StoryDirector.busy()) return;
        int[] all = FeedingRules.slabStates(ps.size(), range, MonsterPetsConfig.get().foodProfile);
        // The offer scene carries at most six slabs, so only the first six are offered.
        int[] states = Arrays.copyOf(all, Math.min(6, all.length));
        SceneParams params = offerParams(states);
        // The offer anchors on the first participant not in water; when everyone is
        // in water, the offer waits.
        ServerPlayer viewer = ps.stream().filter(p -> !p.isInWater()).findFirst().orElse(null);
        if (viewer == null) {
            if (StoryDirector.timer("offer_water:" + key, level.getGameTime(), 600)) {
                MonsterPetsMod.LOGGER.info("Offer {}: waiting, every participant is in water", key);
            }
            return;
        }
        // The longer the offer has waited, the more the placement demands relax; an
        // offer that cannot be placed even fully relaxed is logged.
        long now = level.getGameTime();
        // The first attempt for this key stores the current tick; the entry stays until a spot is
        // found.
        long since = now - StoryDirector.RT.timers.computeIfAbsent(
                "offer_try:" + key, k -> now);
        // Over 120, 300 and 500 ticks of waiting (6, 15 and 25 seconds) give relax 1, 2 and 3.
        int relax = since > 500 ? 3 : since > 300 ? 2 : since > 120 ? 1 : 0;
        Anchor found = null;
        // Stricter levels are tried first, so a looser level is used only when all stricter ones
        // fail.
        for (int r = 0; r <= relax && found == null; r++) {
            found = offerAnchor(level, viewer, params, states.length, r);
        }
        final Anchor anchor = found;
        if (anchor == null) {
            // Logged only at full relax, rate-limited by a 600-tick timer.
            if (relax == 3 && StoryDirector.timer("offer_nospot:" + key, now, 600)) {
                MonsterPetsMod.LOGGER.info("Offer {}: no free spot around {} at {} {} {} (in water: {})",
                        key, viewer.getName().getString(), (int) viewer.getX(), (int) viewer.getY(),
                        (int) viewer.getZ(), viewer.isInWater());
            }
            return;
        }
        // Reset so the next placement for this key starts strict again.
        StoryDirector.RT.timers.remove("offer_try:" + key);
        StoryDirector.runScene(s, key + "_offer", l -> {
            // An existing record for the key is reused, so the present set is replaced, not added
            // to.
            StorySession.Offer o = s.offer(key);
            if (o == null) {
                o = new StorySession.Offer();
                o.id = key;
                o.stageKey = s.stage.name();
                s.offers.add(o);
            }
            o.present.clear();
            for (ServerPlayer p : ps) o.present.add(p.getUUID());
            s.setDirty();
            return MonsterPetsMod.scenes().play(level, "offer_food", params, anchor, l);
        }, new ServerSceneDirector.Listener() {
            @Override
            public void onEvent(ServerSceneDirector.Instance inst, SceneEvent event) {
                if (!event.id().equals("food_available_cutting_enabled")) return;
                // The event subject is the slab index; a non-numeric subject throws here.
                int i = Integer.parseInt(event.subject());
                SceneGeometry.SlabRest rest = SceneGeometry.slabRest(inst.definition(), inst.anchor(), i);
                // Clear replaceable blocks around the slab's rest spot.
                BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        // Clears two layers from the anchor height over a 3x3 around the pivot,
                        // removing only replaceable, non-air, fluid-free blocks, with no drops.
                        for (int oy = 0; oy <= 1; oy++) {
                            bp.set((int) Math.floor(rest.pivot().x) + ox,
                                    (int) Math.floor(inst.anchor().y()) + oy,
                                    (int) Math.floor(rest.pivot().z) + oz);
                            BlockState st = level.getBlockState(bp);
                            if (!st.isAir() && st.canBeReplaced() && st.getFluidState().isEmpty()) {
                                level.destroyBlock(bp, false);
                            }
                        }
                    }
                }
                // A name-based UUID from session, key and index gives the same slab the same id
                // whenever this event repeats in the session.
                UUID id = UUID.nameUUIDFromBytes(
                        (s.sessionId + ":" + key + ":" + i).getBytes(StandardCharsets.UTF_8));
                FoodService.get(server).spawnSlab(level, id, rest.pivot(), rest.meshYaw(),
                        rest.state(), true, inst.id(), i, s.sessionId + ":" + key);
                // Only the last slab opens the consideration window.
                if (i == states.length - 1) {
                    StorySession.Offer o = s.offer(key);
                    long now = level.getGameTime();
                    o.cuttableTick = now;
                    // The consideration window comes from the config, with a floor of
                    // 30 seconds for the first offer and 8 for later ones.
                    int consider = Math.max(key.equals("first") ? 30 : 8,
                            MonsterPetsConfig.get().offerConsiderationSeconds);
                    // Seconds to ticks at 20 per second.
                    o.considerationEndTick = now + consider * 20L;
                    KeeperVoice.say(StoryDirector.participants(server, s),
                            "wearemonsterpets.hud.eat", KeeperVoice.WHITE, consider + 2.0f, consider);
                    s.setDirty();
                }
            }
        }, server);
    }

    /** Resolve expired offers and run the forced-feeding picker. */
    static void tick(MinecraftServer server, ServerLevel level, StorySession s,
                     List<ServerPlayer> ps, long now) {
        for (StorySession.Offer o : s.offers) {
            // Skips resolved offers, offers whose window was never set (0 or less), and windows
            // not yet over.
            if (o.resolved || o.considerationEndTick <= 0 || now < o.considerationEndTick) continue;
            List<FeedingRules.PlayerFood> present = new ArrayList<>();
            for (UUID u : o.present) {
                // Only participants still online are passed on; offline ones are left out of the
                // resolution.
                if (server.getPlayerList().getPlayer(u) != null) present.add(s.food(u));
            }
            List<UUID> refused = FeedingRules.resolveOffer(o.id, o.cuttableTick, present);
            // Marked resolved so each offer resolves once.
            o.resolved = true;
            s.setDirty();
            MonsterPetsMod.LOGGER.info("Offer {} resolved: refused {}", o.id, refused);
            // Players who refused get a warning line and a thud.
            for (UUID u : refused) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p == null) continue;
                KeeperVoice.say(p, "wearemonsterpets.hud.bad", KeeperVoice.GLITCH, 3.0F, 0);
                StorySounds.from(p, p.getX() + 30.0, p.getZ(), StorySounds.THUD, 5.0F, 0.8F);
            }
        }
        // Forced-feeding picker: from MILL until FINALE.
        if (!s.stage.atLeast(Stage.MILL) || s.stage.atLeast(Stage.FINALE)) return;
        if (StoryDirector.busy()) return;
        long cooldown = MonsterPetsConfig.get().shortForceFeedCooldownSeconds * 20L;
        for (ServerPlayer p : ps) {
            FeedingRules.PlayerFood f = s.food(p.getUUID());
            if (!FeedingRules.forceDue(f, now, s.lastForceTick, cooldown)) continue;
            startForce(server, level, s, ps, p, "force_" + f.activeRefusalOffer + "_" +
                    p.getUUID(), false);
            // At most one forced feeding starts per tick, for the first due player in list order.
            return;
        }
    }

    /** Start a forced feeding for {@code trigger}: nearby participants that are not carried
     * join in if they have an active refusal, or all of them when {@code everyone} is set. */
    static void startForce(MinecraftServer server, ServerLevel level, StorySession s,
                           List<ServerPlayer> ps, ServerPlayer trigger, String key,
                           boolean everyone) {
        List<ServerPlayer> targets = new ArrayList<>();
        // The trigger always takes part, even without a refusal or while carried.
        targets.add(trigger);
        for (ServerPlayer p : ps) {
            boolean wanted = everyone || s.food(p.getUUID()).activeRefusalOffer != null;
            if (p == trigger || !wanted
                    || p.distanceTo(trigger) >= 12 || PlayerCarryController.isCarried(p)) continue;
            targets.add(p);
        }
        StoryDirector.runScene(s, key, l -> {
            ForceFeedDirector.Started st =
                    ForceFeedDirector.startFull(level, targets,
                            fed -> FeedingRules.onForced(s.food(fed.getUUID()),
                                    level.getGameTime()), l);
            // When the start fails, no scene runs and the counters stay unchanged.
            if (st != null) {
                s.fullForceDone = true;
                s.forceCount++;
                s.lastForceTick = level.getGameTime();
                s.setDirty();
                MonsterPetsMod.LOGGER.info("Story: forced feeding #{} ({})", s.forceCount, key);
            }
            return st == null ? null : st.scene();
        }, new ServerSceneDirector.Listener() {
            @Override
            public void onEnd(ServerSceneDirector.Instance i, boolean completed) {
                // Runs whether or not the scene completed.
                s.markDone("forced_seen");
                KeeperVoice.say(targets, "wearemonsterpets.hud.good", KeeperVoice.WHITE, 3.0F, 0);
                for (ServerPlayer p : targets) {
                    StorySounds.at(level, p.getX(), p.getY() + 30.0, p.getZ(),
                            StorySounds.PURR, 8.0f, 1.0f);
                }
            }
        }, server);
    }

    // ------------------------------------------------------------------ credit

    /** A participant ate a portion: record it, and praise while an offer is open. */
    public static void onPortionEaten(MinecraftServer server, ServerPlayer player) {
        StorySession s = StorySession.get(server);
        if (!s.active || !s.isParticipant(player.getUUID())) return;
        FeedingRules.PlayerFood f = s.food(player.getUUID());
        FeedingRules.onEat(f, player.level().getGameTime());
        s.setDirty();
        // Praise only while an offer is open or ended less than a minute ago.
        long now = player.level().getGameTime();
        // The window stays open 1200 ticks, one minute, past the consideration end.
        boolean offerOpen = s.offers.stream().anyMatch(o -> o.cuttableTick >= 0
                && now <= o.considerationEndTick + 1200);
        if (offerOpen) {
            KeeperVoice.say(player, "wearemonsterpets.hud.good", KeeperVoice.WHITE, 3.0F, 0);
            StorySounds.at(player.level(), player.getX(), player.getY() + 30.0, player.getZ(),
                StorySounds.PURR, 8.0f, 1.0f);
        }
    }

    /** Participants with an active refusal or who are being carried are protected from starvation. */
    public static boolean starvationProtected(MinecraftServer server, ServerPlayer player) {
        StorySession s = StorySession.get(server);
        // Inactive or completed sessions and non-participants get no protection.
        if (!s.active || s.completed || !s.isParticipant(player.getUUID())) return false;
        FeedingRules.PlayerFood f = s.food(player.getUUID());
        return f.activeRefusalOffer != null
                || PlayerCarryController.isCarried(player);
    }
}
