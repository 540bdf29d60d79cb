package me.c356.wearemonsterpets.carry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.ForceFeedScenes;
import me.c356.wearemonsterpets.scene.SceneEvent;
import me.c356.wearemonsterpets.scene.SceneParams;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;
import me.c356.wearemonsterpets.story.StorySounds;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The forced-feeding and fetch choreographies. Both are ordinary
 * {@link ServerSceneDirector} scenes plus {@link PlayerCarryController}
 * attachment plus the eating mechanics, driven by scene events:
 * <ul>
 *     <li>{@link #startFull} - the {@code force_feed} scene for up to four
 *         players, ordered left to right relative to the anchor;</li>
 *     <li>{@link #startFetch} - the {@code fetch} scene that carries one
 *         player back to a home position.</li>
 * </ul>
 */
public final class ForceFeedDirector {
    private ForceFeedDirector() {
    }

    /** A started feeding scene and the stable left-to-right order of its targets. */
    public record Started(ServerSceneDirector.Instance scene, List<UUID> order) {
    }

    /**
     * Starts the force feed for up to four targets: sorts them left to right
     * along the anchor, turns them to face the scene, attaches each to its
     * socket with its release point, and calls {@code onFed} for a player each
     * time the scene reports that their food is consumed.
     */
    public static Started startFull(ServerLevel level, List<ServerPlayer> targets,
                                    Consumer<ServerPlayer> onFed, ServerSceneDirector.Listener extra) {
        // Only the first four targets in the caller's order are used. The copy lets sorting leave
        // the caller's list untouched. An empty list starts nothing and returns null.
        List<ServerPlayer> group = new ArrayList<>(targets.subList(0, Math.min(4, targets.size())));
        if (group.isEmpty()) {
            return null;
        }
        Anchor anchor = pickupAnchor(level, group);
        // After sorting, the i-th player from the left gets sockets[i].
        int[] sockets = ForceFeedScenes.socketsFor(group.size());
        // The inverse anchor matrix maps world positions into anchor space, so sorting by local x
        // orders players left to right across the scene.
        Matrix4d inv = anchor.toMatrix().invert();
        group.sort(Comparator.comparingDouble(p -> inv.transformPosition(
                new Vector3d(p.getX(), p.getY(), p.getZ())).x));
        // This frozen order is the lookup table for food_consumed. The event subject is an index
        // into it.
        List<UUID> order = group.stream().map(Entity::getUUID).toList();
        SceneParams params = SceneParams.builder().num("n", group.size()).build();
        ServerSceneDirector.Instance scene = MonsterPetsMod.scenes().play(level, "force_feed", params, anchor,
                new ServerSceneDirector.Listener() {
                    @Override
                    public void onEvent(ServerSceneDirector.Instance inst, SceneEvent event) {
                        if (event.id().equals("food_consumed")) {
                            // The subject must be a decimal index below the group size. Anything
                            // else throws out of the listener.
                            int i = Integer.parseInt(event.subject());
                            // A player who has left is skipped. The extra listener still sees the
                            // event.
                            ServerPlayer p = level.getServer().getPlayerList().getPlayer(order.get(i));
                            if (p != null) {
                                ForceFeedDirector.feed(p);
                                onFed.accept(p);
                            }
                        }
                        extra.onEvent(inst, event);
                    }

                    @Override
                    public void onEnd(ServerSceneDirector.Instance inst, boolean completed) {
                        // Ending the scene detaches every player carried by this instance. Only
                        // the reason differs between completion and cancel.
                        PlayerCarryController.releaseScene(level.getServer(), inst.id(),
                                completed ? "scene_end" : "scene_cancel");
                        extra.onEnd(inst, completed);
                    }
                });
        // Teleporting in place only sets the view: yaw toward the scene, pitch 10 degrees down.
        // The empty flag set makes both values absolute.
        float lookWorld = anchor.worldYawOf(0, -1);
        for (int i = 0; i < group.size(); i++) {
            ServerPlayer p = group.get(i);
            p.teleportTo(level, p.getX(), p.getY(), p.getZ(), Set.of(), lookWorld, 10.0f, false);
            // Release points are scene-local per socket and are converted to world space here. The
            // short and fetch scenes pass the player's current position instead.
            Vector3f releaseLocal = ForceFeedScenes.releasePoint(sockets[i]);
            Vector3d releaseWorld = anchor.toMatrix().transformPosition(
                    new Vector3d(releaseLocal.x, releaseLocal.y, releaseLocal.z));
            PlayerCarryController.attach(p, scene, sockets[i],
                    new Vec3(releaseWorld.x, releaseWorld.y, releaseWorld.z));
        }
        return new Started(scene, order);
    }

    /**
     * Derives the scene anchor from the targets' average position (height
     * clamped to the ground), facing the first target and shifted so that the
     * row of hold sockets is centred on the group.
     */
    static Anchor pickupAnchor(ServerLevel level, List<ServerPlayer> group) {
        // The scene faces back toward the first target only. The other targets' rotations are
        // ignored.
        float anchorYaw = group.getFirst().getYRot() + 180.0F;
        double cx = 0;
        double cy = 0;
        double cz = 0;
        for (ServerPlayer p : group) {
            cx += p.getX();
            cy += p.getY();
            cz += p.getZ();
        }
        // cy is divided later, where it is also capped at the heightmap top of the centre column.
        // For example, players averaging y 70 over ground 64 give an anchor at 64.
        cx /= group.size();
        cz /= group.size();
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(cx), (int) Math.floor(cz));
        cy = Math.min(cy / group.size(), ground);
        // rowX is the mean local x of the hold sockets used. Subtracting the rotated offset (rowX,
        // 0, -0.45) moves the anchor so the socket row sits over the group's centre. The anchor's
        // height does not change.
        int[] sockets = ForceFeedScenes.socketsFor(group.size());
        float rowX = 0.0F;
        for (int s : sockets) {
            rowX += ForceFeedScenes.holdSocket(s).x;
        }
        rowX /= sockets.length;
        Anchor probe = new Anchor(cx, cy, cz, anchorYaw);
        Vector3d shift = probe.toMatrix().transformDirection(
                new Vector3d(rowX, 0.0, -0.45));
        return new Anchor(cx - shift.x, cy, cz - shift.z, anchorYaw);
    }

    /**
     * Starts a fetch choreography for one target and attaches them for
     * its duration. The scene authors the black-out ({@code fetch_black}),
     * the drop at {@code home} ({@code fetch_drop}) and cleanup.
     */
    public static ServerSceneDirector.Instance startFetch(ServerPlayer target, Vec3 home,
                                                          ServerSceneDirector.Listener extra) {
        // Same as the four-argument overload with no scene parameters.
        return startFetch(target, home, SceneParams.EMPTY, extra);
    }

    public static ServerSceneDirector.Instance startFetch(ServerPlayer target, Vec3 home,
                                                          SceneParams params, ServerSceneDirector.Listener extra) {
        ServerLevel level = target.level();
        Anchor anchor = pickupAnchor(level, List.of(target));
        UUID id = target.getUUID();
        ServerSceneDirector.Instance scene = MonsterPetsMod.scenes().play(level, "fetch", params, anchor,
                new ServerSceneDirector.Listener() {
                    @Override
                    public void onEvent(ServerSceneDirector.Instance inst, SceneEvent event) {
                        // The player is looked up again on each event, because they may have
                        // disconnected since the start.
                        ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                        if (p != null && event.id().equals("fetch_black")) {
                            ForceFeedDirector.black(p, 0.9f, 1.0f);
                        } else if (p != null && event.id().equals("fetch_drop")) {
                            // The player is released before being moved home, so they are off the
                            // seat when placed. The fall distance is reset so landing after the
                            // carry causes no fall damage.
                            PlayerCarryController.release(p, "fetched");
                            PlayerCarryController.placeSafely(p, home);
                            p.resetFallDistance();
                        }
                        extra.onEvent(inst, event);
                    }

                    @Override
                    public void onEnd(ServerSceneDirector.Instance inst, boolean completed) {
                        ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                        // This runs on cancel as well, which also covers a fetch that ends before
                        // fetch_drop.
                        PlayerCarryController.releaseScene(level.getServer(), inst.id(),
                                completed ? "fetch_end" : "fetch_cancel");
                        if (p != null) {
                            ForceFeedDirector.black(p, 1.6f, 0.0f);
                        }
                        extra.onEnd(inst, completed);
                    }
                });
        // If the scene could not be started, no attachment or rotation happens and the caller gets
        // null.
        if (scene == null) {
            return null;
        }
        float lookWorld = anchor.worldYawOf(0, -1);
        target.teleportTo(level, target.getX(), target.getY(), target.getZ(), Set.of(), lookWorld, 10.0f, false);
        // The release point is where the player stands now, so the carry ends where it began
        // unless fetch_drop moves them first.
        PlayerCarryController.attach(target, scene, ForceFeedScenes.socketsFor(1)[0], target.position());
        return scene;
    }

    /** Screen black-out pulse (used during fetch transfers). */
    public static void black(ServerPlayer p, float seconds, float alpha) {
        if (ServerPlayNetworking.canSend(p, EffectPayloads.ScreenEffect.TYPE)) {
            ServerPlayNetworking.send(p, new EffectPayloads.ScreenEffect("black", seconds, alpha));
        }
    }

    /**
     * Starts the short force feed for one player, anchored in front of them,
     * and attaches them to socket 0; {@code onFed} is called when the scene
     * reports the food consumed.
     */
    public static ServerSceneDirector.Instance startShort(ServerPlayer target, Consumer<ServerPlayer> onFed,
                                                           ServerSceneDirector.Listener extra) {
        ServerLevel level = target.level();
        // The anchor sits at the player's feet and faces back toward them.
        Anchor anchor = new Anchor(target.getX(), target.getY(), target.getZ(), target.getYRot() + 180);
        ServerSceneDirector.Instance scene = MonsterPetsMod.scenes().play(level, "force_feed_short",
                SceneParams.EMPTY, anchor, new ServerSceneDirector.Listener() {
                    @Override
                    public void onEvent(ServerSceneDirector.Instance inst, SceneEvent event) {
                        if (event.id().equals("food_consumed")) {
                            ForceFeedDirector.feed(target);
                            onFed.accept(target);
                        }
                        extra.onEvent(inst, event);
                    }

                    @Override
                    public void onEnd(ServerSceneDirector.Instance inst, boolean completed) {
                        PlayerCarryController.releaseScene(level.getServer(), inst.id(), "short_end");
                        extra.onEnd(inst, completed);
                    }
                });
        // Keeps the player's yaw and levels the pitch to 0.
        target.teleportTo(level, target.getX(), target.getY(), target.getZ(), Set.of(), target.getYRot(), 0.0f, false);
        PlayerCarryController.attach(target, scene, 0, target.position());
        return scene;
    }

    /**
     * Feeds the player one portion (raising hunger to at least the configured
     * minimum), plays the feed sound and contact effect, and starts chewing.
     */
    public static void feed(ServerPlayer player) {
        MonsterPetsConfig cfg = MonsterPetsConfig.get();
        FoodData food = player.getFoodData();
        // The configured minimum is applied after eating, so a feed never leaves hunger below it.
        // For example, level 2 with nutrition 4 and minimum 10 becomes 6, then is raised to 10.
        food.eat(cfg.portionNutrition, cfg.portionSaturationModifier);
        if (food.getFoodLevel() < cfg.forcedFeedMinFoodLevel) {
            food.setFoodLevel(cfg.forcedFeedMinFoodLevel);
        }
        ServerLevel level = player.level();
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                StorySounds.FEED, SoundSource.HOSTILE, 1.0f, 1.0f);
        if (ServerPlayNetworking.canSend(player, EffectPayloads.ScreenEffect.TYPE)) {
            ServerPlayNetworking.send(player, new EffectPayloads.ScreenEffect("feed_contact", 0.9f, 1.0f));
        }
        // Starting the chew again on a repeat feed restarts its 2.5 second cycle.
        ChewEffects.start(player);
    }
}
