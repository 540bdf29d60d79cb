package me.c356.wearemonsterpets.story;

import java.util.List;
import java.util.Random;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.scene.Anchor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Quiet tension between scenes: distant steps, rumbles, cracking trees out of
 * {@link Sight}, staring animals and, at night, a step behind the player.
 */
final class Tension {
    private Tension() {}

    static void tick(MinecraftServer server, ServerLevel level, StorySession s, List<ServerPlayer> ps, long now) {
        var rt = StoryDirector.RT;
        // Never runs while a scene is playing.
        if (StoryDirector.busy()) return;
        // Keep a quiet gap of 45 seconds after the last scene ended.
        if (now - rt.lastSceneEnd < MonsterPetsConfig.pace(45)) return;

        // The first firing is seeded 70 to 129 seconds out, so a fresh session never fires at
        // once. At pacingScale 1, a roll of 0 gives now + 1400.
        long next = rt.timers.computeIfAbsent("tension_next",
                k -> now + MonsterPetsConfig.pace(70 + rt.rnd.nextInt(60)));
        // Nothing is rescheduled on the early returns above or here, so the check repeats every
        // tick until the gap has passed.
        if (now < next) return;
        if (s.stage == Stage.ESCORT) {
            // Stay quiet while any player is near the glade during the escort.
            Anchor g = s.sites.get("glade");
            // Returning before the timer is pushed means the effect fires as soon as every player
            // is 70 blocks or more from the glade.
            if (g != null && ps.stream().anyMatch(p -> Math.hypot(p.getX() - g.x(), p.getZ() - g.z()) < 70)) return;
        }
        // Reschedule 80 to 159 seconds out before picking an effect, so a failed effect still
        // waits a full gap.
        rt.timers.put("tension_next", now + MonsterPetsConfig.pace(80 + rt.rnd.nextInt(80)));

        // ps must not be empty; nextInt(0) throws IllegalArgumentException.
        ServerPlayer p = ps.get(rt.rnd.nextInt(ps.size()));
        boolean night = StoryDirector.isNight(level);
        // The key holds the day index, so this fires at most once per day. On a free night it has
        // a 1 in 3 chance per firing.
        if (night && !s.isDone("night_behind_" + StoryTime.dayIndex(level)) && rt.rnd.nextInt(3) == 0) {
            stepBehind(s, ps, p, level);
            MonsterPetsMod.LOGGER.info("Tension: step behind {}", p.getName().getString());
            return;
        }
        // A distant step is always available, so a failed roll still
        // produces something.
        String kind;
        switch (rt.rnd.nextInt(4)) {
            case 0 -> kind = treeCrack(level, ps, p) ? "tree crack" : distantStepKind(ps, p);
            case 1 -> kind = animalsStare(level, ps, p, now) ? "animals stare" : distantStepKind(ps, p);
            case 2 -> {
                rumble(ps, p);
                kind = "rumble";
            }
            default -> kind = distantStepKind(ps, p);
        }
        MonsterPetsMod.LOGGER.info("Tension: {} near {} (stage {})", kind, p.getName().getString(), s.stage);
    }

    private static String distantStepKind(List<ServerPlayer> ps, ServerPlayer p) {
        distantStep(ps, p);
        return "distant step";
    }

    /** A point {@code dist} out from the player at the given yaw offset. */
    static Vec3 far(ServerPlayer p, double angleFromLook, double dist) {
        double[] d = StoryWorld.dir(p.getYRot() + (float) angleFromLook);
        return new Vec3(p.getX() + d[0] * dist, p.getY(), p.getZ() + d[1] * dist);
    }

    /** A distant footstep, directional and quiet. */
    static void distantStep(List<ServerPlayer> ps, ServerPlayer p) {
        // The offset is 60 to 299 degrees from the look direction, so the step never comes from
        // within 60 degrees of straight ahead.
        Vec3 src = far(p, 60 + StoryDirector.RT.rnd.nextInt(240), 200);
        for (var q : ps) StorySounds.from(q, src.x, src.z, StorySounds.STEP, 2.2f, 0.9f + StoryDirector.RT.rnd.nextFloat() * 0.15f);
        StoryDirector.shake(ps, 0.6f, 0.12f);
    }

    /** A long distant rumble with a moment of silence. */
    static void rumble(List<ServerPlayer> ps, ServerPlayer p) {
        Vec3 src = far(p, StoryDirector.RT.rnd.nextInt(360), 220);
        StoryDirector.broadcast(ps, new EffectPayloads.ScreenEffect("silence", 4.0f, 0.7f));
        for (var q : ps) StorySounds.from(q, src.x, src.z, StorySounds.RUMBLE, 2.5f, 0.9f);
        StoryDirector.shake(ps, 3.0f, 0.15f);
    }

    /**
     * A tree cracks and falls somewhere out of sight. Only trees right at the
     * chosen spot are broken.
     */
    static boolean treeCrack(ServerLevel level, List<ServerPlayer> ps, ServerPlayer p) {
        Random rnd = StoryDirector.RT.rnd;
        // Up to 24 random spots are tried. If none fits, it returns false and the caller falls
        // back to a distant step.
        for (int k = 0; k < 24; k++) {
            // The spot is 40 to 79 blocks out in any direction.
            Vec3 at = far(p, rnd.nextInt(360), 40 + rnd.nextInt(40));
            int x = (int) Math.floor(at.x), z = (int) Math.floor(at.z);
            // Only loaded columns are probed.
            if (!level.isLoaded(new BlockPos(x, 0, z))) continue;
            int ground = StoryWorld.groundY(level, x, z);
            // The block just under groundY must be a log.
            if (!level.getBlockState(new BlockPos(x, ground - 1, z)).is(BlockTags.LOGS)) continue;
            // This box spans 9 x 16 x 9 blocks around the trunk: from 4 blocks out to 5 blocks
            // out, and from 6 below ground to 10 above. The whole box has to be out of sight.
            AABB box = new AABB(x - 4, ground - 6, z - 4, x + 5, ground + 10, z + 5);
            if (!Sight.unseen(ps, box)) continue;
            StoryWorld.breakTreesNear(level, x, z, 1);
            StorySounds.at(level, x + 0.5, ground, z + 0.5, StorySounds.TREE_CRACK, 7.0f, 0.9f + rnd.nextFloat() * 0.2f);
            MonsterPetsMod.LOGGER.debug("Tension: tree crack at {} {} {}", x, ground, z);
            return true;
        }
        return false;
    }

    /**
     * Wildlife stops moving and watches one spot the player cannot see, via
     * {@link StoryDirector#freezeAnimals}. Needs at least one animal with AI
     * within 40 blocks of the player.
     */
    static boolean animalsStare(ServerLevel level, List<ServerPlayer> ps, ServerPlayer p, long now) {
        List<Animal> animals = level.getEntitiesOfClass(Animal.class, p.getBoundingBox().inflate(40),
                a -> !a.isNoAi());
        if (animals.isEmpty()) return false;
        // The stare point is 90 to 269 degrees off the player's look, 150 blocks out and 20 blocks
        // up.
        Vec3 look = far(p, 90 + StoryDirector.RT.rnd.nextInt(180), 150).add(0, 20, 0);
        // The animals stay frozen for 140 ticks, which is 7 seconds.
        StoryDirector.freezeAnimals(level, ps, look, now + 140);
        StoryDirector.broadcast(ps, new EffectPayloads.ScreenEffect("silence", 6.0f, 0.8f));
        return true;
    }

    /** Once per night: something walks behind you. */
    static void stepBehind(StorySession s, List<ServerPlayer> ps, ServerPlayer p, ServerLevel level) {
        // Marked before playing, so later firings on the same day skip this.
        s.markDone("night_behind_" + StoryTime.dayIndex(level));
        // The step comes from directly behind the player, 45 blocks back.
        Vec3 src = far(p, 180, 45);
        for (var q : ps) StorySounds.from(q, src.x, src.z, StorySounds.STEP, 3.5f, 0.95f);
        StoryDirector.shake(ps, 1.0f, 0.4f);
    }
}
