/*
 * Builds the render pipeline for GLB models and hands out one cached render type per texture. The
 * pipeline starts from the engine's entity snippet and adds its own glb vertex and fragment
 * shaders, a dissolve-mask sampler layout, triangle topology and no culling. init registers that
 * pipeline. glbSolid then builds render types on it, each binding the given texture as Sampler0
 * and the dissolve mask, with the lightmap on.
 */
package me.c356.wearemonsterpets.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class MonsterPetsRenderTypes {
    /**
     * GlbModelCache registers a 1x1 opaque white texture under this id on its first apply.
     */
    public static final Identifier WHITE = Identifier.fromNamespaceAndPath("wearemonsterpets", "glb/white");
    /** Noise texture the dissolve effect samples. */
    public static final Identifier DISSOLVE_MASK =
        Identifier.fromNamespaceAndPath("wearemonsterpets", "textures/effect/dissolve_mask.png");

    /** Cull is off, so triangles of either winding are drawn. */
    public static final RenderPipeline GLB = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath("wearemonsterpets", "pipeline/glb"))
        .withVertexShader(Identifier.fromNamespaceAndPath("wearemonsterpets", "core/glb"))
        .withFragmentShader(Identifier.fromNamespaceAndPath("wearemonsterpets", "core/glb"))
        .withBindGroupLayout(BindGroupLayouts.DISSOLVE_MASK_SAMPLER)
        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
        .withCull(false)
        .build();

    /**
     * Keyed by texture id and filled lazily by glbSolid, whose synchronization guards it.
     */
    private static final Map<Identifier, RenderType> TYPES = new HashMap<>();

    private MonsterPetsRenderTypes() {
    }

    public static void init() {
        RenderPipelines.register(GLB);
    }

    public static synchronized RenderType glbSolid(Identifier texture) {
        // Because the method is synchronized, repeated or concurrent calls with the same texture
        // get one shared RenderType instance.
        return TYPES.computeIfAbsent(texture, tex -> RenderType.create(
            "wearemonsterpets_glb",
            RenderSetup.builder(GLB)
                .withTexture("Sampler0", tex)
                .withTexture("DissolveMaskSampler", DISSOLVE_MASK)
                .useLightmap()
                .createRenderSetup()));
    }
}
