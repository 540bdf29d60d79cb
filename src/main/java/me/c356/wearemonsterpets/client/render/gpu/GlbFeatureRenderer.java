/*
 * Draws skinned GLB meshes as a custom feature renderer. Callers queue a Submit in the solid
 * phase. Per frame, beginPrepare resets state, then each prepareGroup writes one shared model-view
 * transform (on the first group only) and one SkinBlock uniform slice per submit. Each
 * executeGroup then replays the group with the same index, in the same submit order, binding each
 * submit's slice, dissolve mask and per-primitive albedo before drawing. The storage's endFrame
 * runs at the start of each main level render, and finishExecute drops the slice lists.
 */
package me.c356.wearemonsterpets.client.render.gpu;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import me.c356.wearemonsterpets.client.render.MonsterPetsRenderTypes;
import me.c356.wearemonsterpets.client.render.RenderStats;

import net.fabricmc.fabric.api.client.rendering.v1.FeatureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhases;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * Custom {@link FeatureRenderer} that draws skinned {@code .glb} meshes ({@link GpuGlbModel}).
 *
 * <p>Each submit gets its own slice of one {@link DynamicUniformStorage} holding the
 * {@code GlbSkin} block (see {@link SkinBlock} for the layout). Submits are drawn in the solid
 * phase into the main target with the lightmap bound.
 */
public final class GlbFeatureRenderer implements FeatureRenderer<GlbFeatureRenderer.Submit> {

    public static final FeatureRendererType<Submit> TYPE = FeatureRendererType.create("wearemonsterpets:glb");

    /** One skinned/rigid mesh draw. {@code fx} carries threshold/haze/moonTint/brightness and the height/fade ranges. */
    public record Submit(
        GpuGlbModel model,
        Matrix4f modelMat,
        /** mat4s to upload, in palette order. */
        float[] palette,
        /** Light term, 3 floats per palette slot, in palette order. */
        float[] jointLight,
        Params fx,
        Identifier dissolveMask
    ) implements SubmitNode {
        @Override
        public FeatureRendererType<Submit> featureType() {
            return TYPE;
        }
    }

    /**
     * A NaN fadeFrom turns fading off: SkinBlock then writes fadeOn 0 and a 0..1 range instead of
     * fadeFrom and fadeTo.
     */
    public record Params(float threshold, float haze, float moonTint, float brightness, float heightHaze, float heightFrom, float heightTo, float fadeFrom, float fadeTo) {
    }

    /**
     * 64 + 3*16 + 64 + 128*64 + 128*16 = 10416, so 128 matrices and 128 light vec4s fit.
     */
    static final int UBO_SIZE = 10416;     // size of the GlbSkin block laid out in SkinBlock
    static final int INITIAL_UBO_CAPACITY = 32;

    /**
     * Set by the constructor so the static START_MAIN listener can reach the registry-created
     * renderer; a later construction replaces it.
     */
    private static GlbFeatureRenderer instance;

    private DynamicUniformStorage<SkinBlock> storage;
    private final List<List<GpuBufferSlice>> groups = new ArrayList<>();
    private GpuBufferSlice frameTransforms;

    private GlbFeatureRenderer() {
        instance = this;
    }

    public static void register() {
        FeatureRendererRegistry.register(TYPE, GlbFeatureRenderer::new);
        // endFrame runs at the start of the main level render, before this frame's prepare calls;
        // it is skipped until the first prepare has created the storage.
        LevelRenderEvents.START_MAIN.register(ctx -> {
            if (instance != null && instance.storage != null) {
                instance.storage.endFrame();
            }
        });
    }

    /**
     * The world-layer submission entry point, taking an explicit model matrix.
     */
    public static void submit(OrderedSubmitNodeCollector collector, Submit submit) {
        collector.submitCustom(SubmitRenderPhases.SOLID, submit);
    }

    private DynamicUniformStorage<SkinBlock> storage() {
        // Created on first use, and created again after close() has nulled it.
        if (storage == null) {
            storage = new DynamicUniformStorage<>("wearemonsterpets GlbSkin UBO", UBO_SIZE, INITIAL_UBO_CAPACITY);
        }
        return storage;
    }

    @Override
    public void beginPrepare(FeatureFrameContext context) {
        // Group indices restart at 0 each frame, and clearing frameTransforms makes the next
        // prepareGroup write a fresh transform.
        groups.clear();
        frameTransforms = null;
    }

    @Override
    public void prepareGroup(FeatureFrameContext context, List<Submit> submits, boolean strictlyOrdered) {
        long t0 = System.nanoTime();
        // Only the first group of a frame writes it; later groups reuse the same slice.
        if (frameTransforms == null) {
            // One model-view transform shared by every submit of the frame.
            frameTransforms = RenderSystem.getDynamicUniforms()
                .writeTransform(RenderSystem.getModelViewMatrixCopy());
        }
        List<GpuBufferSlice> slices = new ArrayList<>(submits.size());
        for (Submit s : submits) {
            // One slice per submit, in submit order, so index k here matches submit k in
            // executeGroup.
            slices.add(storage().writeUniform(new SkinBlock(s)));
        }
        groups.add(slices);
        RenderStats.gpuPrepare(System.nanoTime() - t0);
    }

    @Override
    public void executeGroup(FeatureFrameContext context, int groupIndex, List<Submit> submits, boolean strictlyOrdered) {
        long t0 = System.nanoTime();
        // Relies on prepareGroup having been called for groups in the same order executeGroup uses
        // for groupIndex.
        List<GpuBufferSlice> slices = groups.get(groupIndex);
        RenderTarget target = OutputTarget.MAIN_TARGET.getRenderTarget();
        // An output override, when set, takes the place of the main target's own views.
        GpuTextureView colorView = RenderSystem.outputColorTextureOverride != null
            ? RenderSystem.outputColorTextureOverride
            : target.getColorTextureView();
        // With depth disabled on the target, the pass gets no depth attachment at all.
        GpuTextureView depthView = target.useDepth
            ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView())
            : null;

        TextureManager tm = context.textureManager();
        GpuSampler lightmapSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();

        long triangles = 0;
        // Both clear values are empty, so nothing is cleared and the draws land on top of what the
        // main target already holds.
        try (RenderPass pass = commandEncoder.createRenderPass(
            () -> "wearemonsterpets GLB", colorView, Optional.empty(), depthView, OptionalDouble.empty())) {
            pass.setPipeline(GlbPipelines.SKINNED);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", frameTransforms);
            pass.bindTexture("Sampler2", context.lightmap(), lightmapSampler);
            // Starts at null so the first submit always binds its mask; consecutive submits with
            // an equal mask skip the rebind.
            Identifier boundMask = null;
            for (int k = 0; k < submits.size(); k++) {
                Submit s = submits.get(k);
                GpuGlbModel model = s.model();
                pass.setUniform("GlbSkin", slices.get(k));
                if (!s.dissolveMask().equals(boundMask)) {
                    AbstractTexture maskTex = tm.getTexture(s.dissolveMask());
                    pass.bindTexture("DissolveMaskSampler", maskTex.getTextureView(), maskTex.getSampler());
                    boundMask = s.dissolveMask();
                }
                // Each submit rebinds its model's buffers, since consecutive submits may use
                // different models.
                pass.setVertexBuffer(0, model.vertexBuffer().slice());
                pass.setIndexBuffer(model.indexBuffer(), IndexType.INT);
                // Each primitive is one drawIndexed over its segment of the model's index buffer;
                // the albedo is only rebound when the material's texture changes.
                Identifier boundTex = null;
                for (GpuGlbModel.Primitive prim : model.primitives()) {
                    Identifier texId = model.texture(prim.material());
                    // Untextured materials are drawn with the white texture, so they show only
                    // vertex colour and lighting.
                    if (texId == null) {
                        texId = MonsterPetsRenderTypes.WHITE;
                    }
                    if (!texId.equals(boundTex)) {
                        AbstractTexture tex = tm.getTexture(texId);
                        pass.bindTexture("Sampler0", tex.getTextureView(), tex.getSampler());
                        boundTex = texId;
                    }
                    // Base vertex is 0 because GpuGlbModel.stage already rebased every index to
                    // the whole-model vertex buffer.
                    pass.drawIndexed(prim.indexCount(), 1, prim.firstIndex(), 0, 0);
                    // Triangle lists, so an indexCount of 36 counts as 12 triangles.
                    triangles += prim.indexCount() / 3;
                }
            }
        }
        RenderStats.gpuExecute(System.nanoTime() - t0, submits.size(), triangles);
    }

    @Override
    public void finishExecute(FeatureFrameContext context) {
        // Cleared again here so the slice lists do not outlive the frame's execution.
        groups.clear();
    }

    @Override
    public void close() {
        if (storage != null) {
            // Nulling after close lets storage() build a new one if prepare runs again.
            storage.close();
            storage = null;
        }
    }

    // --------------------------------------------------------------------------------------------
    // GlbSkin UBO block layout (10416 bytes), field-by-field:
    //
    //   0     model matrix (column-major)                        64
    //   64    threshold, haze, moonTint, brightness              16
    //   80    heightHaze, heightFrom, heightTo, fadeOn           16
    //   96    fadeFrom, fadeTo, (2 spare)                        16
    //   112   normal matrix                                      64
    //   176   palette: skin matrices (slot order), then rigid-node matrices   8192
    //   8368  per palette slot vec4: xyz = light term, w = 0     2048
    private static final class SkinBlock implements DynamicUniformStorage.DynamicUniform {
        private final Submit s;

        SkinBlock(Submit s) {
            this.s = s;
        }

        @Override
        public void write(ByteBuffer raw) {
            // order() returns the same buffer, so position changes here are also seen by the
            // caller through raw.
            ByteBuffer b = raw.order(ByteOrder.LITTLE_ENDIAN);
            // All later offsets are relative to this start; the block need not begin at position
            // 0.
            int start = b.position();
            float[] m = new float[16];
            // Bytes 0 to 63: the model matrix, in JOML's column-major order.
            s.modelMat().get(m); // JOML column-major
            for (float f : m) {
                b.putFloat(f);
            }
            Params p = s.fx();
            // A NaN fadeFrom selects no fade, and the fade fields are filled with neutral values.
            boolean fade = !Float.isNaN(p.fadeFrom());
            b.putFloat(p.threshold()).putFloat(p.haze()).putFloat(p.moonTint()).putFloat(p.brightness());
            b.putFloat(p.heightHaze()).putFloat(p.heightFrom()).putFloat(p.heightTo()).putFloat(fade ? 1f : 0f);
            b.putFloat(fade ? p.fadeFrom() : 0f).putFloat(fade ? p.fadeTo() : 1f).putFloat(0f).putFloat(0f);
            // Written to a copy so the submit's modelMat is not changed; normal() gives the
            // inverse-transpose of the upper 3x3, written at byte 112.
            new Matrix4f(s.modelMat()).normal().get(m);
            for (float f : m) {
                b.putFloat(f);
            }
            // Only the used slots are written; palette must hold at least n*16 floats and
            // jointLight at least n*3.
            int n = s.model().paletteSize();
            float[] pal = s.palette();
            for (int i = 0; i < n * 16; i++) {
                b.putFloat(pal[i]);
            }
            // Light vec4s start after the full 128-matrix palette area, whatever the used size.
            b.position(start + 64 + 48 + 64 + 8192);
            float[] jl = s.jointLight();
            // Slot i lands at start + 8368 + 16*i, with its three light floats and a 0 in w.
            for (int i = 0; i < n; i++) {
                b.putFloat(jl[i * 3]).putFloat(jl[i * 3 + 1]).putFloat(jl[i * 3 + 2]).putFloat(0f);
            }
            // Moves past the whole 10416-byte block whatever n was; for example, n = 10 writes 160
            // palette floats and 10 light vec4s, and the unused space in between is skipped.
            b.position(start + UBO_SIZE);
        }
    }
}
