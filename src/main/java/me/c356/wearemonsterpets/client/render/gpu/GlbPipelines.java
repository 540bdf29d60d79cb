package me.c356.wearemonsterpets.client.render.gpu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Pipeline + bind-group vocabulary for the GLB feature renderer.
 *
 * <p>The stock matrices/fog/light-dir snippet is reused; the skinning data lives in the single
 * {@code GlbSkin} uniform block.
 */
public final class GlbPipelines {
    /** Skin palette cap: skinned joints plus rigid nodes per model. */
    public static final int MAX_JOINTS = 128;

    /**
     * Vertex interleave for {@link #SKINNED}: position (3 floats), UV0 (2 floats), snorm8 normal,
     * u8 joint indices, u16 joint weights, unorm8 color — 40 bytes.
     */
    public static final VertexFormat SKINNED_FORMAT = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT)
        .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
        .addAttribute("JointIdx", GpuFormat.RGBA8_UINT)
        .addAttribute("JointWt", GpuFormat.RGBA16_UNORM)
        .addAttribute("Color", GpuFormat.RGBA8_UNORM)
        .build();

    /**
     * The single uniform block holding the per-submit skin data.
     */
    public static final BindGroupLayout SKIN_LAYOUT = BindGroupLayout.builder()
        .withUniform("GlbSkin", UniformType.UNIFORM_BUFFER)
        .build();

    /**
     * The sampler names bound in executeGroup (Sampler0, Sampler2, DissolveMaskSampler) and the
     * GlbSkin block come from these layouts. Vertex binding 0 is the slot setVertexBuffer(0, …)
     * fills.
     */
    public static final RenderPipeline SKINNED = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_LIGHT_DIR_SNIPPET)
        .withLocation(id("pipeline/glb_skinned"))
        .withVertexShader(id("core/glb_skinned"))
        .withFragmentShader(id("core/glb_skinned"))
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
        .withBindGroupLayout(BindGroupLayouts.DISSOLVE_MASK_SAMPLER)
        .withBindGroupLayout(SKIN_LAYOUT)
        .withVertexBinding(0, SKINNED_FORMAT)
        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
        .withDepthStencilState(DepthStencilState.DEFAULT)
        .withCull(false) // drawn double-sided
        .build();

    /**
     * Holds constants only; never instantiated.
     */
    private GlbPipelines() {
    }

    /**
     * Every pipeline and shader id here is under the wearemonsterpets namespace.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wearemonsterpets", path);
    }

    /** Registers the skinned pipeline. */
    public static void init() {
        // SKINNED is built when this class loads; init only hands it to the pipeline registry.
        RenderPipelines.register(SKINNED);
    }
}
