// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderSetup: a pipeline with its textures; the host keeps none.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    private RenderSetup() {
    }

    /**
     * The pipeline, textures and lightmap are all dropped in this stub, unlike the game's setup,
     * which keeps them.
     */
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder();
    }

    public static final class Builder {
        public Builder withTexture(String sampler, Identifier texture) {
            return this;
        }

        public Builder useLightmap() {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup();
        }
    }
}
