package me.c356.wearemonsterpets.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.c356.wearemonsterpets.client.scene.ClientSceneManager;
import me.c356.wearemonsterpets.network.ScenePayloads;
import me.c356.wearemonsterpets.scene.Anchor;
import me.c356.wearemonsterpets.scene.PropTrack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a previewed structure as moving blocks held between the two hand
 * actors' grip sockets. From t = 5.45 the structure is set down at the scene
 * origin, and drawing stops once most sampled real blocks match it.
 */
public final class CarriedStructureRenderer {

    /** Latest structure preview per scene instance. */
    private static final Map<Long, ScenePayloads.StructurePreview> PREVIEWS =
            new ConcurrentHashMap<>();

    private CarriedStructureRenderer() {}

    public static void accept(ScenePayloads.StructurePreview preview) {
        PREVIEWS.put(preview.instanceId(), preview);
    }

    public static void forget(long instanceId) {
        PREVIEWS.remove(instanceId);
    }

    public static void clear() {
        PREVIEWS.clear();
    }

    static void render(LevelRenderContext ctx, ClientLevel level, ClientSceneManager.ClientScene scene,
                       PropTrack.CarriedStructure prop, float t,
                       Map<String, SceneWorldRenderer.ActorFrame> frames, Vec3 cam) {
        ScenePayloads.StructurePreview preview = PREVIEWS.get(scene.state().instanceId());
        SceneWorldRenderer.ActorFrame hl = frames.get("hand_l");
        SceneWorldRenderer.ActorFrame hr = frames.get("hand_r");
        // An empty preview would give no blocks to place or to sample.
        if (preview == null || hl == null || hr == null || preview.states().length == 0) {
            return; // nothing to carry yet, or the hands are missing
        }
        Anchor anchor = scene.state().anchor();
        // Built relative to the camera, with the subtraction done in double before the cast to
        // float, to keep float precision far from the world origin.
        Matrix4f sceneToCam = new Matrix4f()
                .translation((float) (anchor.x() - cam.x), (float) (anchor.y() - cam.y),
                        (float) (anchor.z() - cam.z))
                .rotateY((float) Math.toRadians(-anchor.yaw()));
        // The inverse maps grip sockets back into scene space, so the footprint can be placed
        // there.
        Matrix4f camToScene = new Matrix4f(sceneToCam).invert();

        Vector3f gl = gripScene(hl, "socket_grip_l", camToScene);
        Vector3f gr = gripScene(hr, "socket_grip_r", camToScene);
        if (gl == null || gr == null) {
            return;
        }
        // Centre the footprint between the grips; its top sits 0.6 above the
        // average grip height.
        int sx = preview.sx();
        int sz = preview.sz();
        float midX = (gl.x + gr.x) / 2f;
        float midZ = (gl.z + gr.z) / 2f;
        // Example: grips at heights 1.0 and 1.4 with sy = 3 give base = 1.2 - 2.4 = -1.2, so the
        // top sits at 1.8, which is 0.6 above the 1.2 grip average.
        float base = (gl.y + gr.y) / 2f - (preview.sy() - 0.6f);
        if (t >= 5.45f) {
            // Set down at the scene origin, close to the ground.
            base = Math.max(0f, Math.min(base, 0.02f));
            midX = 0f;
            midZ = 0f;
            if (realBlocksPresent(level, preview, sceneToCam, cam)) {
                return; // the real blocks are already there
            }
        }
        // Render states are built once per scene and cached.
        @SuppressWarnings("unchecked")
        List<MovingBlockRenderState> states = (List<MovingBlockRenderState>) scene.cache()
                .computeIfAbsent("structure_states", k -> {
                    List<MovingBlockRenderState> out = new ArrayList<>();
                    for (int i = 0; i < preview.states().length; i++) {
                        MovingBlockRenderState s = new MovingBlockRenderState();
                        s.blockState = Block.stateById(preview.states()[i]);
                        out.add(s);
                    }
                    return out;
                });
        PoseStack ps = ctx.poseStack();
        Vector3f world = new Vector3f();
        for (int i = 0; i < states.size(); i++) {
            int packed = preview.positions()[i];
            // Subtracting half the size centres the cells on the midpoint: with sx = 4, cells 0 to
            // 3 span -2 to 2.
            float lx = ScenePayloads.StructurePreview.x(packed) - sx / 2f + midX;
            float ly = ScenePayloads.StructurePreview.y(packed) + base;
            float lz = ScenePayloads.StructurePreview.z(packed) - sz / 2f + midZ;
            MovingBlockRenderState s = states.get(i);
            // World position of the block's centre, used for light and biome
            // sampling.
            sceneToCam.transformPosition(lx + 0.5f, ly + 0.5f, lz + 0.5f, world);
            // This cell sets light, biome and the random model seed, so the carried blocks match
            // their surroundings as they move.
            BlockPos wp = BlockPos.containing(cam.x + world.x, cam.y + world.y, cam.z + world.z);
            s.blockPos = wp;
            s.randomSeedPos = wp;
            s.lightEngine = level.getLightEngine();
            s.cardinalLighting = level.cardinalLighting();
            s.biome = level.getBiome(wp);
            ps.pushPose();
            ps.mulPose(sceneToCam);
            ps.translate(lx, ly, lz);
            ctx.submitNodeCollector().submitMovingBlock(ps, s, 0);
            ps.popPose();
        }
    }

    /** Socket node position in scene space, or null if the rig has no such node. */
    private static Vector3f gripScene(SceneWorldRenderer.ActorFrame frame, String socket,
                                      Matrix4f camToScene) {
        int node = frame.model().rig().findNode(socket);
        // A missing socket on either hand skips the whole structure for this frame.
        if (node < 0) {
            return null;
        }
        Vector3f p = new Matrix4f(frame.toCamera()).mul(frame.pose().global(node))
                .getTranslation(new Vector3f());
        return camToScene.transformPosition(p);
    }

    /** Samples up to six cells; true when more than half already match the real world. */
    private static boolean realBlocksPresent(ClientLevel level, ScenePayloads.StructurePreview p,
                                             Matrix4f sceneToCam, Vec3 cam) {
        int checked = 0;
        int matched = 0;
        Vector3f w = new Vector3f();
        // The stride is length / 6, at least 1: 20 states give indices 0, 3, ... 15, and 5 states
        // are all checked.
        for (int i = 0; i < p.states().length && checked < 6; i += Math.max(1, p.states().length / 6)) {
            int packed = p.positions()[i];
            // No midpoint or base offset is added, which matches the set-down position at the
            // origin with base between 0 and 0.02.
            float lx = ScenePayloads.StructurePreview.x(packed) - p.sx() / 2f + 0.5f;
            float ly = ScenePayloads.StructurePreview.y(packed) + 0.5f;
            float lz = ScenePayloads.StructurePreview.z(packed) - p.sz() / 2f + 0.5f;
            sceneToCam.transformPosition(lx, ly, lz, w);
            BlockState real = level.getBlockState(
                    BlockPos.containing(cam.x + w.x, cam.y + w.y, cam.z + w.z));
            checked++;
            // Compares blocks, not full states, so differing block properties still count as a
            // match.
            if (real.getBlock() == Block.stateById(p.states()[i]).getBlock()) {
                matched++;
            }
        }
        // Needs a strict majority: 3 of 6 is not enough, 4 is.
        return checked > 0 && matched * 2 > checked;
    }
}
