// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.RenderPipeline: a pipeline description; the host keeps none of its settings.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private RenderPipeline() {
    }

    public static Builder builder(Snippet snippet) {
        return new Builder();
    }

    /** A shared piece of pipeline setup (matrices, fog, samplers) that pipelines start from. */
    public record Snippet(String name) {
    }

    /** Takes the settings and keeps none: the host never compiles a pipeline. */
    public static final class Builder {
        public Builder withLocation(Identifier location) {
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline();
        }
    }
}
