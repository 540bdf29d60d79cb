/*
 * Runs the place_structure scene for a structure template and keeps clients' block previews in
 * step with it. start builds the plan, aligns the anchor and passes the size and height to the
 * scene. It wraps the caller's listener so that ground contact shakes nearby players and release
 * places the structure. Each preview is kept in PREVIEWS under its scene instance id until onEnd
 * removes it, so syncTo can resend the live previews to players who join later.
 */
package me.c356.wearemonsterpets.structure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.c356.wearemonsterpets.MonsterPetsMod;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.network.EffectPayloads;
import me.c356.wearemonsterpets.network.ScenePayloads;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.SceneEvent;
import me.c356.wearemonsterpets.scene.SceneParams;
import me.c356.wearemonsterpets.scene.ServerSceneDirector;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

/**
 * Structure delivery on top of {@link ServerSceneDirector}: plays the
 * {@code place_structure} scene, sends block previews to clients and places
 * the structure when the scene releases it.
 */
public final class StructureSceneDirector {
    /**
     * Keyed by scene instance id; filled after play returns and cleared in onEnd, so only scenes
     * still running have an entry.
     */
    private static final Map<Long, ScenePayloads.StructurePreview> PREVIEWS = new HashMap<>();

    private StructureSceneDirector() {}

    /**
     * Carry the structure onto {@code anchor}, then place it. Structure-specific
     * events ({@code structure_base_supported}, {@code structure_released})
     * are handled here; every event also reaches {@code extra}.
     */
    public static ServerSceneDirector.Instance start(ServerLevel level, String structureId, Anchor rawAnchor,
                                                     Consumer<StructureService.Placed> onPlaced,
                                                     ServerSceneDirector.Listener extra) {
        // A no-op ground hook keeps both overloads on one path.
        return start(level, structureId, rawAnchor, () -> {}, onPlaced, extra);
    }

    /** As above, plus a hook for the beat where the structure touches the ground. */
    public static ServerSceneDirector.Instance start(ServerLevel level, String structureId, Anchor rawAnchor,
                                                     Runnable onGroundContact,
                                                     Consumer<StructureService.Placed> onPlaced,
                                                     ServerSceneDirector.Listener extra) {
        StructurePlan plan = StructureService.plan(level.getServer(), structureId);
        // The scene carries the preview at this aligned anchor; place calls alignAnchor again, and
        // the snapped yaw and position come back unchanged, so both agree.
        Anchor anchor = StructureService.alignAnchor(rawAnchor, plan.size().getX(), plan.size().getZ());

        SceneParams params = SceneParams.builder()
                .str("structure", structureId)
                .num("height", plan.height())
                .num("sx", plan.size().getX())
                .num("sz", plan.size().getZ())
                .build();

        ServerSceneDirector.Instance inst = MonsterPetsMod.scenes().play(level, "place_structure", params, anchor,
                new ServerSceneDirector.Listener() {
                    @Override
                    public void onEvent(ServerSceneDirector.Instance i, SceneEvent event) {
                        switch (event.id()) {
                            case "structure_base_supported" -> {
                                // Ground contact: run the hook and shake nearby players.
                                onGroundContact.run();
                                broadcastShake(level, anchor, 1.6f, 0.7f);
                            }
                            case "structure_released" ->
                                onPlaced.accept(StructureService.place(level, structureId, anchor));
                            default -> {}
                        }
                        // Runs after the built-in handling, so on structure_released the caller's
                        // listener sees the event after onPlaced has run.
                        extra.onEvent(i, event);
                    }

                    @Override
                    public void onEnd(ServerSceneDirector.Instance i, boolean completed) {
                        // Removed before extra.onEnd, whether the scene completed or not.
                        PREVIEWS.remove(i.id());
                        extra.onEnd(i, completed);
                    }
                });

        ScenePayloads.StructurePreview preview = preview(inst.id(), plan);
        // Stored before sending, so a player who joins later still gets it through syncTo.
        PREVIEWS.put(inst.id(), preview);
        for (ServerPlayer p : level.players()) send(p, preview);
        return inst;
    }

    static ScenePayloads.StructurePreview preview(long id, StructurePlan plan) {
        // Only solid blocks go into the preview. states and pos are parallel arrays, and index i
        // in both describes one block: its block registry id and its position packed into a single
        // int.
        List<StructurePlan.Entry> solid = plan.solidBlocks();
        int[] states = new int[solid.size()];
        int[] pos = new int[solid.size()];
        for (int i = 0; i < solid.size(); i++) {
            StructurePlan.Entry e = solid.get(i);
            states[i] = Block.getId(e.state());
            pos[i] = ScenePayloads.StructurePreview.pack(e.pos().getX(), e.pos().getY(), e.pos().getZ());
        }
        return new ScenePayloads.StructurePreview(id, plan.size().getX(), plan.size().getY(), plan.size().getZ(),
                states, pos);
    }

    static void send(ServerPlayer p, ScenePayloads.StructurePreview preview) {
        // Players whose client cannot receive this payload type are skipped.
        if (ServerPlayNetworking.canSend(p, ScenePayloads.StructurePreview.TYPE)) ServerPlayNetworking.send(p, preview);
    }

    /** Late joiners: resend every live preview. */
    public static void syncTo(ServerPlayer player) {
        for (ScenePayloads.StructurePreview p : PREVIEWS.values()) send(player, p);
    }

    public static void broadcastShake(ServerLevel level, Anchor at, float seconds, float strength) {
        for (ServerPlayer p : level.players()) {
            double d = Math.sqrt(p.distanceToSqr(at.x(), at.y(), at.z()));
            // Strength falls linearly to zero at 120 blocks and is scaled by the configured
            // shakeStrength; for example, strength 0.7 at 60 blocks with shakeStrength 1 gives
            // 0.35, and anything at or below 0.02 is not sent.
            float s = (float) (strength * Math.max(0, 1 - d / 120.0)) * MonsterPetsConfig.get().shakeStrength;
            if (s > 0.02f && ServerPlayNetworking.canSend(p, EffectPayloads.ScreenEffect.TYPE))
                ServerPlayNetworking.send(p, new EffectPayloads.ScreenEffect("shake", seconds, s));
        }
    }
}
