package me.c356.wearemonsterpets.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import me.c356.wearemonsterpets.animation.Pose;
import me.c356.wearemonsterpets.client.render.gpu.GlbFeatureRenderer;
import me.c356.wearemonsterpets.client.render.gpu.GpuGlbModel;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;

import org.joml.Matrix4f;

/** Submits a {@link ClientGlbModel} into an {@link OrderedSubmitNodeCollector} at a {@link Pose}. */
public final class GlbSubmit {
    private GlbSubmit() {
    }

    public static void submit(OrderedSubmitNodeCollector collector, PoseStack poseStack,
                              ClientGlbModel model, Pose pose, Matrix4f toCamera, int light, float brightness) {
        submit(collector, poseStack, model, pose, toCamera, null, light, brightness, GlbFx.NONE, 0f);
    }

    /**
     * {@code nodeLight} holds packed light per node, or null to use {@code light} for every node.
     * Models with uploaded geometry go through the GPU feature renderer, the rest are emitted on
     * the CPU.
     */
    public static void submit(OrderedSubmitNodeCollector collector, PoseStack poseStack,
                              ClientGlbModel model, Pose pose, Matrix4f toCamera,
                              int[] nodeLight, int light, float brightness, GlbFx fx, float tint) {
        // Dissolved away: nothing would be visible.
        if (fx.dissolve() >= 0.999f) {
            return;
        }
        GpuGlbModel gpu = model.gpu();
        if (gpu != null) {
            submitGpu(collector, poseStack, gpu, pose, toCamera, nodeLight, light, brightness, fx, tint);
        } else {
            submitCpu(collector, poseStack, model, pose, toCamera, nodeLight, light, brightness, fx, tint);
        }
    }

    /** Hands one instance to the GPU feature renderer. */
    static void submitGpu(OrderedSubmitNodeCollector collector, PoseStack poseStack,
                                  GpuGlbModel gpu, Pose pose, Matrix4f toCamera,
                                  int[] nodeLight, int light, float brightness, GlbFx fx, float tint) {
        long t0 = System.nanoTime();
        // Each instance gets its own palette, which travels with its submit.
        int n = Math.max(1, gpu.paletteSize());
        // 16 floats per slot: one 4x4 matrix.
        float[] palette = new float[n * 16];
        gpu.palette(pose, palette);

        // Per-joint light (low and high 16 bits of the packed value) and hide flag.
        float[] jointLight = new float[n * 3];
        boolean[] hidden = fx.hiddenNodes();
        for (int slot = 0; slot < gpu.paletteSize(); slot++) {
            int node = gpu.paletteNode(slot);
            // nodeLight is indexed by node, not by slot, so it must cover every node the palette
            // references.
            int l = nodeLight == null ? light : nodeLight[node];
            // For example, packed 0x00F000F0 gives 240 and 240.
            jointLight[slot * 3] = l & 0xFFFF;
            jointLight[slot * 3 + 1] = (l >>> 16) & 0xFFFF;
            jointLight[slot * 3 + 2] = (hidden != null && hidden[node]) ? 1.0f : 0.0f;
        }

        // Copies the stack matrix so mul leaves it untouched. The stack pose is applied after
        // toCamera.
        Matrix4f modelMat = new Matrix4f(poseStack.last().pose()).mul(toCamera);
        GlbFeatureRenderer.Params params = new GlbFeatureRenderer.Params(
            net.minecraft.util.Mth.clamp(1.0f - fx.dissolve(), 0.0f, 1.0f),
            fx.haze(), tint, brightness,
            fx.heightHaze(), fx.heightFrom(), fx.heightTo(),
            fx.fadeFrom(), fx.fadeTo());
        GlbFeatureRenderer.submit(collector, new GlbFeatureRenderer.Submit(
            gpu, modelMat, palette, jointLight, params, MonsterPetsRenderTypes.DISSOLVE_MASK));
        RenderStats.gpuSubmit(System.nanoTime() - t0);
    }

    public static void submitCpu(OrderedSubmitNodeCollector collector, PoseStack poseStack,
                                 ClientGlbModel model, Pose pose, Matrix4f toCamera,
                                 int[] nodeLight, int light, float brightness, GlbFx fx, float tint) {
        // Callers reach this directly as well, so it repeats the dissolve check.
        if (fx.dissolve() >= 0.999f) {
            return;
        }
        // Copied now, so the callbacks see toCamera as it was at submit time.
        Matrix4f local = new Matrix4f(toCamera);
        for (int i = 0; i < model.primitiveCount(); i++) {
            final int prim = i;
            collector.submitCustomGeometry(poseStack, model.renderType(i),
                (ps, buffer) -> {
                    long t0 = System.nanoTime();
                    // Combined inside the callback with the pose the collector hands in.
                    Matrix4f toView = new Matrix4f(ps.pose()).mul(local);
                    model.emitPrimitive(prim, buffer, toView, pose, nodeLight, light, brightness, fx, tint);
                    RenderStats.primitive(System.nanoTime() - t0, model.mesh().primitives().get(prim).indices().length);
                });
        }
    }
}
