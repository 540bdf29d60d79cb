/*
 * Runs the story finale around the session's "glade" site. tick waits until some player is close
 * enough, takes up to four players nearest the glade, starts the "finale" scene and attaches them
 * to its sockets. Scene events then play sounds, raise a ring of veil blocks, send credits and
 * call complete. The ring list built in tick is shared by the event handler, onEnd and complete,
 * so placed blocks can be removed on abort or completion. complete ends the session, releases
 * players, stops scenes, saves the server and disconnects everyone.
 */
package me.c356.wearemonsterpets.story;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.carry.PlayerCarryController;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.registry.MonsterPetsRegistries;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.ForceFeedScenes;
import me.c356.wearemonsterpets.scene.SceneEvent;
import me.c356.wearemonsterpets.scene.SceneParams;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * The finale stage: arrival at the glade, the finale scene with up to four carried players,
 * the cage ring, credits and story completion.
 */
public final class FinaleDirector {
    private FinaleDirector() {}

    /**
     * gatherReady keeps players inside CAGE_HALF - 0.8 = 6.2 blocks of the centre on each axis.
     */
    public static final double CAGE_HALF = 7.0; // cage ring is 15x15 blocks

    public static boolean arrived(StorySession s, List<ServerPlayer> ps) {
        Anchor g = s.sites.get("glade");
        if (g == null) return false;
        // The configured radius is raised to at least 6 blocks; height must also be within 8
        // blocks.
        double r = Math.max(6.0, MonsterPetsConfig.get().finalTriggerRadiusBlocks);
        for (ServerPlayer p : ps)
            if (Math.hypot(p.getX() - g.x(), p.getZ() - g.z()) <= r && Math.abs(p.getY() - g.y()) <= 8.0)
                return true;
        return false;
    }

    /** Players within 14 blocks horizontally and 10 vertically of the glade. */
    static List<ServerPlayer> atCross(StorySession s, List<ServerPlayer> ps) {
        // No null check on the glade here; tick only calls this after arrived has returned true,
        // which needs the glade.
        Anchor g = s.sites.get("glade");
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : ps)
            if (Math.hypot(p.getX() - g.x(), p.getZ() - g.z()) <= 14.0
                    && Math.abs(p.getY() - g.y()) <= 10.0) out.add(p);
        return out;
    }

    /** Every player must stand inside the cage area, and at least one within the trigger radius. */
    public static boolean gatherReady(StorySession s, List<ServerPlayer> ps) {
        Anchor g = s.sites.get("glade");
        if (g == null || ps.isEmpty()) return false;
        double r = MonsterPetsConfig.get().finalTriggerRadiusBlocks;
        boolean anyClose = false;
        for (ServerPlayer p : ps) {
            double dx = p.getX() - g.x(), dz = p.getZ() - g.z();
            // This is a square test, not a circle. Example: dx = 6.5 is more than 6.2, so one such
            // player makes the whole check fail at once.
            if (Math.abs(dx) > CAGE_HALF - 0.8
                    || Math.abs(dz) > CAGE_HALF - 0.8
                    || Math.abs(p.getY() - g.y()) > 4.0) return false;
            // Unlike arrived, the radius here has no 6-block minimum.
            anyClose |= dx * dx + dz * dz <= r * r;
        }
        return anyClose;
    }

    static boolean inFinaleZone(StorySession s, BlockPos pos) {
        Anchor g = s.sites.get("glade");
        // Block centres (+0.5) must lie within 9 blocks of the glade on X and Z, and from 3 below
        // to 60 above it.
        return g != null
                && Math.abs(pos.getX() + 0.5 - g.x()) <= 9.0
                && Math.abs(pos.getZ() + 0.5 - g.z()) <= 9.0
                && pos.getY() >= g.y() - 3.0 && pos.getY() <= g.y() + 60.0;
    }

    /** True while the finale runs and the block lies inside the finale zone. */
    public static boolean blocksInteraction(MinecraftServer server, BlockPos pos) {
        StorySession s = StorySession.get(server);
        return s.active && !s.completed && s.stage == Stage.FINALE && inFinaleZone(s, pos);
    }

    /**
     * Starts the finale scene once players arrive: the closest players are attached to the scene
     * sockets, and scene events drive sounds, the cage ring, credits and completion.
     */
    static void tick(MinecraftServer server, ServerLevel level, StorySession s,
            List<ServerPlayer> ps, long now) {
        // Stops each later tick from starting the scene again while it is playing.
        if (StoryDirector.RT.running.contains("finale")) return; // scene already running
        if (!arrived(s, ps)) return;
        Anchor g = s.sites.get("glade");
        List<ServerPlayer> group = new ArrayList<>(atCross(s, ps));
        // Sorts by 3D squared distance, so the four slots go to the nearest players.
        group.sort(Comparator.comparingDouble(p -> p.position().distanceToSqr(g.x(), g.y(), g.z())));
        List<ServerPlayer> targets = group.subList(0, Math.min(4, group.size()));
        // The scene faces opposite to the route direction.
        float lookYaw = s.routeYaw;
        Anchor anchor = new Anchor(g.x(), g.y(), g.z(), lookYaw + 180f);
        // Socket i is given to targets.get(i) once targets is re-sorted inside the scene callback.
        int[] sockets = ForceFeedScenes.socketsFor(targets.size());
        SceneParams params = SceneParams.builder()
                .num("credits", MonsterPetsConfig.get().creditsSeconds)
                .num("body_haze", 0.12).num("body_haze_from", 0.6)
                .build();
        // Filled by cageRing and emptied by removeRing; complete and onEnd both depend on it
        // holding only placed veil blocks.
        List<BlockPos> ring = new ArrayList<>();
        StoryDirector.shake(ps, 3.0f, 0.8f);
        StoryDirector.runScene(s, "finale", l -> {
            ServerSceneDirector.Instance inst =
                    MonsterPetsMod.scenes().play(level, "finale", params, anchor, l);
            // Order targets by their x in the anchor's local space, highest first, to match socket order.
            Matrix4d m = anchor.toMatrix();
            Matrix4d inv = new Matrix4d(m).invert();
            Comparator<ServerPlayer> byX = Comparator.comparingDouble(p -> inv
                    .transformPosition(new Vector3d(p.getX(), p.getY(), p.getZ())).x);
            targets.sort(byX.reversed());
            // Turn every target toward the scene's look direction before attaching it.
            float lookWorld = anchor.worldYawOf(0, -1);
            for (int i = 0; i < targets.size(); i++) {
                ServerPlayer p = targets.get(i);
                // Teleports to the player's own position only to set yaw to lookWorld and pitch to
                // -10.
                p.teleportTo(level, p.getX(), p.getY(), p.getZ(), Set.of(), lookWorld, -10f, false);
                PlayerCarryController.attach(p, inst, sockets[i], p.position());
            }
            return inst;
        }, new ServerSceneDirector.Listener() {
            @Override public void onEvent(ServerSceneDirector.Instance i, SceneEvent event) {
                // Event ids not listed here are ignored.
                switch (event.id()) {
                    case "cage_contact" -> {
                        StorySounds.at(level, g.x(), g.y(), g.z(), StorySounds.CAGE, 4.0f, 1.0f);
                        StoryDirector.shake(ps, 1.2f, 1.0f);
                        cageRing(level, g, ring);
                    }
                    case "eye_open" -> StorySounds.at(level, g.x(), g.y() + 50, g.z(),
                            StorySounds.EYE, 6.0f, 1.0f);
                    case "lift" -> {
                        StorySounds.at(level, g.x(), g.y() + 50, g.z(),
                                StorySounds.MOUTH, 6.0f, 1.0f);
                        KeeperVoice.say(targets, "wearemonsterpets.hud.mine", KeeperVoice.GLITCH, 3.0F, 0);
                    }
                    case "mouth_close" -> StorySounds.at(level, g.x(), g.y() + 55, g.z(),
                            StorySounds.MOUTH_CLOSE, 6.0f, 1.0f);
                    case "swallow" -> {
                        for (ServerPlayer p : targets)
                            p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                                    StorySounds.SWALLOW, SoundSource.HOSTILE, 2.0f, 1.0f);
                    }
                    case "credits" -> credits(ps);
                    case "story_complete" -> complete(server, s, ring);
                }
            }

            @Override public void onEnd(ServerSceneDirector.Instance i, boolean completed) {
                // Cleans up only on an abort before story completion; on completion, complete has
                // already removed the ring and released all players.
                if (!completed && !s.completed) {
                    removeRing(level, ring);
                    PlayerCarryController.releaseScene(server, i.id(), "finale_aborted");
                }
            }
        }, server);
    }

    /** The cage: fills air on the square ring around the glade, 8 blocks high, with veil blocks. */
    static void cageRing(ServerLevel level, Anchor g, List<BlockPos> ring) {
        // Floors the glade position to block coordinates.
        int cx = (int) Math.floor(g.x()), cz = (int) Math.floor(g.z()), y0 = (int) Math.floor(g.y());
        final int h = 7; // 15x15 column, footprint x/z in [cx-7, cx+7]
        for (int dx = -h; dx <= h; dx++)
            for (int dz = -h; dz <= h; dz++) {
                // Skips inner cells, leaving the 56 perimeter columns of the 15x15 square, up to
                // 448 blocks over 8 layers.
                if (Math.abs(dx) != h && Math.abs(dz) != h) continue;
                for (int y = 0; y < 8; y++) {
                    BlockPos p = new BlockPos(cx + dx, y0 + y, cz + dz);
                    // Only air is replaced and recorded, so existing blocks are neither
                    // overwritten nor later removed.
                    if (level.getBlockState(p).isAir()) {
                        level.setBlock(p, MonsterPetsRegistries.VEIL.defaultBlockState(), Block.UPDATE_ALL);
                        ring.add(p);
                    }
                }
            }
    }

    static void removeRing(ServerLevel level, List<BlockPos> ring) {
        // Blocks that are no longer veil since they were placed are left as they are.
        for (BlockPos p : ring) if (level.getBlockState(p).is(MonsterPetsRegistries.VEIL))
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        ring.clear();
    }

    /** Sends the configured credits to every player that can receive them. */
    public static void credits(List<ServerPlayer> ps) {
        MonsterPetsConfig cfg = MonsterPetsConfig.get();
        List<String> lines = new ArrayList<>(cfg.credits);
        // Players whose client cannot take the credits payload get nothing.
        for (ServerPlayer p : ps) if (ServerPlayNetworking
                .canSend(p, EffectPayloads.Credits.TYPE))
            ServerPlayNetworking.send(p,
                    new EffectPayloads.Credits(lines,
                            cfg.creditsSeconds, cfg.creditsLocalSkipAfterSeconds));
    }

    // ---- Completion handoff ---------------------------------------------------------------

    public static void complete(MinecraftServer server, StorySession s, List<BlockPos> ring) {
        // Repeated completion calls return here, so cleanup and disconnects happen once.
        if (s.completed) return;
        s.completed = true;
        s.setStage(Stage.COMPLETED, server.overworld().getGameTime());
        s.completedAtGameTime = server.overworld().getGameTime();
        s.setDirty();
        // Ring blocks are removed in the overworld.
        removeRing(server.overworld(), ring);
        PlayerCarryController.releaseAll(server, "story_complete");
        MonsterPetsMod.scenes().stopAll(server);
        // Save everything before disconnecting the players.
        server.saveEverything(true, true, true);
        MonsterPetsMod.LOGGER.info("Story session {} COMPLETED; world closed for re-entry", s.sessionId);
        // Iterates over a copy because disconnecting players changes the server's player list.
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers()))
            p.connection.disconnect(Component.translatableWithFallback(
                    "wearemonsterpets.story.completed", "The story is over / История завершена"));
    }
}
