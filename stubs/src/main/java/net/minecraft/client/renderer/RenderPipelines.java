// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: the shared snippets and pipeline registration.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = new RenderPipeline.Snippet("entity");
    public static final RenderPipeline.Snippet MATRICES_FOG_LIGHT_DIR_SNIPPET =
        new RenderPipeline.Snippet("matrices_fog_light_dir");

    private RenderPipelines() {
    }

    /** The host compiles no shaders, so registering only hands the pipeline back. */
    public static RenderPipeline register(RenderPipeline pipeline) {
        return pipeline;
    }
}
