package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.List;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.carry.ForceFeedDirector;
import me.c356.wearemonsterpets.carry.PlayerCarryController;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneEvent;
import me.c356.wearemonsterpets.scene.SceneParams;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** The night-time events around the house: the <b>curfew walk home</b>
 *  ({@code ForceFeed} fetches whoever is still away when the countdown ends)
 *  and the <b>night visit</b> (footsteps, knocks, a hand searching near
 *  players outside; at the end a player found outside is fetched, otherwise
 *  the eye looks in through an opening — then a black screen and a morning
 *  in a messed-up, emptied house). Countdowns scale with {@code pacingScale}. */
final class NightEvents {
    static final int FOUND_LOOK = 40;
    static final int BLACK_HOLD = 60;
    static final int BLACK_FADE = 5;

    private NightEvents() {}

    /** Seconds scaled by {@code pacingScale}, at least 6. */
    static int countdown(int seconds) {
        // Example: 90 s at pacingScale 0.5 gives 45. At 0.05 it gives round(4.5) = 5, which the
        // floor raises to 6.
        return Math.max(6, Math.round(seconds * MonsterPetsConfig.get().pacingScale));
    }

    /**
     * At night the scene gets a minimum light of 7 with a tint. By day it gets empty params.
     */
    static SceneParams nightLight(ServerLevel level) {
        return StoryDirector.isNight(level)
                ? SceneParams.builder().num("min_light", 7).num("tint", 0.35).build()
                : SceneParams.EMPTY;
    }

    /**
     * The eye scene gets a brighter minimum (13) and a lighter tint than nightLight, so it stays
     * visible at night.
     */
    static SceneParams nightEye(ServerLevel level) {
        return StoryDirector.isNight(level)
                ? SceneParams.builder().num("min_light", 13).num("tint", 0.12).build()
                : SceneParams.EMPTY;
    }

    static Anchor house(StorySession s) { return s.sites.get("house"); }

    /**
     * Counts as home when inside the house bounds, or else within homeRadius of the anchor on the
     * horizontal plane only. Height is ignored.
     */
    static boolean atHome(StorySession s, ServerPlayer p) {
        BlockPos min = s.markers.get("house:min"), max = s.markers.get("house:max");
        if (min != null && max != null && Openings.inside(p, min, max)) return true;
        Anchor h = house(s);
        return h != null && Math.hypot(p.getX() - h.x(), p.getZ() - h.z()) <= MonsterPetsConfig.get().homeRadius;
    }

    /** Inside the house bounds only (no home radius) — how the night visit
     *  decides who is outside. */
    static boolean insideHouse(StorySession s, ServerPlayer p) {
        BlockPos min = s.markers.get("house:min"), max = s.markers.get("house:max");
        return min != null && max != null && Openings.inside(p, min, max);
    }

    /** Where fetched players end up: the house spawn marker, else the middle
     *  of the house bounds, else the house anchor. */
    static Vec3 homePoint(StorySession s) {
        BlockPos spawn = s.markers.get("house:spawn");
        if (spawn != null) return Vec3.atBottomCenterOf(spawn);
        BlockPos min = s.markers.get("house:min"), max = s.markers.get("house:max");
        if (min != null && max != null)
            return new Vec3(
                    (min.getX() + max.getX()) / 2.0 + 0.5, min.getY() + 1,
                    (min.getZ() + max.getZ()) / 2.0 + 0.5);
        Anchor h = house(s);
        return new Vec3(h.x(), h.y(), h.z());
    }

    static void tick(MinecraftServer server, ServerLevel level, StorySession s,
                     List<ServerPlayer> ps, long now) {
        if (!s.isDone("house_placed") || s.mapAssembled || s.stage.atLeast(Stage.ESCORT) || house(s) == null) return;

        // This runs before the chapter check, so a blackout already under way finishes even if a
        // chapter starts.
        if (afterFound(server, level, s, ps, now)) return; // waking up / dragging / black

        // while a chapter is in progress there is no curfew and no visit
        if (chapterInProgress(s)) {
            // Dropping the deadline cancels a pending fetch. curfew_day is already set, so the
            // curfew does not restart that evening.
            StoryDirector.RT.timers.remove("curfew_deadline");
            return;
        }
        curfew(server, level, s, ps, now);
        visit(server, level, s, ps, now);
    }

    /**
     * A chapter counts only when its stage has a site and that site's target has been placed.
     */
    static boolean chapterInProgress(StorySession s) {
        String site = switch (s.stage) {
            case MILL -> "mill";
            case TOWER -> "tower";
            case TEMPLE -> "temple";
            default -> null;
        };
        if (site == null || !s.sites.containsKey("target:" + site)) return false;
        // the temple chapter lasts until fragment 4 is held, the others until their offering is done
        return site.equals("temple")
                ? !s.fragments.contains(4) : !s.isDone(site + "_offer_done");
    }

    // ─────────────────────────── curfew ───────────────────────────

    static void curfew(MinecraftServer server, ServerLevel level, StorySession s,
                       List<ServerPlayer> ps, long now) {
        StoryDirector.Runtime rt = StoryDirector.RT;
        long day = StoryTime.dayIndex(level), t = StoryTime.dayTime(level);
        Long deadline = rt.timers.get("curfew_deadline");
        if (deadline == null) {
            // once per evening, as dusk starts
            if (t >= 11000 && t < 13000 && s.number("curfew_day", -1) != day && !StoryDirector.busy()) {
                // Stored before checking who is away, so an evening where everyone is already home
                // uses up that day's curfew.
                s.setNumber("curfew_day", day);
                List<ServerPlayer> away = ps.stream().filter(p -> !atHome(s, p)).toList();
                if (away.isEmpty()) return;
                int cd = countdown(90);
                KeeperVoice.say(away, "wearemonsterpets.hud.go_home", KeeperVoice.RED, cd + 3, cd);
                var h = house(s);
                for (ServerPlayer p : away) StorySounds.from(p, h.x(), h.z(), StorySounds.THUD, 5, 0.9f);
                StoryDirector.shake(away, 1.0f, 0.4f);
                // Countdown seconds become ticks: 90 s gives 1800 ticks.
                rt.timers.put("curfew_deadline", now + cd * 20L);
                MonsterPetsMod.LOGGER.info("Story: curfew — {} away from home, {} s", away.size(), cd);
            }
            return;
        }
        // Checked every tick while the deadline is pending. The first tick with nobody away clears
        // it and praises everyone.
        List<ServerPlayer> away = ps.stream().filter(p -> !atHome(s, p)).toList();
        if (away.isEmpty()) {
            rt.timers.remove("curfew_deadline");
            KeeperVoice.say(ps, "wearemonsterpets.hud.good", KeeperVoice.WHITE, 3, 0);
            purr(level, s);
            MonsterPetsMod.LOGGER.info("Story: curfew — everyone is home");
            return;
        }
        // While a scene is busy the deadline stays, so the fetch is retried on a later tick.
        if (now < deadline || StoryDirector.busy()) return;
        rt.timers.remove("curfew_deadline");
        // Only the first player still away is fetched.
        fetchHome(server, level, s, ps, away.get(0), "curfew_fetch_" + day);
    }

    /** {@code ForceFeed} fetch that carries a player to {@link #homePoint}. */
    static void fetchHome(MinecraftServer server, ServerLevel level, StorySession s,
                          List<ServerPlayer> ps, ServerPlayer p, String key) {
        var home = homePoint(s);
        MonsterPetsMod.LOGGER.info("Story: fetching {} home ({})", p.getPlainTextName(), key);
        StoryDirector.runScene(s, key,
                lst -> ForceFeedDirector.startFetch(
                        p, home, nightLight(level), lst),
                new ServerSceneDirector.Listener() {
                    public void onEnd(ServerSceneDirector.Instance instance, boolean completed) {
                        KeeperVoice.say(p, "wearemonsterpets.hud.stay_home", KeeperVoice.RED, 4, 0);
                        // Counts the fetch whether or not the scene completed.
                        s.setNumber("fetched", s.number("fetched", 0) + 1);
                    }
                }, server);
    }

    static void purr(ServerLevel level, StorySession s) {
        // a purr from high above the house
        var h = house(s);
        // The purr plays 40 blocks above the house anchor.
        StorySounds.at(level, h.x(), h.y() + 40, h.z(), StorySounds.PURR, 10, 1.0f);
    }

    // ─────────────────────────── night visit ───────────────────────────

    /** Starts the visit countdown once per night during the tower stage, plays
     *  the approach while it runs and resolves it when the countdown ends. */
    static void visit(MinecraftServer server, ServerLevel level, StorySession s,
                      List<ServerPlayer> ps, long now) {
        StoryDirector.Runtime rt = StoryDirector.RT;
        long day = StoryTime.dayIndex(level), t = StoryTime.dayTime(level);
        Long started = rt.timers.get("visit_start");
        if (started == null) {
            // Visits happen only in the tower stage, before the tower target exists, and never
            // again once visit_done is set.
            if (s.isDone("visit_done") || s.stage != Stage.TOWER
                    || s.sites.containsKey("target:tower")) return;
            // wait until night has settled in
            if (!StoryDirector.isNight(level) || t < 14500 || t >= 21500) return;
            if (s.number("visit_night", -1) == day || StoryDirector.busy()) return;
            if (rt.timers.containsKey("curfew_deadline")) return; // let the walk home settle first
            if (now - rt.lastSceneEnd < MonsterPetsConfig.pace(20)) return;
            // Set before the countdown, so each night gets at most one visit.
            s.setNumber("visit_night", day);
            int cd = countdown(45);
            rt.timers.put("visit_start", now);
            // Stored in seconds. It is converted to ticks on each later tick.
            rt.timers.put("visit_cd", (long) cd);
            KeeperVoice.say(ps, "wearemonsterpets.hud.he_comes", KeeperVoice.GLITCH, cd + 3, cd);
            MonsterPetsMod.LOGGER.info("Story: night visit begins ({} s)", cd);
            return;
        }
        long cdTicks = rt.timers.get("visit_cd") * 20L;
        // cd is at least 6, so cdTicks is at least 120 and never zero. Example: cd 45 is 900
        // ticks, and 450 elapsed gives u = 0.5.
        double u = (double) (now - started) / cdTicks; // 0 → 1
        // the footsteps are placed relative to the first player
        ServerPlayer lead = ps.get(0);

        // each mark (fraction of the countdown) plays one footstep, coming
        // closer each time; marks 2 and 4 also knock or search
        double[] marks = {0.10, 0.30, 0.50, 0.70, 0.85};
        for (int i = 0; i < marks.length; i++) {
            // Each timer key is per day and per mark, so every footstep plays once. If several
            // marks pass in one tick, they all play in that tick.
            if (u < marks[i] || !StoryDirector.timerOnce("visit_step_" + day + "_" + i, now, 0)) continue;
            // Distances are 170, 140, 110, 80 and 50.
            double dist = 170 - i * 30; // 170 (far) … 50 (close)
            // Angles run 120, 155, 190, 225 and 260 degrees from the lead's facing, so the steps
            // circle round behind.
            double[] d = StoryWorld.dir(lead.getYRot() + 120 + i * 35);
            for (ServerPlayer q : ps)
                StorySounds.from(q, lead.getX() + d[0] * dist, lead.getZ() + d[1] * dist,
                        StorySounds.STEP, 5 + i, 0.95f);
            StoryDirector.shake(ps, 0.8f, 0.15f + i * 0.1f);
            // The house knock plays once for each player inside, all at the same spot.
            if (i == 2 || i == 4) // a knock for those inside, a searching hand for those outside
                for (ServerPlayer q : ps)
                    if (insideHouse(s, q)) {
                        var h = house(s);
                        StorySounds.at(level, h.x(), h.y() + 10, h.z(), StorySounds.KNOCK, 4, 0.9f);
                    } else searchNear(level, q, i == 2 ? -1 : 1);
        }

        // While busy, visit_start stays, so the ending is retried after the countdown.
        if (u < 1.0 || StoryDirector.busy()) return;

        // the end of the countdown: something reaches in
        rt.timers.remove("visit_start");
        List<ServerPlayer> outside = ps.stream().filter(p -> !insideHouse(s, p)).toList();
        if (!outside.isEmpty()) {
            // Only the first player outside is fetched. Anyone else outside is moved home in the
            // morning.
            ServerPlayer p = outside.get(0);
            String key = "visit_fetch_" + day;
            MonsterPetsMod.LOGGER.info("Story: found {} outside — fetching", p.getPlainTextName());
            KeeperVoice.say(ps, "wearemonsterpets.hud.found", KeeperVoice.GLITCH, 3.5f, 0);
            StoryDirector.runScene(s, key,
                    lst -> ForceFeedDirector.startFetch(
                            p, homePoint(s), nightLight(level), lst),
                    new ServerSceneDirector.Listener() {
                        public void onEnd(ServerSceneDirector.Instance instance, boolean completed) {
                            // Game time is read when the scene ends, not when it was started.
                            goBlack(level, s, ps, level.getGameTime());
                        }
                    }, server);
            // If the fetch scene is not running, the night still ends with the black screen.
            if (!rt.running.contains(key)) goBlack(level, s, ps, now); // scene failed to start
            return;
        }
        // everyone made it in: it looks in through an opening
        String peekKey = "visit_peek_" + day;
        peekIntoHouse(server, level, s, ps, lead, peekKey);
        // The peek may not run, for example with no bounds or no opening. The black screen is then
        // scheduled directly so the visit still ends.
        if (!rt.running.contains(peekKey)) {
            rt.timers.put("visit_black_at", now + FOUND_LOOK); // ~2 s before the black screen
            KeeperVoice.say(ps, "wearemonsterpets.hud.found", KeeperVoice.GLITCH, 3.5f, 0);
        }
    }

    /**
     * True from the moment a black screen is scheduled until the wake-up.
     */
    static boolean blackout() {
        return StoryDirector.RT.timers.containsKey("visit_black_at")
                || StoryDirector.RT.timers.containsKey("visit_wake_at");
    }

    static void goBlack(ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        StoryDirector.Runtime rt = StoryDirector.RT;
        // Several paths can call this: the peek's end, visit_black_at and the fetch's end. Only
        // the first call before waking takes effect.
        if (rt.timers.containsKey("visit_wake_at") || s.isDone("visit_done")) return;
        rt.timers.remove("visit_black_at");
        for (ServerPlayer p : ps) ForceFeedDirector.black(p, 0.25f, 1f);
        // 5 fade ticks plus 60 black ticks is 65 ticks, or 3.25 s, before morning.
        rt.timers.put("visit_wake_at", now + BLACK_FADE + BLACK_HOLD);
        MonsterPetsMod.LOGGER.info("Story: found — black screen");
    }

    /** The blackout sequence; returns true while it owns the night. */
    static boolean afterFound(MinecraftServer server, ServerLevel level, StorySession s,
                              List<ServerPlayer> ps, long now) {
        StoryDirector.Runtime rt = StoryDirector.RT;
        // visit_black_at: a scheduled black screen that no scene triggered yet
        Long blackAt = rt.timers.get("visit_black_at");
        if (blackAt != null && now >= blackAt) goBlack(level, s, ps, now);
        Long wakeAt = rt.timers.get("visit_wake_at");
        // A scheduled but not yet reached black screen also holds off the curfew and the visit.
        if (wakeAt == null) return rt.timers.containsKey("visit_black_at");
        if (now < wakeAt) {
            // This covers the last 60 ticks before waking; the first 5 are the fade to black.
            if (now >= wakeAt - BLACK_HOLD) { // the screen is black: stop the peek scene
                Long scene = rt.timers.remove("visit_scene");
                if (scene != null) MonsterPetsMod.scenes().stop(server, scene, true);
            }
            return true;
        }
        rt.timers.remove("visit_wake_at");
        morning(server, level, s, ps, now);
        return true;
    }

    static void morning(MinecraftServer server, ServerLevel level, StorySession s,
                        List<ServerPlayer> ps, long now) {
        StoryDirector.Runtime rt = StoryDirector.RT;
        var home = homePoint(s);
        // wake up inside (snap back from wherever you blacked out)
        for (ServerPlayer p : ps) if (!insideHouse(s, p)) {
            PlayerCarryController.placeSafely(p, home);
            p.resetFallDistance();
        }
        // Time jumps first, then the house is messed up and emptied, then the screen fades back in
        // over 1.5 s.
        StoryTime.skipToMorning(server, level);
        HouseMess.Result mess = HouseMess.scatter(level, s, rt.rnd);
        int taken = HouseMess.stripContainers(level, s);
        for (ServerPlayer p : ps) taken += HouseMess.stripFood(p);
        for (ServerPlayer p : ps) ForceFeedDirector.black(p, 1.5f, 0f);
        StorySounds.at(level, home.x, home.y + 1, home.z, StorySounds.STING, 1.2f, 0.8f);
        // visit_done ends all later visits and makes goBlack ignore late calls.
        s.markDone("visit_done");
        s.setNumber("wake_tick", now);
        // the wake-up sting isn't a scene, but it counts as an appearance
        // for the gaps between appearances
        s.lastDirectAppearanceTick = now;
        s.setDirty();
        rt.lastSceneEnd = now; // don't let a scene open right after waking up

        MonsterPetsMod.LOGGER.info("Story: morning after the visit — blood on floor {}, walls {}, ceiling {}; {} meat, {} food items taken", mess.floor(),
                mess.wall(), mess.ceiling(), mess.meat(), taken);
    }

    // ───────────────────── hand outside / knock ─────────────────────

    /** Plays a hand search near a player outside; {@code side} = -1 or 1
        picks which side of the player's facing to search from. Spots over
        water are skipped. */
    static void searchNear(ServerLevel level, ServerPlayer p, int side) {
        // Up to 8 spots are tried, at 25, 37 … 109 degrees to one side, with radius cycling
        // through 16, 20 and 24. The first spot not over water plays, and the rest are skipped.
        for (int k = 0; k < 8; k++) {
            float yaw = p.getYRot() + side * (25 + k * 12);
            double[] d = StoryWorld.dir(yaw);
            double r = 16 + (k % 3) * 4, x = p.getX() + d[0] * r, z = p.getZ() + d[1] * r;
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            if (StoryWorld.waterColumn(level, bx, bz)) continue;
            int y = StoryWorld.groundY(level, bx, bz);
            var a = new Anchor(x, y, z, StoryDirector.yawToward(x, z, p.getX(), p.getZ()) + 180);
            // Only this player feels the contact shake.
            List<ServerPlayer> ps = List.of(p);
            MonsterPetsMod.scenes().play(level, "hand_search", nightLight(level), a,
                    new ServerSceneDirector.Listener() {
                        public void onEvent(ServerSceneDirector.Instance i, SceneEvent event) {
                            if (event.id().equals("search_contact")) StoryDirector.shake(ps, 1.2f, 0.8f);
                        }
                    });
            return;
        }
    }

    // ──────────────────── looking into the house ────────────────────

    /** The eye looks in through the opening nearest the player (windows
        preferred); when its scene ends, the black screen follows. */
    static void peekIntoHouse(MinecraftServer server, ServerLevel level, StorySession s,
                              List<ServerPlayer> ps, ServerPlayer p, String key) {
        BlockPos min = s.markers.get("house:min"), max = s.markers.get("house:max");
        // Returning without a scene leaves visit_scene unset. The caller then schedules the black
        // screen itself.
        if (min == null || max == null) return;
        var openings = Openings.find(level, min, max);
        Openings.Opening o = Openings.nearest(openings, p, true);
        if (o == null) return;
        var a = new Anchor(o.feet().getX() + 0.5, o.feet().getY(), o.feet().getZ() + 0.5, o.inwardYaw());
        // Filled by veilDoor on eye_open and cleared when the scene ends.
        List<BlockPos> veil = new ArrayList<>();
        StoryDirector.runScene(s, key,
                lst -> {
                    var inst = MonsterPetsMod.scenes().play(level, "temple_peek", nightEye(level), a, lst);
                    // afterFound uses this id to stop the scene once the screen is black.
                    if (inst != null) StoryDirector.RT.timers.put("visit_scene", inst.id());
                    return inst;
                },
                new ServerSceneDirector.Listener() {
                    public void onEvent(ServerSceneDirector.Instance instance, SceneEvent event) {
                        if (event.id().equals("eye_open")) {
                            KeeperVoice.say(ps, "wearemonsterpets.hud.found", KeeperVoice.GLITCH, 3.5f, 0);
                            // The black screen comes 40 ticks (2 s) after the eye opens, or
                            // earlier if the scene ends first.
                            StoryDirector.RT.timers.put("visit_black_at", level.getGameTime() + FOUND_LOOK);
                            if (o.kind() == Openings.Kind.DOOR) StoryDirector.veilDoor(level, o.feet(), veil);
                        }
                    }
                    public void onEnd(ServerSceneDirector.Instance instance, boolean completed) {
                        StoryDirector.removeVeil(level, veil);
                        StoryDirector.RT.timers.remove("visit_scene");
                        goBlack(level, s, ps, level.getGameTime());
                    }
                }, server);
        // Set even when runScene did not start the scene.
        s.lastDirectAppearanceTick = level.getGameTime();
        MonsterPetsMod.LOGGER.info("Story: the eye looks into the house ({} at {})", o.kind(), o.feet());
    }
}
