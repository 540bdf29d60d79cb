/*
 * Draws the actors and props of client-side cinematic scenes each frame, from the level render's
 * submit-collection event. For each running scene it evaluates every actor track at the scene time
 * and places it relative to the scene anchor in double precision. It also picks a level-of-detail
 * asset and an optional blood variant, computes the enter and exit dissolve and haze, and submits
 * the actor when it lies inside the frustum. Evaluated actors go into a per-scene map keyed by
 * role, so attached actors and props can follow a parent's posed nodes; a parent must therefore
 * appear earlier in the actor list. Exiting scenes get their actors drawn the same way but no
 * props. Poses, light buffers and masks are kept in each scene's cache, keyed by role, asset and
 * model identity.
 */
package me.c356.wearemonsterpets.client.render;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.assets.AssetIds;
import me.c356.wearemonsterpets.client.scene.ClientSceneManager;
import me.c356.wearemonsterpets.config.MonsterPetsConfig;
import me.c356.wearemonsterpets.scene.ActorEvaluator;
import me.c356.wearemonsterpets.scene.ActorTrack;
import me.c356.wearemonsterpets.scene.ClipSegment;
import me.c356.wearemonsterpets.scene.PropTrack;
import me.c356.wearemonsterpets.scene.SceneParams;
import me.c356.wearemonsterpets.scene.SlabOfferTrajectory;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Collects the submits of the actors and props of running and exiting cinematic scenes
 * once per frame in {@code COLLECT_SUBMITS}, evaluating them in double precision.
 */
public final class SceneWorldRenderer {

    /** Evaluated actor of the current frame, used by props and attached actors. */
    public record ActorFrame(ClientGlbModel model, Pose pose, Matrix4f toCamera, Matrix4d world) {}

    /**
     * Trajectories shared across scenes, keyed by slab asset, ground Y and the identity hashes of
     * the hand and slab models, so each pairing is built once.
     */
    private static final Map<String, SlabOfferTrajectory> SLAB_TRAJECTORIES = new HashMap<>();
    /**
     * Counts actors that produced a frame, including those culled by the frustum, since
     * renderActor returns the frame either way.
     */
    private static int lastSubmittedActors;

    private SceneWorldRenderer() {}

    public static void register() {
        LevelRenderEvents.COLLECT_SUBMITS.register(SceneWorldRenderer::collect);
    }

    /** Actors submitted in the last frame. */
    public static int lastSubmittedActors() {
        return lastSubmittedActors;
    }

    /**
     * Stats are reset before the level check, so a frame with no level still starts a fresh count;
     * lastSubmittedActors keeps its old value in that case.
     */
    private static void collect(LevelRenderContext ctx) {
        RenderStats.beginFrame();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Vec3 cam = ctx.levelState().cameraRenderState.pos;
        Frustum frustum = ctx.levelState().cameraRenderState.cullFrustum;
        // Fraction of the current tick, handed to scene.time so scene time moves smoothly between
        // ticks.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        int submitted = 0;
        for (ClientSceneManager.ClientScene scene : ClientSceneManager.INSTANCE.scenes()) {
            float t = scene.time(partial);
            // Scenes whose time is still negative draw nothing this frame.
            if (t < 0f) continue;
            Matrix4d anchor = scene.state().anchor().toMatrix();
            // A fresh map per scene, so attach and prop roles only resolve against actors of the
            // same scene.
            Map<String, ActorFrame> frames = new HashMap<>();
            for (ActorTrack actor : scene.definition().actors()) {
                ActorFrame frame = renderActor(ctx, level, scene, actor, t,
                        scene.definition().duration(), anchor, cam, frustum, frames);
                if (frame != null) {
                    frames.put(actor.role(), frame);
                    submitted++;
                }
            }
            // Props run after all actors so any role they follow is already in frames; only
            // running scenes draw props.
            for (PropTrack prop : scene.definition().props()) {
                if (!prop.visibleAt(t)) continue;
                renderProp(ctx, level, scene, prop, t, frames, cam);
            }
        }
        // Exiting scenes are evaluated at exitTime with stoppedAt as the end bound instead of the
        // duration, so tracks end where the scene stopped and their exit window counts from there.
        for (ClientSceneManager.ClientScene scene : ClientSceneManager.INSTANCE.exitingScenes()) {
            Matrix4d anchor = scene.state().anchor().toMatrix();
            float t = scene.exitTime();
            Map<String, ActorFrame> frames = new HashMap<>();
            for (ActorTrack actor : scene.definition().actors()) {
                ActorFrame frame = renderActor(ctx, level, scene, actor, t,
                        scene.stoppedAt(), anchor, cam, frustum, frames);
                if (frame != null) {
                    frames.put(actor.role(), frame);
                    submitted++;
                }
            }
        }
        lastSubmittedActors = submitted;
    }

    /**
     * Seconds of fade-in after an actor's first visible time; enterU goes from 0 to 1 over this
     * span.
     */
    static final float ENTER_SECONDS = 0.7f;
    /** Upward travel of rising actors at the end of the exit window. */
    static final float EXIT_RISE = 40f;

    /**
     * Clamped smoothstep: u=0.25 gives 0.0625*2.5=0.15625, u=0.5 gives 0.5, and anything at or
     * beyond 1 gives 1.
     */
    private static float smooth(float u) {
        float c = Math.max(0f, Math.min(1f, u));
        return c * c * (3f - 2f * c);
    }

    /**
     * Dissolve/haze effect settings for an actor; the full body takes its haze and fade
     * bands from the scene params.
     */
    static GlbFx actorFx(String assetId, float dissolve, float haze, SceneParams params) {
        // A prefix match, unlike the exact ids matched in the switch below.
        if (assetId.startsWith("keeper_full")) {
            // Haze and fade heights are fractions of the body height (64 units).
            float bodyHaze = (float) params.num("body_haze", MonsterPetsConfig.get().bodyHeightHaze);
            float from = (float) params.num("body_haze_from", 0.45);
            float flat = (float) params.num("body_haze_flat", 0.0);
            // body_haze_flat acts as a floor on the incoming haze; with the default from of 0.45
            // the band starts at 28.8 units.
            GlbFx fx = new GlbFx(dissolve, Math.max(haze, flat), bodyHaze, from * 64f, 64f);
            // NaN marks an absent param, so a fade band is only set when body_fade_from is given;
            // body_fade_to defaults to the full 64 units.
            double fadeFrom = params.num("body_fade_from", Double.NaN);
            if (!Double.isNaN(fadeFrom)) {
                fx = fx.withFade((float) fadeFrom * 64f,
                        (float) params.num("body_fade_to", 1.0) * 64f);
            }
            return fx;
        }
        // Hands, foot and head use fixed bands; the head's band runs downward, from 1.5 to -2.7.
        return switch (assetId) {
            case "keeper_hand_l", "keeper_hand_r" -> new GlbFx(dissolve, haze, 0.85f, -9f, 0.9f)
                    .withFade(-5f, 0.9f);
            case "keeper_foot" -> new GlbFx(dissolve, haze, 0.85f, -8f, 0.1f)
                    .withFade(-4f, 0.1f);
            case "keeper_head" -> new GlbFx(dissolve, haze, 0.7f, 1.5f, -2.7f)
                    .withFade(0.3f, -2.7f);
            default -> new GlbFx(dissolve, haze, 0f, 0f, 1f);
        };
    }

    /**
     * Returns null when the actor is not drawn and cannot be followed: model missing, before its
     * first time, past its exit window, invisible, failed evaluation, or a parent or node that is
     * absent.
     */
    private static ActorFrame renderActor(LevelRenderContext ctx, ClientLevel level,
            ClientSceneManager.ClientScene scene, ActorTrack actor, float t, float sceneEnd,
            Matrix4d anchor, Vec3 cam, Frustum frustum, Map<String, ActorFrame> frames) {
        // The base asset's rig only supplies clip durations for lastVisible; a clip the rig lacks
        // counts as zero seconds.
        ClientGlbModel base = GlbModelCache.INSTANCE.get(actor.assetId());
        if (base == null) return null;
        float first = actor.firstVisible();
        float last = actor.lastVisible(clip -> base.rig().hasClip(clip)
                ? base.rig().clip(clip).duration() : 0f, sceneEnd);
        if (t < first) return null;
        // Past its last visible time the actor is held just before its final frame and
        // dissolves over a 3 second exit window.
        float exitU = 0f;
        float tEval = t;
        // Worked case: last=10 and t=11.5 give exitU=1.5/EXIT_SECONDS, and the pose is taken at
        // 9.998 so evaluation stays inside the final clip.
        if (t >= last - 0.001f) {
            exitU = (t - last) / ClientSceneManager.EXIT_SECONDS;
            if (exitU >= 1f) return null;
            tEval = last - 0.002f;
        }
        if (!actor.visibleAt(tEval)) return null;
        float enterU = smooth((t - first) / ENTER_SECONDS);
        // Hands and the foot rise while they burn out.
        boolean rises = actor.assetId().equals("keeper_hand_l") || actor.assetId().equals("keeper_hand_r")
                || actor.assetId().equals("keeper_foot");
        // The exit dissolve starts after the first 10% of the exit window; exitU=0.55 gives
        // smooth(0.5)=0.5, and the larger of the enter and exit values wins.
        float dissolve = Math.max(1f - enterU, smooth((exitU - 0.1f) / 0.9f));
        float haze = Math.max(0.8f * (1f - enterU),
                (rises ? 0.85f : 0.7f) * smooth(exitU));
        // Quadratic rise: exitU=0.5 lifts 10 units, reaching the full 40 at the end of the window.
        float rise = rises ? EXIT_RISE * exitU * exitU : 0f;
        GlbFx fx = SceneWorldRenderer.actorFx(actor.assetId(), dissolve, haze, scene.state().params());
        if (actor.attach() != null || !actor.hiddenJoints().isEmpty()) {
            // Attached and joint-cut actors get no height fade.
            fx = fx.withFade(Float.NaN, Float.NaN);
        }

        // Placement at tEval; its translation is used here only to measure camera distance for
        // LOD.
        Matrix4f placement = actor.placementMatrix(tEval, new Matrix4f());
        Vector3f pt = placement.getTranslation(new Vector3f());
        Vector3d worldPos = anchor.transformPosition(new Vector3d(pt.x, pt.y, pt.z));
        double dist = worldPos.distance(cam.x, cam.y, cam.z);
        // Distance is divided by the actor's scale, so an actor at scale 2 and 20 blocks away
        // picks the LOD for 10.
        String assetId = AssetIds.lodFor(actor.assetId(), dist / actor.scale());
        // Scene param `blood` switches to the `_blood` variant of the asset when one is loaded.
        if (scene.state().params().num("blood", 0.0) > 0.0
                && GlbModelCache.INSTANCE.has(assetId + "_blood")) {
            assetId = assetId + "_blood";
        }
        ClientGlbModel model = GlbModelCache.INSTANCE.get(assetId);
        if (model == null) return null;

        // Pose and scratch buffers are cached per role, asset and model identity, so a LOD or
        // blood switch or a reloaded model gets its own buffers.
        Pose pose = (Pose) scene.cache().computeIfAbsent("pose:" + actor.role() + ':' + assetId
                + ':' + System.identityHashCode(model), k -> new Pose(model.rig()));
        Pose scratch = (Pose) scene.cache().computeIfAbsent("scratch:" + actor.role() + ':' + assetId
                + ':' + System.identityHashCode(model), k -> new Pose(model.rig()));
        // A failed evaluation drops the actor without adding it to frames, so anything attached to
        // it is dropped too.
        if (!ActorEvaluator.evaluate(actor, model.rig(), tEval, pose, scratch, placement)) return null;

        Matrix4d world;
        if (actor.attach() == null) {
            // The rise translation sits leftmost, so it lifts along world Y whatever the anchor's
            // rotation; attached actors do not get it.
            world = new Matrix4d().translation(0, rise, 0).mul(anchor).mul(new Matrix4d(placement));
        } else {
            ActorFrame parent = frames.get(actor.attach().parentRole());
            // A parent not yet evaluated in this scene gives -1, and the node name must exist in
            // both rigs.
            int pn = parent == null ? -1 : parent.model().rig().findNode(actor.attach().node());
            int cn = model.rig().findNode(actor.attach().node());
            if (pn < 0 || cn < 0) return null;
            // Mount the child so its rest-pose node lands on the parent's posed node.
            Matrix4f restInv = ((Pose) scene.cache().computeIfAbsent("rest:" + assetId + ':'
                            + System.identityHashCode(model),
                            k -> new Pose(model.rig()).setRest().computeGlobals()))
                    .global(cn).invert(new Matrix4f());
            // The world matrix is parent world times the parent's posed node times the inverse of
            // the child's rest node, so the child's rest-pose node sits on the parent's posed
            // node; the rest pose is cached per asset, not per role.
            world = new Matrix4d(parent.world())
                    .mul(new Matrix4d(parent.pose().global(pn)))
                    .mul(new Matrix4d(restInv));
        }
        // The mask is built once per role and model identity and then reused from the cache.
        if (!actor.hiddenJoints().isEmpty()) {
            fx = fx.withHidden((boolean[]) scene.cache().computeIfAbsent("hidden:" + actor.role() + ':'
                            + System.identityHashCode(model),
                    k -> hiddenNodes(model, actor.hiddenJoints())));
        }
        // The camera is subtracted in double before narrowing to float, keeping precision far from
        // the world origin.
        Matrix4f toCam = new Matrix4f(new Matrix4d().translation(-cam.x, -cam.y, -cam.z).mul(world));
        ActorFrame frame = new ActorFrame(model, pose, toCam, world);

        // The active segment's clip supplies the object-space bounds tested against the frustum.
        ClipSegment seg = actor.segments().get(actor.activeSegmentIndex(tEval));
        // Bent or attached actors may leave the clip bounds, so only plain actors are culled.
        boolean exactBounds = actor.bends().isEmpty() && actor.attach() == null;
        if (!exactBounds || frustum.isVisible(worldBounds(world, model.clipBounds(seg.clip())))) {
            // Buffer reused across frames; sampleNodeLights writes only the light nodes, so other
            // entries keep their earlier values, zero at first.
            int[] nodeLight = (int[]) scene.cache().computeIfAbsent("light:" + actor.role() + ':' + assetId
                            + ':' + System.identityHashCode(model),
                    k -> new int[model.rig().nodeCount()]);
            sampleNodeLights(level, model, pose, world, nodeLight);
            // Scene param min_light: lower bound on the block light of every node.
            int minLight = scene.state().params().integer("min_light", 0);
            // Only the block component is raised: block 3 with min_light 7 becomes 7, and the sky
            // component is left as is.
            if (minLight > 0) {
                for (int i = 0; i < nodeLight.length; i++) {
                    if (LightCoordsUtil.block(nodeLight[i]) < minLight) {
                        nodeLight[i] = LightCoordsUtil
                                .withBlock(nodeLight[i], minLight);
                    }
                }
            }
            float tint = (float) scene.state().params().num("tint", 0.0);
            GlbSubmit.submit(ctx.submitNodeCollector(), ctx.poseStack(), model, pose, toCam,
                    nodeLight, 0, 1f, fx, tint);
        }
        // Returned even when culled, so props and attached actors can follow it.
        return frame;
    }

    /** Node mask for the hidden joints: each joint's whole subtree. */
    static boolean[] hiddenNodes(ClientGlbModel model, List<String> joints) {
        // For every node the parent chain is walked upward; the node is marked when the joint is
        // the node itself or an ancestor, and the walk stops once parent goes negative.
        boolean[] out = new boolean[model.rig().nodeCount()];
        for (String j : joints) {
            int root = model.rig().findNode(j);
            // Joint names missing from the rig are skipped.
            if (root < 0) continue;
            for (int i = 0; i < out.length; i++){
                for (int n = i; n >= 0; n = model.rig().node(n).parent()) {
                    if (n == root) {
                        out[i] = true;
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** World-space AABB of an object-space box under the given matrix (all 8 corners). */
    static AABB worldBounds(Matrix4d world, float[] b) {
        // Extremes start inverted so the first corner sets every bound.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE,
                maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        Vector3d v = new Vector3d();
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 pick min or max per axis from b laid out as min xyz then max xyz;
            // i=5 gives (maxX, minY, maxZ).
            v.set((i & 1) == 0 ? b[0] : b[3], (i & 2) == 0 ? b[1] : b[4], (i & 4) == 0 ? b[2] : b[5]);
            world.transformPosition(v);
            minX = Math.min(minX, v.x);
            minY = Math.min(minY, v.y);
            minZ = Math.min(minZ, v.z);
            maxX = Math.max(maxX, v.x);
            maxY = Math.max(maxY, v.y);
            maxZ = Math.max(maxZ, v.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** One light sample per light node, taken at the node's world position. */
    static void sampleNodeLights(ClientLevel level, ClientGlbModel model, Pose pose, Matrix4d world, int[] out) {
        Vector3d v = new Vector3d();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int node : model.lightNodes()) {
            // The node's model-space translation, moved to world space on the next line.
            Vector3f p = pose.global(node).getTranslation(new Vector3f());
            world.transformPosition(v.set(p.x, p.y, p.z));
            out[node] = lightAt(level, pos, v.x, v.y, v.z);
        }
    }

    /** Light at a point, stepping up at most 4 blocks out of solid blocks first. */
    static int lightAt(ClientLevel level, BlockPos.MutableBlockPos pos, double x, double y, double z) {
        // Y is clamped to the build range, so a point below the floor samples the lowest valid
        // block.
        int by = (int) Math.floor(Math.max(level.getMinY(), Math.min(level.getMaxY() - 1, y)));
        pos.set((int) Math.floor(x), by, (int) Math.floor(z));
        // At most four steps up; a column still solid after that is sampled as it is.
        for (int i = 0; i < 4 && level.getBlockState(pos).isSolidRender(); i++) pos.move(0, 1, 0);
        return LightCoordsUtil.getLightCoords(level, pos);
    }

    private static void renderProp(LevelRenderContext ctx, ClientLevel level,
            ClientSceneManager.ClientScene scene, PropTrack prop, float t, Map<String, ActorFrame> frames, Vec3 cam) {
        // CarriedStructure is delegated and CarriedAnimal draws nothing here.
        switch (prop) {
            case PropTrack.SlabOffer slab -> {
                ActorFrame hand = frames.get(slab.actorRole());
                ClientGlbModel slabModel = GlbModelCache.INSTANCE.get(slab.asset());
                if (hand == null || slabModel == null) return;
                // Skipped while SlabVisibility reports the ground slab present for this scene
                // instance and slab index.
                if (SlabVisibility.groundSlabPresent(scene.state().instanceId(), slab.slabIndex())) return;
                // The trajectory is built from the hand rig and the positions of the slab mesh's
                // first primitive.
                SlabOfferTrajectory traj = SLAB_TRAJECTORIES.computeIfAbsent(slab.asset() + ':' + slab.groundY()
                                + ':' + System.identityHashCode(hand.model()) + ':' + System.identityHashCode(slabModel),
                        k -> new SlabOfferTrajectory(hand.model().rig(),
                                slabModel.mesh().primitives().get(0).positions(), slab.groundY()));
                // Time is measured from the prop's clip start; the slab matrix is in the hand
                // actor's model space.
                Matrix4f m = traj.slabMatrix(hand.pose(), t - slab.clipStart(), new Matrix4f());
                Matrix4f toCam = new Matrix4f(hand.toCamera()).mul(m);
                Vector3f p = toCam.getTranslation(new Vector3f());
                // Adding the camera back turns the camera-relative translation into a world point,
                // sampled 0.3 above the slab's origin.
                int light = lightAt(level, new BlockPos.MutableBlockPos(), cam.x + p.x, cam.y + p.y + 0.3, cam.z + p.z);
                GlbSubmit.submit(ctx.submitNodeCollector(), ctx.poseStack(), slabModel, slabModel.restPose(),
                        toCam, light, 1f);
            }
            case PropTrack.SocketProp sp -> {
                ActorFrame actor = frames.get(sp.actorRole());
                ClientGlbModel model = GlbModelCache.INSTANCE.get(sp.asset());
                if (actor == null || model == null) return;
                int node = actor.model().rig().findNode(sp.socket());
                if (node < 0) return;
                // Camera matrix times the socket node's global pose times the fixed relative
                // offset; the prop is drawn in its rest pose.
                Matrix4f toCam = new Matrix4f(actor.toCamera()).mul(actor.pose().global(node))
                        .mul(new Matrix4f().set(sp.relative()));
                Vector3f p = toCam.getTranslation(new Vector3f());
                int light = lightAt(level, new BlockPos.MutableBlockPos(), cam.x + p.x, cam.y + p.y, cam.z + p.z);
                GlbSubmit.submit(ctx.submitNodeCollector(), ctx.poseStack(), model, model.restPose(), toCam, light, 1f);
            }
            case PropTrack.CarriedStructure cs ->
                    CarriedStructureRenderer.render(ctx, level, scene, cs, t, frames, cam);
            case PropTrack.CarriedAnimal ca -> {}
        }
    }
}
